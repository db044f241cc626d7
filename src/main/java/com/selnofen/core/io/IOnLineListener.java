package com.selnofen.core.io;

/**
 * Told of each line read from a stream.
 */
public interface IOnLineListener {

    void onLine(String line);
}
