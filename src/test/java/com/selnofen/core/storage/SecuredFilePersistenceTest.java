/*
 * Round-trips one ArrayList through SecuredFilePersistence on a temporary file. After delete, both
 * read and a second delete throw FileNotFoundException.
 */
package com.selnofen.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SecuredFilePersistenceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savesReadsAndDeletesOneObject() throws IOException {
        File path = new File(temp.getRoot(), "object");
        SecuredFilePersistence<ArrayList<Integer>> persistence = new SecuredFilePersistence<>(path.getPath(), "key");
        ArrayList<Integer> list = new ArrayList<>(Arrays.asList(1, 2, 3));
        persistence.save(list);
        // A fresh instance with the same path and key shows that the list was read from disk and
        // not kept by the first object.
        assertEquals(list, new SecuredFilePersistence<ArrayList<Integer>>(path.getPath(), "key").read());

        persistence.delete();
        assertFalse(path.exists());
        assertThrows(FileNotFoundException.class, persistence::read);
        // Deleting a second time is not silent: it fails the same way read does.
        assertThrows(FileNotFoundException.class, persistence::delete);
    }
}
