package com.pelnono.platform.wifi;

/**
 * Thrown if a key has a hex key length but contains other than hex
 * characters.
 */
public class KeyHexException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public KeyHexException(String message) {
        super(message);
    }
}
