/*
 * Keeps values in an LruCache only as encrypted serialized bytes. put serializes a value with
 * SerializeUtility, encrypts it with a SecureUtility built from the constructor's key, and stores
 * it in a ByteArrayWrapper under the plain key. get and remove reverse those steps. The entry-size
 * hook shares the same serializer and cipher. A null key on put or remove, or a null value on put,
 * raises a NullPointerException whose message is rebuilt from a byte table.
 */
package com.selnofen.core.util;

import com.selnofen.core.security.SecureUtility;

public class SecuredCache<V extends ISizable> implements ICache<String, V> {

    /**
     * Byte table read by decodeString; entry 8 supplies the start and length arguments for the
     * null-argument messages, and entry 8 minus one supplies the offset.
     */
    private static final byte[] encodedBytes = new byte[]{103, 71, 82, -52, 6, -20, 89, -29, 0, 29, -78, -7, 9, 0,
            76, -92, 0, 92, -86, 21, -11, -9, 16, 69, -29, 0, 29, -78, -7, 9, 0};

    private LruCache lruCache;
    private final SerializeUtility<V> serializer;
    private final SecureUtility secureUtility;

    @Override
    public int size() {
        return lruCache.size();
    }

    public SecuredCache(final int maxSize, String key) {
        lruCache = new LruCache(maxSize) {

            // Reports an entry's size from the decoded value's sizeOf rather than from the
            // encrypted byte count, so every size query costs one decrypt and one deserialize.
            @Override
            protected final int sizeOf(final Object key, final Object value) {
                ByteArrayWrapper encrypted = (ByteArrayWrapper) value;
                byte[] decrypted = secureUtility.decrypt(encrypted.getBytes());
                return serializer.fromBytes(decrypted).sizeOf();
            }
        };
        this.secureUtility = new SecureUtility(key);
        this.serializer = new SerializeUtility<>();
    }

    /**
     * Get the value of the key
     *
     * @param k the key
     * @return the object if exists else null
     */
    @Override
    public V get(String k) {
        // A null key reads as a miss here instead of failing, unlike put and remove.
        if (k == null) {
            return null;
        }
        ByteArrayWrapper encryptedArray = (ByteArrayWrapper) lruCache.get(k);
        if (encryptedArray != null) {
            byte[] decrypted = secureUtility.decrypt(encryptedArray.getBytes());
            return serializer.fromBytes(decrypted);
        }
        return null;
    }

    /**
     * Put to the cache
     *
     * @param k the key
     * @param v the value
     */
    @Override
    public void put(String k, V v) {
        if (k == null || v == null) {
            byte start = encodedBytes[8];
            throw new NullPointerException(decodeString(start, (byte) (start - 1), encodedBytes[8]).intern());
        }
        byte[] serialized = serializer.toBytes(v);
        byte[] encryptedBytes = secureUtility.encrypt(serialized);
        ByteArrayWrapper encryptedObject = new ByteArrayWrapper(encryptedBytes);
        // Only the value is encrypted; the key is stored as given.
        lruCache.put(k, encryptedObject);
    }

    /**
     * Delete from the cache
     *
     * @param k the key
     */
    @Override
    public V remove(String k) {
        if (k == null) {
            byte start = encodedBytes[8];
            throw new NullPointerException(decodeString(start, (byte) (start - 1), encodedBytes[8]).intern());
        }
        ByteArrayWrapper encryptedObject = (ByteArrayWrapper) lruCache.remove(k);
        if (encryptedObject == null) {
            return null;
        }
        byte[] decrypted = secureUtility.decrypt(encryptedObject.getBytes());
        return serializer.fromBytes(decrypted);

    }

    @Override
    public void clearAll() {
        lruCache.clearAll();
    }

    /**
     * Rebuilds a string from the encoded table: each following byte is the
     * previous one minus the next table entry.
     */
    private static String decodeString(byte start, short offset, byte length) {
        // Reading starts at table entry offset + 5, because index is advanced before each
        // subtraction. The output holds 3 * length + 28 bytes, and the first byte is 3 * start +
        // 107 truncated to a byte.
        int index = offset + 4;
        int count = 3 * length + 28;
        int value = 3 * start + 107;
        byte[] out = new byte[count];
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (++pos == count) {
                return new String(out, 0);
            }
            index++;
            value -= encodedBytes[index];
        }
    }
}
