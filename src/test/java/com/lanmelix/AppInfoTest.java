/*
 * Tests AppInfo's construction, its map form, its equality and hash, Java serialization, and the
 * package-name check the constructor applies.
 */
package com.lanmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class AppInfoTest {

    @Test
    public void recordsAnAppAndSurvivesSerialization() throws Exception {
        // A null app name is stored as an empty string, which is why the twin below, built with
        // "", equals it.
        AppInfo info = new AppInfo("com.example.app", null, "1.2", 1000L, 2000L, true, false);
        assertEquals("", info.getAppName());
        Map<String, Object> map = info.toMap();
        assertEquals(9, map.size());
        assertTrue(map.containsValue("com.example.app"));
        assertTrue(map.containsValue("1.2"));
        assertTrue(map.containsValue(1000L));
        assertTrue(map.containsValue(2000L));
        // Flag values are stored as the integers 1 and 0, as the setActive(false) check below also
        // shows.
        assertTrue(map.containsValue(1));
        info.setActive(false);
        assertTrue(info.toMap().containsValue(0));
        // the active flag is no part of equality, so it is no part of the hash either
        AppInfo activeTwin = new AppInfo("com.example.app", "", "1.2", 1000L, 2000L, true, false);
        assertEquals(activeTwin, info);
        assertEquals(activeTwin.hashCode(), info.hashCode());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(info);
        }
        // The copy read back must equal the original and hash the same, so serialization loses no
        // field that equality uses.
        Object restored = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNotSame(info, restored);
        assertEquals(info, restored);
        assertEquals(info.hashCode(), restored.hashCode());
    }

    @Test
    public void packageNameIsChecked() {
        assertThrows(NullPointerException.class, () -> new AppInfo(null, "n", "v", 0, 0, false, false));
        // Each of these fails the package pattern in turn: no dot, an empty part, a leading digit,
        // a hyphen, and a trailing dot. The message must end with the rejected name.
        for (String invalid : new String[]{"nodots", "com..app", "1com.app", "com.app-x", "com.app."}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> new AppInfo(invalid, "n", "v", 0, 0, false, false));
            assertTrue(e.getMessage().endsWith(invalid));
        }
        new AppInfo("a.b_2.C3", "n", "v", 0, 0, false, false);
    }
}
