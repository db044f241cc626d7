/*
 * Converts objects to and from byte arrays using Java serialization wrapped in GZIP compression,
 * so toBytes output is readable only by a GZIP-then-ObjectInputStream reader such as fromBytes.
 * Both methods throw NullPointerException on null input. On stream failure, they pass the
 * exception to CaughtExceptionManager and return null instead of throwing. Exception messages come
 * from decodeString, which rebuilds text from a static byte table shared by the class.
 */
package com.selnofen.core.util;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * @param <T> the type of object
 */

public class SerializeUtility<T> implements ISerialize<T> {

    @Override
    public byte[] toBytes(T object) throws NullPointerException {
        if (object == null) {
            throw new NullPointerException(
                    decodeString(encodedBytes[22], (byte) -encodedBytes[21], encodedBytes[22]).intern());
        }
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            GZIPOutputStream zipOut = new GZIPOutputStream(bytesOut);
            ObjectOutputStream objectOut = new ObjectOutputStream(zipOut);
            objectOut.writeObject(object);
            objectOut.flush();
            // Closing the object stream also closes the GZIP stream, which writes the GZIP
            // trailer. Reading bytesOut before this would give an incomplete archive.
            objectOut.close();
            return bytesOut.toByteArray();
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decodeString((byte) (mask & 25), encodedBytes[33], (byte) (mask & 44)).intern();
            return null;
        }
    }

    @Override
    public T fromBytes(byte[] bytes) throws NullPointerException {
        if (bytes == null) {
            throw new NullPointerException(
                    decodeString((byte) (mask & 6), (byte) -encodedBytes[21], (byte) (mask & 19)).intern());
        }
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            GZIPInputStream zipIn = new GZIPInputStream(bytesIn);
            ObjectInputStream objectIn = new ObjectInputStream(zipIn);
            // The cast is unchecked, so the runtime type is not verified against T here.
            T object = (T) objectIn.readObject();
            objectIn.close();
            return object;
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            byte start = (byte) (mask & 29);
            byte offset = encodedBytes[22];
            decodeString(start, offset, (byte) (offset | 88)).intern();
            return null;
        }

    }

    private static final byte[] encodedBytes = new byte[]{111, -36, -27, -90,
            -13, 8, -5, -2, 17, -84, 67, -2, 13, -71, 77, -84, 66, 3, -69, 46,
            7, -9, 0, -13, 8, -5, -2, 17, -84, 66, 23, -5, -15, 14, -83, 67,
            -2, 13, -71, 77, -84, 66, 3, -69, 46, 7, -9, 0, -5, -45, 55, -5,
            -15, 14, -75, 1, -9, 13, -13, 69, 13, 0, -3, 3, -82, 84, -2, 7,
            -16, 5, -7, -71, 84, -5, -79, 67, 12, -1, 8, -17, 13, 2, -84, 84,
            -5, -79, 66, 23, -5, -15, 14, -69, 12, -3, -2, -43, 55, -5, -15,
            14, -75, 1, -9, 13, -13, 69, 13, 0, -3, 3, -82, 84, -2, 7, -16, 5,
            -7, -71, 84, -5, -79, 67, 12, -1, 8, -17, 13, 2, -84, 70, 12, -3,
            -2, -77, 66, 23, -5, -15, 14, -69,};
    /**
     * Mask applied to literal arguments of decodeString; with 255, every value from 0 to 255
     * passes unchanged. For example, mask & 25 is 25.
     */
    private static int mask = 255;

    static {
        new Logger();
    }

    /**
     * Rebuilds a string from the encoded table: each following byte is the
     * previous one plus the next table entry.
     */
    private static String decodeString(short encoded, byte modulus,
                                       byte multiplier) {
        // Unlike the SecuredCache variant, index is read before it is advanced, so the first added
        // entry is multiplier + 4. The output length is encoded + 20, and the first byte is
        // modulus + 102 truncated to a byte.
        int index = multiplier + 4;
        int length = encoded + 20;
        int value = modulus + 102;
        byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (++pos == length) {
                return new String(out, 0);
            }
            value += encodedBytes[index];
            index++;
        }
    }
}
