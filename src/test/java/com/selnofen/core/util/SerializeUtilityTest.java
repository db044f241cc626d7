/*
 * Checks that SerializeUtility turns an object into GZIP-compressed bytes that read back to an
 * equal object. It refuses null in both directions and returns null for bytes it cannot read.
 */
package com.selnofen.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class SerializeUtilityTest {

    private final SerializeUtility<ArrayList<String>> serializer = new SerializeUtility<>();

    @Test
    public void objectRoundTripsThroughCompressedBytes() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b", "c"));
        byte[] bytes = serializer.toBytes(list);
        // GZIP's magic number
        assertEquals((byte) 0x1f, bytes[0]);
        assertEquals((byte) 0x8b, bytes[1]);
        assertEquals(list, serializer.fromBytes(bytes));
    }

    @Test
    public void nullIsRefusedAndBadBytesGiveNull() {
        assertThrows(NullPointerException.class, () -> serializer.toBytes(null));
        assertThrows(NullPointerException.class, () -> serializer.fromBytes(null));
        // Three arbitrary bytes that do not form a valid stream give null rather than an
        // exception.
        assertNull(serializer.fromBytes(new byte[]{1, 2, 3}));
    }
}
