/*
 * Exercises SecuredFile on real files in a JUnit temporary folder. Text and byte arrays come back
 * unchanged, and the plain text is not visible on disk. Missing files and a wrong key give the
 * exceptions or empty results asserted below.
 */
package com.selnofen.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selnofen.core.Exceptions.SecureUtilityException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SecuredFileTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void keepsTextAndBytesEncrypted() throws IOException {
        File path = new File(temp.getRoot(), "secret");
        SecuredFile file = new SecuredFile(path.getPath(), "key one");
        assertFalse(file.exists());

        file.save("plain text, ünïcode");
        assertTrue(file.exists());
        assertTrue(file.lastModified() > 0);
        // Reads the raw file as UTF-8 to check that the plain text is not stored as it is.
        assertFalse(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8).contains("plain text"));
        // A new instance with the same path and key must decode the file, so the content is read
        // from disk and not held by the first object.
        assertEquals("plain text, ünïcode", new SecuredFile(path.getPath(), "key one").read());

        byte[] data = {0, 1, 2, 3, 4, 5, 6, 7};
        file.save(data, 0, data.length);
        assertArrayEquals(data, file.readBytes());
        // Offset 2 and length 3 of the eight bytes give {2, 3, 4}, and this save replaces the
        // earlier content.
        file.save(data, 2, 3);
        assertArrayEquals(new byte[]{2, 3, 4}, file.readBytes());

        file.deleteFile();
        assertFalse(path.exists());
    }

    @Test
    public void failuresAreReported() throws IOException {
        String path = new File(temp.getRoot(), "missing").getPath();
        SecuredFile missing = new SecuredFile(path, "key");
        // With no file present, delete and readBytes throw, read gives null and lastModified gives
        // 0.
        assertThrows(IOException.class, missing::deleteFile);
        assertThrows(FileNotFoundException.class, missing::readBytes);
        assertNull(missing.read());
        assertEquals(0, missing.lastModified());
        assertThrows(NullPointerException.class, () -> new SecuredFile(null, "key"));

        missing.save("text");
        // A file written with "key" must not decode with any other key.
        assertThrows(SecureUtilityException.class, () -> new SecuredFile(path, "other key").read());
    }
}
