package com.pelnono.platform.wifi;

/**
 * Thrown if an ESSID is invalid.
 */
public class BadESSIDException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public BadESSIDException(String message) {
        super(message);
    }
}
