/*
 * Checks that StreamGobbler, run as a thread, drains a stream line by line into either a List or a
 * listener, and finishes when the stream ends.
 */
package com.selnofen.core.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamGobblerTest {

    @Test
    public void drainsAChildProcessIntoAListAndAStreamIntoAListener() throws Exception {
        // The Java string holds backslash-n pairs, which printf turns into newlines, giving three
        // lines.
        Process process = new ProcessBuilder("printf", "one\\ntwo\\nthree\\n").start();
        List<String> lines = new ArrayList<>();
        StreamGobbler gobbler = new StreamGobbler(process.getInputStream(), lines);
        gobbler.start();
        gobbler.join();
        process.waitFor();
        assertEquals(Arrays.asList("one", "two", "three"), lines);

        List<String> heard = new ArrayList<>();
        StreamGobbler listening = new StreamGobbler(
                new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8)), heard::add);
        listening.start();
        listening.join();
        assertEquals(Arrays.asList("a", "b"), heard);
    }
}
