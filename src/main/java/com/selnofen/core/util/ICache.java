package com.selnofen.core.util;

/**
 * A cache of values by key.
 */
public interface ICache<K, V> {

    int size();

    V get(K key);

    void put(K key, V value);

    V remove(K key);

    void clearAll();
}
