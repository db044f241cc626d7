package com.selnofen.core.util;

/**
 * Holds a byte array as one object, for containers of objects.
 */
public class ByteArrayWrapper {

    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
