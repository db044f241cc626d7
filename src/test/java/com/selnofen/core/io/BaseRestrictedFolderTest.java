/*
 * Tests BaseRestrictedFolder on a temporary directory. It covers keys taken from item timestamps
 * and ordered as numbers, replacing and removing by key or by age, dropping the oldest files once
 * the total size passes the capacity, and skipping and deleting items that became invalid. Item
 * validity is looked up in a static set, so a test can expire an item after it has been written.
 */
package com.selnofen.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class BaseRestrictedFolderTest {

    /** Timestamps of the items that no longer count as valid. */
    static final Set<Long> expired = new HashSet<>();

    static final class Item implements IRestrictedFolderItem {
        final long timestamp;
        final String payload;

        Item(long timestamp, String payload) {
            this.timestamp = timestamp;
            this.payload = payload;
        }

        @Override
        public boolean isValid() {
            // Validity is read from the shared set on each call, so an item read back from its
            // file sees expiries added after it was stored.
            return !expired.contains(timestamp);
        }

        @Override
        public long getItemTimestamp() {
            return timestamp;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void clearExpired() {
        // Cleared after each test, since the set is static and would otherwise expire items in the
        // next test.
        expired.clear();
    }

    private BaseRestrictedFolder<Item> folder(long capacity) throws IOException {
        // Every folder in a test uses the same directory, so a new instance starts from the files
        // an earlier one left there.
        return new BaseRestrictedFolder<>(new File(temp.getRoot(), "items"), capacity);
    }

    @Test
    public void putPeekReplaceRemoveByKeyAndAge() throws IOException {
        BaseRestrictedFolder<Item> folder = folder(BaseRestrictedFolder.CAPACITY_10KB);
        assertEquals("100", folder.put(new Item(100, "a")));
        folder.put(new Item(20, "b"));
        Item c = new Item(3000, "c");
        folder.put(c);

        assertTrue(folder.contains("100"));
        assertTrue(folder.contains(c));
        // keys are ordered as numbers, not as text
        assertEquals("20", folder.getOldestKey());
        assertEquals("20", folder.getOldestValidKey());
        assertEquals("a", folder.peek("100").payload);
        assertEquals("b", folder.peek().payload);

        assertEquals("100", folder.replace(new Item(100, "a2")));
        assertEquals("a2", folder.peek("100").payload);
        // The given key wins over the item's own timestamp: the item stamped 7 is stored under
        // "100".
        assertEquals("100", folder.replace(new Item(7, "a3"), "100"));
        assertEquals("a3", folder.peek("100").payload);
        assertThrows(FileNotFoundException.class, () -> folder.replace(new Item(5, "x")));

        assertEquals("b", folder.remove("20").payload);
        assertFalse(folder.contains("20"));
        // With "20" removed, "100" is the smallest remaining key, so it goes before "3000".
        assertEquals("a3", folder.remove().payload);
        assertEquals("c", folder.remove(c).payload);
        assertNull(folder.peek());
        assertNull(folder.remove());
        assertNull(folder.getOldestKey());
    }

    @Test
    public void oldestFilesGoWhenOverCapacity() throws IOException {
        File items = new File(temp.getRoot(), "items");
        BaseRestrictedFolder<Item> folder = folder(BaseRestrictedFolder.CAPACITY_1MB);
        folder.put(new Item(1, "same size"));
        long itemLength = new File(items, "1").length();
        folder.remove("1");

        // With item length L, the capacity is 2.5L, room for two items but not three; the third
        // put brings the total to 3L and evicts key "1".
        folder = folder(itemLength * 5 / 2);
        folder.put(new Item(1, "same size"));
        folder.put(new Item(2, "same size"));
        assertEquals("3", folder.put(new Item(3, "same size")));
        assertFalse(folder.contains("1"));
        assertTrue(folder.contains("2"));
        assertTrue(folder.contains("3"));
        // an item older than all others is the one dropped
        assertNull(folder.put(new Item(0, "same size")));
        assertEquals(2, items.list().length);

        // the size of what is already in the folder counts too
        folder = folder(itemLength * 5 / 2);
        // The fresh instance counts files 2 and 3 already present, so adding 4 passes the capacity
        // and evicts 2.
        folder.put(new Item(4, "same size"));
        assertFalse(folder.contains("2"));
    }

    @Test
    public void aFailedReplaceTakesOffTheOldLengthOnce() throws IOException {
        BaseRestrictedFolder<Item> folder = folder(BaseRestrictedFolder.CAPACITY_1MB);
        folder.put(new Item(1, "same size"));
        long itemLength = new File(new File(temp.getRoot(), "items"), "1").length();

        folder = folder(itemLength * 5 / 2);
        folder.put(new Item(2, "same size"));
        expired.add(2L);
        // an invalid item is not saved, and the old one under its key is removed
        assertNull(folder.replace(new Item(2, "same size")));
        assertFalse(folder.contains("2"));
        folder.put(new Item(3, "same size"));
        folder.put(new Item(4, "same size"));
        assertFalse(folder.contains("1"));
    }

    @Test
    public void invalidItemsAreSkippedAndDropped() throws IOException {
        BaseRestrictedFolder<Item> folder = folder(BaseRestrictedFolder.CAPACITY_10KB);
        for (long timestamp = 1; timestamp <= 4; timestamp++) {
            folder.put(new Item(timestamp, "item " + timestamp));
        }
        expired.add(5L);
        assertNull(folder.put(new Item(5, "invalid")));
        assertFalse(folder.contains("5"));

        expired.add(1L);
        // Peeking past the expired oldest item deletes that item as well.
        assertEquals("item 2", folder.peek().payload);
        assertFalse(folder.contains("1"));

        expired.add(2L);
        assertEquals("3", folder.getOldestValidKey());
        assertFalse(folder.contains("2"));

        expired.add(3L);
        // remove() skips and drops the expired "3", returns "4", and leaves the folder empty.
        assertEquals("item 4", folder.remove().payload);
        assertNull(folder.getOldestKey());
    }

    @Test
    public void refusesAPlainFileOrAFolderInside() throws IOException {
        File plain = temp.newFile("plain");
        // The path constructor is given a plain file and refuses it with IllegalArgumentException;
        // the File constructor refuses a directory that holds a subdirectory with
        // IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> new BaseRestrictedFolder<Item>(plain.getPath(), 1000));
        File withFolder = temp.newFolder("with", "inner").getParentFile();
        assertThrows(IllegalStateException.class, () -> new BaseRestrictedFolder<Item>(withFolder, 1000));
    }
}
