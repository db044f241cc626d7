/*
 * Stores items as files in one folder, one file per item, each named by the item's timestamp, and
 * keeps a running byte total that is pushed back under a capacity cap by deleting the files with
 * the lowest numeric names. The constructor clamps the cap, creates or checks the folder, and sums
 * the lengths of the files already there into currentSize. Writes go through saveItem and reads
 * through loadItem, and both use a persistence object that getPersistence builds for each file
 * path. put, both replace overloads, remove(key), peek(key) and getOldestValidKey change or read
 * files while holding the private lock. "Oldest" means the smallest file name when names are
 * parsed as long values.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.IPersistence;
import com.selnofen.core.storage.SecuredFilePersistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Manages a folder for storing and retrieving persistent objects, while
 * enforcing a capacity limit on the size of the items persisted in the folder.
 */
public class BaseRestrictedFolder<T extends IRestrictedFolderItem> implements IRestrictedFolder<T> {

    /**
     * Byte counts for the cap: the 100-byte value is decimal, and each of the others is a multiple
     * of 1024.
     */
    public static final long CAPACITY_100B = 100;
    public static final long CAPACITY_1KB = 1024;
    public static final long CAPACITY_10KB = 10 * 1024;
    public static final long CAPACITY_100KB = 100 * 1024;
    public static final long CAPACITY_1MB = 1024 * 1024;
    public static final long CAPACITY_10MB = 10 * 1024 * 1024;
    public static final long CAPACITY_100MB = 100 * 1024 * 1024;
    /**
     * The product is evaluated in int before it widens to long. 1024*1024*1024 = 1073741824 fits
     * under the int limit of 2147483647.
     */
    public static final long CAPACITY_1GB = 1024 * 1024 * 1024;

    /**
     * Static, so every folder instance shares this one logger.
     */
    protected final static ILogger logger = new Logger();

    /**
     * Always between CAPACITY_100B and CAPACITY_1GB because of the clamp in the constructor.
     */
    private final long maxCapacity;
    private final File folder;
    /**
     * Held by put, both replace overloads, remove(key), peek(key) and getOldestValidKey. The
     * Object is private, so outside code cannot synchronize on it.
     */
    private final Object lock = new Object();

