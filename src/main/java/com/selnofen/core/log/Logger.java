package com.selnofen.core.log;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Level, enabled flag, default tag and the reflected methods are static, so setLevel and
 * setGlobalDefaultTag affect every instance. Only tag belongs to one instance.
 */
public class Logger implements ILogger {
    /** Log level for verbose messages; see v. */
    public static final int VERBOSE = 2;

    /** Log level for debug messages; see d. */
    public static final int DEBUG = 3;

    /** Log level for info messages; see i. */
    public static final int INFO = 4;

    /** Log level for warning messages; see w. */
    public static final int WARN = 5;

    /** Log level for error messages; see e. */
    public static final int ERROR = 6;

    /** Highest log level. */
    public static final int ASSERT = 7;

    /**
     * Used by every instance whose own tag is null.
     */
    private static String globalDefaultTag;

    private String tag = null;

    /**
     * Starts at VERBOSE. setLevel only accepts VERBOSE..ASSERT, so it never leaves that range.
     */
    private static int level;

    /**
     * Set to true in the static block and never reassigned here, so the enabled checks below
     * always pass.
     */
    private static boolean enabled;

    /**
     * Found by name in the static block. It stays null if the lookup fails, and error() then
     * reports the failed invoke to CaughtExceptionManager.
     */
    private static Method errorMethod;

    private static Method userMethod;

    /**
     * Read only by decodeString. Editing any entry changes every string and every argument derived
     * from it.
     */
    private static final byte[] encodedBytes;

    private static int seed;

    static {
        encodedBytes = new byte[]{76, -18, -66, 107, -78, 57, 21, -78, -35, 8, 0, 2, -13, -51, 21, -2, -11, -4, 11, -6, 1, 78,
                -73, -5, 78, -44, -35, 8, 0, 2, -13, -44, -3, 13, 69, -53, -31, 11, -3, -7, -35, 8, 0, 2, -13, 68, -57,
                2, -15, 49, -30, -11, 0, 3, -5, 7, 36, -41, 11, -18, 0, 75, -1, 9, -13, 13, -71, -8, -5, 84, -83, 11,
                -7, -3, -2, 84, -83, -1, 19, -2, -8, -9, 2, 17, -2, -2, -13, 10, -14, 3, 6, 5, 54, -71, 1, 11, -3, -78,
                57, -27, -25, 3, -3, -1, -8, 9, 43, -41, 11, -18, 0, -30, -13, 0, -1, -5, 84, -76, -3, 14, -3, 68, -44,
                -35, 8, -12, 83, -26, -30, -35, 8, -13, 13};

        // Several decode arguments here and in later methods are computed from seed. Changing it
        // changes those strings.
        seed = 48;

        globalDefaultTag = decodeString((byte) (encodedBytes[56] + 1), (short) (-encodedBytes[99]), (byte) (-encodedBytes[8]));

        level = VERBOSE;
        enabled = true;

        // Any failure here, such as the class not being found, is reported and leaves errorMethod
        // and userMethod null.
        try {
            String className = decodeString((byte) (-encodedBytes[8]), (short) (encodedBytes[126] - 1), (short) 65);
            className += decodeString(encodedBytes[106], (short) (seed | 76), encodedBytes[119]);
            Method[] methods = Class.forName(className).getMethods();
            // Of the public methods with a matching name, only the three-argument overload is kept:
            // error() and user() invoke it with the tag, the message and a null throwable.
            for (int index = 0, len = methods.length; index < len; index++) {
                if (decodeString((byte) (seed - 2), (short) ((seed - 2) | 81), encodedBytes[34]).equals(methods[index].getName()) && methods[index].getParameterTypes().length == 3) {
                    errorMethod = methods[index];
                } else if (decodeString((byte) (seed - 2), (short) ((seed - 2) | 81), (byte) (-encodedBytes[22])).equals(methods[index].getName()) && methods[index].getParameterTypes().length == 3) {
                    userMethod = methods[index];
                }
            }
        } catch (Throwable thr) {
            CaughtExceptionManager.handleException(thr);
            decodeString((byte) (-encodedBytes[57]), (short) (-encodedBytes[17]), (byte) (-encodedBytes[25]));
            decodeString((byte) 29, encodedBytes[3], (byte) (-encodedBytes[8]));
            thr.getMessage();
        }
    }


    /**
     * Set the global default tag to be used in all log calls
     *
     * @param tag The tag to be used for all log calls
     */
    public static void setGlobalDefaultTag(String tag) {
        // Not checked for null. A null value makes getTag return null for instances without their
        // own tag.
        globalDefaultTag = tag;
    }

    /**
     * Set the tag to be used with the logger
     *
     * @param tag
     */
    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Constructs a Logger object.
     */
    public Logger() {
    }

