package com.selnofen.core.Exceptions;

/**
 * Reports throwables that were caught and handled, so that they are seen without reaching the
 * caller.
 */
public class CaughtExceptionManager {

    private CaughtExceptionManager() {
    }

    /**
     * Prints the throwable to the error stream. Never throws, whatever it is given.
     */
    public static void handleException(Throwable throwable) {
        try {
            System.err.println(throwable);
        } catch (Throwable ignored) {
            // reporting must not fail the caller
        }
    }
}