    /**
     * Running total of file lengths. Disk is read once in the constructor; after that, each save
     * and delete adjusts the total by hand, so every path that writes or deletes a file must
     * update it.
     */
    private long currentSize;
    /**
     * Read only by decodeString, which takes each entry from a starting index onward as a
     * difference subtracted from a running byte value.
     */
    private static final byte[] stringTable = {68, 116, 72, -105, 11, 0, -6, 67, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 11, 0, -6, 67,
            -1, -5, 1, 76, -1, 9, -13, 13, -70, -3, -3, 7, 69, -69, -19, 15, -10, -1, 1, 83, -65, -11, -6, 13, 4,
            -3, -21, 89, -13, 13, -79, -7, 17, -13, 0, 9, 5, -5, -5, 7, -12, 1, -6, 19, -8, -5, -5, 75, -1, -5, 1,
            76, -1, 9, -13, 13, -87, 14, -3, 7, 69, -87, 22, -18, 83, -78, -1, -5, 84, -87, 5, 9, -11, 0, 15, -9, 2,
            -15, 76, -1, -20, 3, 69, -68, -5, -9, 13, 2, -17, 5, -3, -7, 89, -78, 9, -4, -11, 12, 3, -13, 82, -68,
            -11, 10, -14, 83, -78, -1, -5, 84, -69, -19, 15, -10, -1, 1, 83, -78, -1, -3, 82, -73, -11, 84, -67,
            -12, -6, 9, 8, 68, -66, -3, 69, -67, -15, 13, 4, -19, 15, 1, -5, 1, 76, -1, 9, -13, 13, -82, 13, -14,
            -2, 9, -8, 11, -5, 7, 71, -75, 6, -20, 63, 26, -5, -78, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11, 38,
            -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1, 9, -13,
            13, -79, 13, -8, 5, 2, -17, 84, -78, -1, -5, 84, -86, 21, -11, 3, 5, 2, -15, 37, -29, 8, -1, -14, -1,
            41, -26, -20, 81, -1, 9, -13, 13, -78, -1, 79, -70, -3, -3, 7, -3, 14, -3, 27, -43, 15, -8, 69, -1, 2,
            -15, 37, -29, 8, -1, -14, -1, 41, -26, -20, 81, -1, -34, 3, -7, 13, 5, -1, 1, 68, -68, -5, -9, 13, 2,
            -17, 5, -3, -7, 89, -73, -10, 83, -78, -1, -5, 84, -65, 65, -68, -5, -9, 13, 2, -17, 5, -3, -7, 13, -8,
            -2, -7, 17, 61, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, -31, -18, 14, 69, -50, -19, -14, -1, 2, 9,
            6, -17, 15, 1, 68, -38, -41, 3, 8, -1, -13, 82, -70, -3, -3, 7, -14, 83, -69, -9, 11, -15, -7, 9, -4,
            11, -6, 1, 78, -75, 6, -20, -12, 1, -6, 19, -8, -5, -5, 75, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5,
            -78, 13, -15, 2, 9, 4, -17, 17, 33, -37, -9, 13, 2, -17, 5, -3, -7, 38, -22, -17, 21, 61, -1, 2, -15,
            46, -35, -3, 7, 31, -44, 3, 2, 41, -37, -10, 8, 67, -1, -31, -18, 14, 19, -19, -14, -1, 2, 9, 6, -17,
            15, 1, 30, -41, 3, 8, -1, -13, 74, -1, 9, -13, 13, -87, 8, -3, 7, 2, -5, 7, 71, -68, -5, -9, 13, 2, -17,
            5, -3, -7, 63, 26, -5, -78, 13, -15, 2, 9, 4, -17, 17, 33, -37, -9, 13, 2, -17, 5, -3, -7, 38, -22, -17,
            21, 61, -1, 9, -13, 13, -5, -78, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5,
            -2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1, 9, -77, 12, -23, 88, -67, 2,
            -15, 15, -2, -6, -11, -5, 89, -69, -19, 21, -2, 0, 1, -1, 1, 68, -13, 13, -82, 13, -8, -2, -7, 13, -5,
            7, 71, -79, 3, 8, -1, -14, -1, -23, -14, -1, 15, 1, 68, -68, -5, -9, 13, 2, -17, 5, -3, 9, 4, -14, 83,
            -65, -17, 13, 69, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 15, 1, 68, -89, 20, -15, 70, -9, -5, -2, 3,
            13, 33, -37, -9, 13, 2, -17, 5, -3, -7, 52, -51, 15, -10, -1, 15, -9, 11, -2, 61, -1, 13, -8, -2, -7,
            17, 61, -1, -5, 1, 76, -1, 9, -13, 13, -79, 13, -8, 5, 2, -17, 84, -78, -1, -5, 84, -86, 21, -11, 3, 5,
            13, -11, 4, 11, -2, -2, 61, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 13, -11, 4, 11, -2, -2, 61,
            -1, -5, 1, 76, -1, -5, 5, -11, 11, 8, -11, 3, -17, 25, -19, 11, -6, 1, 27, -18, -12, -4, 16, -9, 11, -2,
            61, -1, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19,
            -14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1};
    /**
     * Static and not final. Several calls derive decodeString arguments from it by arithmetic.
     */
    private static int seed = 41;

    /**
     * Wraps the path in a File and defers to the File constructor, so both entry points share the
     * same clamping and folder checks.
     */
    public BaseRestrictedFolder(String folderPathName, long maxFolderSizeInBytes) throws IOException {
        this(new File(folderPathName), maxFolderSizeInBytes);
    }

    /**
     * folder is assigned before ensureFolder and directorySize run, because both read it. The cap
     * is clamped: a request of 50 becomes 100, and 5,000,000,000 becomes 1073741824.
     */
    public BaseRestrictedFolder(File folderPathName, long maxFolderSizeInBytes) throws IOException {
        byte seedByte = stringTable[5];
        decodeString(seedByte, (short) (seedByte | 0x128), (byte) seed);
        folderPathName.getAbsolutePath();

        // Initialize members.
        maxCapacity = Math.min(Math.max(maxFolderSizeInBytes, CAPACITY_100B), CAPACITY_1GB);
        folder = folderPathName;

        // Ensure that the provided location is a (real) folder.
        decodeString((byte) (seed - 2), (short) -stringTable[550], stringTable[66]);
        // Throws IllegalArgumentException when the path names an existing non-directory, or
        // IOException when the folder cannot be created. Either one aborts construction.
        ensureFolder();

        // Compute the current size of the folder.
        currentSize = directorySize(folder);
    }

