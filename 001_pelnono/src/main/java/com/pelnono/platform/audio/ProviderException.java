package com.pelnono.platform.audio;

/**
 * Exception thrown when an AudioProvider interface method
 * call results in an exception.
 */
public class ProviderException extends Exception {

    ProviderException(String msg) {
        super(msg);
    }

    /**
     * Wraps the cause, e.g. a BasicPlayerException, so getCause() returns it.
     */
    ProviderException(Exception e) {
        super(e);
    }

}
