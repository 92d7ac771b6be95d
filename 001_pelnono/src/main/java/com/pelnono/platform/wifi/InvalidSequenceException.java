package com.pelnono.platform.wifi;

/**
 * Indicates that a request could not be send to the WPA supplicant because the
 * seqid is not within the expected range.
 */
public class InvalidSequenceException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public InvalidSequenceException(String message) {
        super(message);
    }
}
