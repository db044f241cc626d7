package com.selnofen.core.log;

/**
 * Generic Logger interface
 */
public interface ILogger {
    /**
     * Set the tag to be used with the logger
     *
     * @param tag
     */
    void setTag(String tag);

    /**
     * Write a verbose log message
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    void v(String message, String... args);

    /**
     * Write a debug log message
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    void d(String message, String... args);

    /**
     * Write an info log message
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    void i(String message, String... args);

    /**
     * Write a warning log message
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    void w(String message, String... args);

    /**
     * Write an exception log message
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    void e(String message, String... args);

    /**
     * Write an exception, including message to logger
     *
     * @param message The message to be logged
     * @param args    the parameters to be formated into the message
     */
    void e(Throwable throwable, String message, String... args);

    /**
     * Write a silly log message
     *
     * @param message
     * @param args
     */
    void s(String message, String... args);

    /**
     * Write a extra logging noise to logger
     *
     * @param message
     * @param args
     */
    void x(String message, String... args);

    /**
     * Write an error log message
     *
     * @param message
     * @param args
     */
    void error(String message, String... args);

    /**
     * Write a user log message
     *
     * @param message
     * @param args
     */
    void user(String message, String... args);

    /**
     * Returns a line describing the caller's file name and line number.
     */
    String getLogLine();

    /**
     * Returns the active level. A call is dropped when this level is above the call's own level,
     * so a higher value means fewer messages.
     */
    int currentLevel();
}
