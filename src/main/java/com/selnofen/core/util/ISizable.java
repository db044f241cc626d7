package com.selnofen.core.util;

/**
 * A value that tells its own size, as a cache counts it.
 */
public interface ISizable {

    int sizeOf();
}
