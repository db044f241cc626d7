package com.selnofen.core.io;

import java.io.FileNotFoundException;

/**
 * A folder of items, each stored under a key, that keeps within a capacity.
 */
public interface IRestrictedFolder<T extends IRestrictedFolderItem> {

    String put(T item);

    String replace(T item, String key) throws FileNotFoundException;

    String replace(T item) throws FileNotFoundException;

    T remove(String key);

    T remove(T item);

    T remove();

    boolean contains(String key);

    boolean contains(T item);

    String getOldestKey();

    String getOldestValidKey();

    T peek(String key);

    T peek();
}
