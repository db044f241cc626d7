package com.selnofen.core.util;

/**
 * Turns an object into bytes and back.
 */
public interface ISerialize<T> {

    byte[] toBytes(T object);

    T fromBytes(byte[] bytes);
}
