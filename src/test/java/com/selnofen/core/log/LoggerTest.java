/*
 * Checks Logger under Robolectric, whose ShadowLog records android.util.Log calls by tag. Messages
 * are formatted and carry the caller's thread name. The static level ignores values outside
 * VERBOSE to ASSERT. getLogLine names the test's own call site.
 */
package com.selnofen.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void errorAndUserReachAndroidLogWithTagAndCallerPrefix() {
        Logger logger = new Logger("LoggerTest");
        logger.error("disk %s full", "A");
        logger.user("hello %s", "B");

        // Both error and user write under the tag given to the constructor, in call order; only
        // the first entry's priority is checked.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LoggerTest");
        assertEquals(2, logs.size());
        String thread = Thread.currentThread().getName();
        assertEquals(Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith("disk A full"));
        assertTrue(logs.get(0).msg, logs.get(0).msg.contains(thread));
        assertTrue(logs.get(1).msg, logs.get(1).msg.endsWith("hello B"));
        assertTrue(logs.get(1).msg, logs.get(1).msg.contains(thread));
    }

    @Test
    public void setLevelKeepsToItsRange() {
        Logger logger = new Logger();
        // The level is static, so the value set through the class is what the instance reports;
        // this test also leaves the level at VERBOSE for later tests.
        Logger.setLevel(Logger.ERROR);
        assertEquals(Logger.ERROR, logger.currentLevel());
        // Both values lie just outside the range, so each call is ignored and the level stays
        // ERROR.
        Logger.setLevel(Logger.VERBOSE - 1);
        Logger.setLevel(Logger.ASSERT + 1);
        assertEquals(Logger.ERROR, logger.currentLevel());
        Logger.setLevel(Logger.VERBOSE);
        assertEquals(Logger.VERBOSE, logger.currentLevel());
    }

    @Test
    public void getLogLineNamesTheCallerFourFramesUp() {
        // The expected number is that of the next line, where outer is called, so the log line
        // must point past inner and outer to this method.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        String logLine = outer(new Logger());
        assertTrue(logLine, logLine.contains("LoggerTest.java"));
        assertTrue(logLine, logLine.contains(String.valueOf(line)));
    }

    private static String outer(Logger logger) {
        return inner(logger);
    }

    private static String inner(Logger logger) {
        return logger.getLogLine();
    }
}