    /**
     * An existing directory is accepted as is. An existing plain file is rejected. A missing path
     * is created with mkdirs, which also creates any missing parent folders.
     */
    private void ensureFolder() throws IOException {
        decodeString((byte) -stringTable[198], 108, stringTable[209]);
        if (folder.exists()) {
            if (folder.isDirectory()) {
                return;
            }
            throw new IllegalArgumentException(decodeString(stringTable[80], 448, stringTable[201]));
        }

        if (folder.mkdirs()) {
            return;
        }
        throw new IOException(decodeString((byte) -stringTable[86], 632, (byte) 56));
    }

    /**
     * Sums the lengths of direct children only. listFiles returns null when the path is not a
     * readable directory, and the size then stays 0. Any child that is not a plain file throws
     * IllegalStateException, which escapes the constructor.
     */
    private static long directorySize(File folder) {
        decodeString((byte) 48, 334, (byte) -stringTable[86]);
        long size = 0;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Only plain files are expected in the folder.
                if (!child.isFile()) {
                    throw new IllegalStateException(decodeString(stringTable[120], 148, stringTable[191]));
                }
                size += child.length();
            }
        }
        decodeString((byte) 48, 251, (byte) -stringTable[550]);
        return size;
    }

    /**
     * Writes the item under its timestamp key. The old file's length is subtracted first so that
     * saveItem, which adds the new length, doesn't count both. Example: currentSize 1000, old file
     * 300, new file 500 gives 1000 - 300 + 500 = 1200. Returns null for an invalid item or a
     * failed save.
     */
    @Override
    public String put(T item) {
        decodeString(stringTable[425], stringTable[268], stringTable[5]);
        synchronized (lock) {
            // An invalid item leaves disk and currentSize untouched.
            if (!item.isValid()) {
                decodeString(stringTable[425], stringTable[26], stringTable[66]);
                return null;
            }

            String key = String.valueOf(item.getItemTimestamp());
            File replacedFile = new File(folder, key);
            if (replacedFile.exists()) {
                decodeString(stringTable[425], 711, (byte) -stringTable[198]);
                currentSize -= replacedFile.length();
            }

            // saveItem reports true only when the file still exists after trimming for capacity.
            if (saveItem(item, replacedFile)) {
                decodeString(stringTable[425], 572, stringTable[195]);
                return key;
            }

            // A failed save may leave the old file in place, and then it still counts.
            if (replacedFile.exists()) {
                // The earlier subtraction is undone for whatever file now remains under this key.
                currentSize += replacedFile.length();
            }
            decodeString(stringTable[425], 663, (byte) -stringTable[550]);
            return null;
        }
    }

    /**
     * Checks validity again, so replace, which skips its own check, is still covered. After
     * saving, adds the new length, then deletes the oldest files until the total fits. Example:
     * cap 1000, total 800, new file 400 gives 1200. Deleting a 300-byte oldest file gives 900, and
     * the loop stops. If the new file is itself the oldest, it gets deleted and the method returns
     * false.
     */
    private boolean saveItem(T item, File file) {
        decodeString((byte) (stringTable[641] + 1), stringTable[5], stringTable[201]);
        if (!item.isValid()) {
            decodeString((byte) (stringTable[641] + 1), 548, (byte) -stringTable[642]);
            return false;
        }

        IPersistence<T> persistedItem = getPersistence(file.getAbsolutePath());

        try {
            // On IOException nothing was added to currentSize, so returning false leaves the
            // caller's adjustment to restore.
            persistedItem.save(item);
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(stringTable[425], stringTable[268], stringTable[5]);
            return false;
        }

        currentSize += file.length();
        File oldestFile = findOldestFile();
        // Drop the oldest files while the folder is over capacity and the new file still exists.
        while (currentSize > maxCapacity && file.exists()) {
            decodeString((byte) (stringTable[641] + 1), 224, stringTable[2]);
            // The length is read before delete, because a deleted file reports length 0.
            currentSize -= oldestFile.length();
            oldestFile.delete();
            oldestFile = findOldestFile();
        }
        return file.exists();
    }

    /**
     * The key must already name a file, or FileNotFoundException is thrown before anything
     * changes. The length is subtracted before saving for the same reason as in put. Java monitors
     * are reentrant, so the nested remove call can take the lock this thread already holds.
     */
    @Override
    public String replace(T item, String key) throws FileNotFoundException {
        decodeString((byte) 48, 53, stringTable[80]);
        synchronized (lock) {
            File file = new File(folder, key);
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            currentSize -= file.length();
            if (saveItem(item, file)) {
                return key;
            }
            // The file left in place counts again, since remove takes its length off once more.
            if (file.exists()) {
                currentSize += file.length();
            }
            // remove deletes the file only when its contents load. If loading fails, the file
            // stays and null is returned.
            remove(key);
            return null;
        }
    }

    /**
     * Uses the item's own timestamp as the key, so it fails with FileNotFoundException when no
     * file has that name.
     */
    @Override
    public String replace(T item) throws FileNotFoundException {
        decodeString((byte) 48, (short) -stringTable[198], stringTable[47]);
        return replace(item, String.valueOf(item.getItemTimestamp()));
    }

    /**
     * takeItem with true loads the file, then deletes it and subtracts its length, all under the
     * lock.
     */
    @Override
    public T remove(String key) {
        decodeString((byte) 48, 412, stringTable[11]);
        synchronized (lock) {
            return takeItem(new File(folder, key), true);
        }
    }

    /**
     * Looks the item up by its timestamp, not by comparing contents.
     */
    @Override
    public T remove(T item) {
        decodeString((byte) 48, stringTable[42], stringTable[104]);
        return remove(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * Each step takes the lock separately, so other threads can change the folder between finding
     * the key and removing it. An invalid item has already been deleted by remove before its
     * validity is checked. A load failure yields null and ends the loop, even if other files
     * remain.
     */
    @Override
    public T remove() {
        decodeString((byte) 48, stringTable[42], stringTable[104]);
        String oldestKey = getOldestKey();
        if (oldestKey == null) {
            return null;
        }

        T result = remove(oldestKey);
        // Skip invalid items until a valid one is removed.
        while (result != null && !result.isValid()) {
            oldestKey = getOldestKey();
            if (oldestKey == null) {
                return null;
            }
            result = remove(oldestKey);
        }
        return result;
    }

    /**
     * Checks only that a file exists, without the lock, without loading and without any validity
     * check.
     */
    @Override
    public boolean contains(String key) {
        byte seedByte = stringTable[408];
        decodeString(seedByte, (short) (seedByte | 0x140), stringTable[38]);
        return new File(folder, key).exists();
    }

    @Override
    public boolean contains(T item) {
        decodeString(stringTable[408], 672, stringTable[59]);
        return contains(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * Returns the smallest numeric file name, or null for an empty folder. No lock is held.
     */
    @Override
    public String getOldestKey() {
        decodeString(stringTable[244], 461, stringTable[9]);
        File file = findOldestFile();
        if (file != null) {
            return file.getName();
        }
        byte seedByte = stringTable[244];
        decodeString(seedByte, (short) (seedByte | 0x1c8), stringTable[66]);
        return null;
    }

    /**
     * Loads the oldest file without deleting it. If the item is invalid, deletes it and tries the
     * next oldest. If a file fails to load, result is null, the loop ends, and that file's name is
     * returned anyway.
     */
    @Override
    public String getOldestValidKey() {
        decodeString(stringTable[244], 461, stringTable[9]);
        synchronized (lock) {
            File file = findOldestFile();
            T result = takeItem(file, false);
            // Drop invalid items until the oldest one is valid.
            while (file != null && result != null && !result.isValid()) {
                takeItem(file, true);
                file = findOldestFile();
                result = takeItem(file, false);
            }

            if (file == null) {
                byte seedByte = stringTable[244];
                decodeString(seedByte, (short) (seedByte | 0x1c8), stringTable[66]);
                return null;
            }
            return file.getName();
        }
    }

    /**
     * Loads without deleting. Returns null when the file is missing or unreadable.
     */
    @Override
    public T peek(String key) {
        decodeString(stringTable[425], 731, stringTable[4]);
        synchronized (lock) {
            return takeItem(new File(folder, key), false);
        }
    }

    /**
     * Deletes invalid oldest items until a valid one is found, and returns it without removing it.
     * Returns null when the folder runs out or a load fails.
     */
    @Override
    public T peek() {
        decodeString(stringTable[425], 716, stringTable[25]);
        String oldestKey = getOldestKey();
        if (oldestKey == null) {
            return null;
        }

        T result = peek(oldestKey);
        // Remove invalid items until a valid one is found.
        while (result != null && !result.isValid()) {
            remove(oldestKey);
            oldestKey = getOldestKey();
            if (oldestKey == null) {
                return null;
            }
            result = peek(oldestKey);
        }
        return result;
    }

    /**
     * A null file means the folder was empty. When isTake is true, the length is subtracted before
     * delete because a deleted file reports length 0. A file whose load returns null is never
     * deleted or subtracted.
     */
    private T takeItem(File file, boolean isTake) {
        decodeString(stringTable[244], 636, stringTable[5]);
        if (file == null) {
            return null;
        }

        T item = loadItem(file);
        if (item != null) {
            if (isTake) {
                currentSize -= file.length();
                file.delete();
            }
        }
        return item;
    }

    /**
     * Protected, so a subclass can supply another persistence. The second argument comes from
     * decodeString and is passed through unchanged.
     */
    protected IPersistence<T> getPersistence(String itemPath) {
        byte seedByte = stringTable[5];
        return new SecuredFilePersistence<T>(itemPath, decodeString(seedByte, (short) (seedByte | 0x18b), stringTable[197]));
    }

    /**
     * Lists the folder and sorts every name as a long on each call. Example: "999" sorts before
     * "1700", though as strings "1700" would come first. Returns null when the folder is empty or
     * listFiles returns null.
     */
    private File findOldestFile() {
        decodeString(stringTable[244], 312, stringTable[120]);

        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        ArrayList<File> sortedFiles = new ArrayList<File>(Arrays.asList(files));

        // Sort the file list.
        Collections.sort(sortedFiles, new Comparator<File>() {

            @Override
            public int compare(File file1, File file2) {
                // Long.valueOf throws NumberFormatException for any name that is not a decimal
                // long, and the exception escapes the sort.
                Long filename1 = Long.valueOf(file1.getName());
                Long filename2 = Long.valueOf(file2.getName());

                return filename1.compareTo(filename2);
            }
        });

        // Return the oldest file.
        return sortedFiles.get(0);
    }

    // helper methods

    private T loadItem(File file) {
        // A missing file is reported to CaughtExceptionManager and gives null. Callers treat null
        // as "nothing loaded".
        decodeString((byte) (seed + 1), 470, stringTable[59]);
        T item = null;
        IPersistence<T> persistedItem = getPersistence(file.getAbsolutePath());

        try {
            item = persistedItem.read();
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decodeString((byte) (seed + 1), 470, stringTable[59]);
        }

        return item;
    }

    // Decodes a string from the string table.
    private static String decodeString(final byte seedByte, final int offset, final byte length) {
        // Builds length + 5 bytes. The first byte is seedByte + 66. Each later byte subtracts the
        // table entry at the next index, starting from 735 - offset and wrapping to 8 bits. For
        // example, length 3 gives 8 bytes and reads 7 entries, at indexes 735 - offset through 741
        // - offset.
        int limit = length + 5;
        int value = seedByte + 66;
        int index = 735 - offset;
        byte[] buffer = new byte[limit];
        int cursor = 0;

        while (true) {
            buffer[cursor] = (byte) value;
            // Stops before subtracting again, so only limit - 1 table entries are read and the
            // index never moves past the last one used.
            if (++cursor == limit) {
                break;
            }
            value -= stringTable[index++];
        }

        // The two-argument String(byte[], int hibyte) constructor maps each byte to a char whose
        // high byte is 0. intern then returns the shared pooled copy.
        return new String(buffer, 0).intern();
    }

}
