/*
 * Stores one object by serializing it with SerializeUtility and writing the bytes whole through a
 * SecuredFile opened with the given path and key; reading reverses these two steps.
 */
package com.selnofen.core.storage;

import com.selnofen.core.io.SecuredFile;
import com.selnofen.core.util.SerializeUtility;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps one serializable object in one encrypted file.
 */
public class SecuredFilePersistence<T> implements IPersistence<T> {

    private final SecuredFile file;
    private final SerializeUtility<T> serializer = new SerializeUtility<>();

    public SecuredFilePersistence(String path, String key) {
        this.file = new SecuredFile(path, key);
    }

    /**
     * A missing file throws FileNotFoundException; a file that cannot be decrypted throws
     * SecureUtilityException.
     */
    @Override
    public T read() throws FileNotFoundException {
        return serializer.fromBytes(file.readBytes());
    }

    @Override
    public void save(T object) throws IOException {
        byte[] bytes = serializer.toBytes(object);
        // A null from the serializer means the object could not be turned into bytes; it is raised
        // as an IOException whose message is the file path.
        if (bytes == null) {
            throw new IOException(file.filePath());
        }
        file.save(bytes, 0, bytes.length);
    }

    @Override
    public void delete() throws FileNotFoundException {
        try {
            file.deleteFile();
        } catch (IOException e) {
            // Any IOException from deletion is rethrown as FileNotFoundException to match the
            // interface, keeping the original as its cause.
            FileNotFoundException notFound = new FileNotFoundException(file.filePath());
            notFound.initCause(e);
            throw notFound;
        }
    }
}
