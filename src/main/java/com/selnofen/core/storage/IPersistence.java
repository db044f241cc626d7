package com.selnofen.core.storage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps one object somewhere that outlives the process.
 */
public interface IPersistence<T> {

    T read() throws FileNotFoundException;

    void save(T object) throws IOException;

    void delete() throws FileNotFoundException;
}
