/*
 * Declares a file whose whole content is read as text or bytes, written whole, deleted, or checked
 * for existence and age.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.SecureUtilityException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file whose content is read and written whole.
 */
public interface IFile {

    String filePath();

    /**
     * Declared to throw SecureUtilityException, the exception raised when content cannot be
     * decrypted.
     */
    String read() throws SecureUtilityException;

    byte[] readBytes() throws FileNotFoundException;

    void save(String data) throws IOException;

    void save(byte[] data, int offset, int length) throws IOException;

    void deleteFile() throws IOException;

    boolean exists();

    long lastModified();
}
