package com.selnofen.core.Exceptions;

/**
 * Thrown by SecureUtility when data cannot be decrypted: a wrong key or damaged data.
 */
public class SecureUtilityException extends RuntimeException {

    public SecureUtilityException(Throwable cause) {
        super(cause);
    }
}
