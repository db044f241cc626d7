package com.selnofen.core.io;

/**
 * Drains a stream on a thread of its own.
 */
public interface IStreamGobbler extends Runnable {

    void start();

    void join() throws InterruptedException;
}
