package com.pelnono.platform.wifi;

/**
 * Indicates that a request could not be send to the WPA supplicant because the
 * AccessPoint reference submitted were invalid.
 */
public class InvalidAccessPointException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public InvalidAccessPointException(String message) {
        super(message);
    }
}
