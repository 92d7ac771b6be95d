package com.pelnono.platform.wifi;

/**
 * Indicates that a message from the WPA supplicant has an invalid format.
 */
public class InvalidMessageException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public InvalidMessageException(String message) {
        super(message);
    }
}
