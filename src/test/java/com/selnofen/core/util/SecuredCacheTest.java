/*
 * Checks SecuredCache with a capacity of 10 and Value entries whose size is the number they are
 * given. get hands back copies, and a put that would exceed the capacity drops the least recently
 * used entry. remove and clearAll lower the size, and null keys or values are refused except by
 * get.
 */
package com.selnofen.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class SecuredCacheTest {

    /**
     * sizeOf returns the fixed size passed in, so the cache sizes asserted here are exact sums.
     */
    static final class Value implements ISizable, Serializable {
        String text;
        final int size;

        Value(String text, int size) {
            this.text = text;
            this.size = size;
        }

        @Override
        public int sizeOf() {
            return size;
        }
    }

    @Test
    public void keepsCopiesAndDropsTheLeastRecentlyUsed() {
        SecuredCache<Value> cache = new SecuredCache<>(10, "key");
        cache.put("a", new Value("A", 4));
        cache.put("b", new Value("B", 3));
        assertEquals(7, cache.size());

        Value copy = cache.get("a");
        copy.text = "changed";
        // Changing the returned object leaves the cached value as it was, so get returns a copy.
        assertEquals("A", cache.get("a").text);

        // "a" was used last, so "b" goes to make room
        cache.put("c", new Value("C", 5));
        assertNull(cache.get("b"));
        // Adding 5 to 7 would give 12, over 10; dropping b's 3 leaves 4 + 5 = 9.
        assertEquals(9, cache.size());

        assertEquals("C", cache.remove("c").text);
        // A second remove of the same key returns null; only a's 4 remains.
        assertNull(cache.remove("c"));
        assertEquals(4, cache.size());
        cache.clearAll();
        assertEquals(0, cache.size());
        assertNull(cache.get("a"));
    }

    @Test
    public void nullKeysAndValues() {
        SecuredCache<Value> cache = new SecuredCache<>(10, "key");
        assertNull(cache.get(null));
        assertThrows(NullPointerException.class, () -> cache.put(null, new Value("A", 1)));
        assertThrows(NullPointerException.class, () -> cache.put("a", null));
        assertThrows(NullPointerException.class, () -> cache.remove(null));
    }
}