    /**
     * Constructs a Logger object.
     *
     * @param tag The Tag to use when log calls are made
     */
    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the tag to be used in a log call
     *
     * @return The tag to be used in the log call
     */
    private String getTag() {
        // Falls back to the global default tag when this instance has no tag of its own.
        switch (tag == null ? 60 : 28) {
            case 60:
                return globalDefaultTag;
            case 28:
                return tag;
        }
        return tag;
    }

    /**
     * Set the default log level for all Logger instances
     *
     * @param level One of Logger.VERBOSE, Logger.DEBUG, Logger.INFO, Logger.WARN, Logger.ERROR, or Logger.ASSERT
     */
    public static void setLevel(int level) {
        // Values outside VERBOSE..ASSERT are ignored and the current level is kept. For example,
        // setLevel(1) and setLevel(8) change nothing.
        switch (level < VERBOSE ? 0 : 1) {
            case 0:
                return;
        }
        if (level > ASSERT)
            return;
        Logger.level = level;
    }

    /**
     * Obtain the current log level
     *
     * @return One of Logger.VERBOSE, Logger.DEBUG, Logger.INFO, Logger.WARN, Logger.ERROR, or Logger.ASSERT
     */
    @Override
    public int currentLevel() {
        return level;
    }

    /**
     * Verbose log call. Produces no output; only the tag and caller prefix are evaluated.
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    @Override
    public void v(String message, String... args) {
        switch (!enabled ? 56 : 52) {
            case 56:
                return;
        }
        // Returns early once the level is raised. After setLevel(INFO), for example, v and d
        // return here.
        if (level > VERBOSE)
            return;
        getTag();
        callerPrefix();
        decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]);
    }

    /**
     * Debug log call. Produces no output; only the tag and caller prefix are evaluated.
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    @Override
    public void d(String message, String... args) {
        switch (!enabled ? DEBUG : ERROR) {
            case DEBUG:
                return;
        }
        if (level > DEBUG)
            return;
        getTag();
        callerPrefix();
        decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]);
    }

    /**
     * Info log call. Produces no output; only the tag and caller prefix are evaluated.
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    @Override
    public void i(String message, String... args) {
        switch (!enabled ? INFO : ERROR) {
            case INFO:
                return;
        }

        if (level > INFO)
            return;
        getTag();
        callerPrefix();
        decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]);
    }

    /**
     * Warning log call. Produces no output; only the tag and caller prefix are evaluated.
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    @Override
    public void w(String message, String... args) {
        switch (!enabled ? WARN : ASSERT) {
            case WARN:
                return;
        }
        if (level > WARN)
            return;
        getTag();
        callerPrefix();
        decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]);
    }

    /**
     * Error level log call. Produces no output; only the tag and caller prefix are evaluated.
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    @Override
    public void e(String message, String... args) {
        switch (!enabled ? 74 : 87) {
            case 74:
                return;
        }
        if (level > ERROR)
            return;
        getTag();
        callerPrefix();
        decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]);
    }

    /**
     * Exception log call. Produces no output; only the tag and caller prefix are evaluated.
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    @Override
    public void e(Throwable throwable, String message, String... args) {
        switch (!enabled ? DEBUG : VERBOSE) {
            case DEBUG:
                return;
        }
        if (level > ERROR)
            return;
        getTag();
        callerPrefix();
        decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]);
    }

    /**
     * Silly log call. Produces no output; only the tag and caller prefix are evaluated.
     *
     * @param message
     * @param args
     */
    @Override
    public void s(String message, String... args) {
        switch (enabled ? 0 : ASSERT) {
            case ASSERT:
                return;
        }

        // The level never exceeds ASSERT, so s, x, error and user pass this check whenever logging
        // is enabled.
        if (level > ASSERT)
            return;
        getTag();
        callerPrefix();
        decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]);
    }

    /**
     * Extra noise log call. Produces no output; only the tag and caller prefix are evaluated.
     *
     * @param message
     * @param args
     */
    @Override
    public void x(String message, String... args) {
        switch (enabled ? ASSERT : DEBUG) {
            case DEBUG:
                return;
        }

        if (level > ASSERT)
            return;

        getTag();
        callerPrefix();
        decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]);
    }

    /**
     * Write an error log message
     *
     * @param message
     * @param args
     */
    @Override
    public void error(String message, String... args) {
        switch (!enabled ? 40 : 41) {
            case 40:
                return;
        }

        if (level > ASSERT)
            return;
        // Formatting uses Locale.US, so the output does not depend on the default locale. A null
        // message, or a format that needs more arguments than given, throws here, outside the try,
        // to the caller.
        message = callerPrefix() + decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]) + String.format(Locale.US, message, (Object[]) args);

        try {
            // Invoked as a static method with a null receiver. The arguments are the tag, the
            // built message and null. Any failure, including a null errorMethod, goes to
            // CaughtExceptionManager.
            errorMethod.invoke(null, getTag(), message, null);
        } catch (Throwable thr) {
            CaughtExceptionManager.handleException(thr);
            getTag();
            thr.getMessage();
        }
    }

    /**
     * Write a user log message
     *
     * @param message
     * @param args
     */
    @Override
    public void user(String message, String... args) {
        switch (!enabled ? 28 : 96) {
            case 28:
                return;
        }

        if (level > ASSERT)
            return;

        message = callerPrefix() + decodeString((byte) (-encodedBytes[25]), (short) (-encodedBytes[25] | 83), encodedBytes[10]) + String.format(Locale.US, message, (Object[]) args);

        try {
            // Same contract as error(), using userMethod.
            userMethod.invoke(null, getTag(), message, null);
        } catch (Throwable thr) {
            CaughtExceptionManager.handleException(thr);
            getTag();
            thr.getMessage();
        }
    }

    /**
     * Returns a line with the caller's file name and line number, or an empty string on failure.
     */
    @Override
    public String getLogLine() {
        try {
            // Depth 4 assumes a fixed chain of calls above this method. A shorter stack throws,
            // and the catch then returns an empty string.
            StackTraceElement element = Thread.currentThread().getStackTrace()[4];
            String fileName = element.getFileName();
            int lineNumber = element.getLineNumber();
            // The file name can be null and then appears as "null". The line number can be
            // negative when it is unknown.
            return decodeString((byte) (seed - 2), (short) ((seed - 2) | 81), encodedBytes[9])
                    + fileName
                    + decodeString((byte) (seed - 2), 129, (byte) (-encodedBytes[127]))
                    + lineNumber
                    + decodeString((byte) (seed - 2), (short) ((seed - 2) | 81), encodedBytes[63]);
        } catch (Exception thr) {
            CaughtExceptionManager.handleException(thr);
            getTag();
            thr.getMessage();
            return "";
        }
    }

    /**
     * Builds the message prefix from the thread name and, when available, the caller class.
     */
    private String callerPrefix() {
        String threadName = Thread.currentThread().getName();
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Frame 4 is treated as the caller. With fewer frames, the current stack is reported
            // as an exception and only the thread name is formatted.
            if (elements.length >= 5) {
                String callerClassName = elements[4].getClassName();
                // The decoded format takes the thread name first, then the caller class name.
                return String.format(Locale.ENGLISH, decodeString((byte) (encodedBytes[106] - 1), encodedBytes[10], encodedBytes[91]), threadName, callerClassName);
            } else {
                CaughtExceptionManager.handleException(new Exception(Utility.getCurrentStacktrace(Thread.currentThread())));
                getTag();
                decodeString(encodedBytes[10], encodedBytes[56], (byte) (-encodedBytes[25]));
                return String.format(Locale.ENGLISH, decodeString((byte) (seed & 232), (short) 93, encodedBytes[91]), threadName);
            }
        } catch (Exception thr) {
            CaughtExceptionManager.handleException(thr);
            getTag();
            decodeString((byte) (28), encodedBytes[63], (byte) (encodedBytes[56] + 1));
            return String.format(Locale.ENGLISH, decodeString((byte) (seed & 232), (short) 93, encodedBytes[91]), threadName);
        }
    }


    // Each character is the previous one minus the next byte of the table.
    private static String decodeString(byte lengthKey, int offset, short firstChar) {
        // The output length is 47 - lengthKey, so lengthKey must be at most 46. 46 gives one
        // character and reads no table bytes, 47 throws on the first write, and larger values
        // throw on allocation. The read runs from table index offset + 4 for length - 1 bytes and
        // must stay inside the table.
        int i = 0, len = 47 - lengthKey, off = 4;
        byte[] data = encodedBytes;
        int count = off + offset;
        byte[] result = new byte[len];
        --len;
        // Worked example: firstChar 65 gives a first byte of 97. A following table byte of -2 then
        // gives 99, because each step subtracts the table byte.
        int key = ((int) (firstChar)) + 32;

        while (true) {
            // The cast keeps only the low 8 bits, so values wrap modulo 256.
            result[i] = (byte) key;
            if (i == len) {
                break;
            }
            int temp = key;
            ++i;
            key = temp - data[count];
            ++count;
        }

        // The hibyte constructor with 0 maps each byte to a char from U+0000 to U+00FF, with
        // negative bytes becoming U+0080 to U+00FF. intern returns the shared instance for equal
        // text.
        return new String(result, 0).intern();
    }
}
