package com.zendeza.android.applock;

/**
 * Thrown when an encrypter is invalid.
 *
 */
public class InvalidEncrypterException extends RuntimeException {
    /**
     * Fixed ID keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = -1709666714042537187L;
}
