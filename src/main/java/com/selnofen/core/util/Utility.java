package com.selnofen.core.util;

/**
 * Small helpers shared by the library.
 */
public class Utility {

    private Utility() {
    }

    /**
     * The thread's stack, one frame a line.
     */
    public static String getCurrentStacktrace(Thread thread) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : thread.getStackTrace()) {
            builder.append(element).append('\n');
        }
        return builder.toString();
    }
}
