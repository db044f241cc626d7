package com.selnofen.core.util;

/**
 * Android's LruCache, which can also be emptied at once.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }

    public void clearAll() {
        evictAll();
    }
}
