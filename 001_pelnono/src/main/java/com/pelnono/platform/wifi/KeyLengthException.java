package com.pelnono.platform.wifi;

/**
 * Thrown if a key has the wrong length.
 */
public class KeyLengthException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public KeyLengthException(String message) {
        super(message);
    }
}
