package com.pelnono.platform.audio;

/**
 * Exception thrown when an a Player could not be initialized
 */
public class PlayerFailedException extends Exception {

    /**
     * Package-private, so only classes in this package create it.
     */
    PlayerFailedException(String msg) {
        super(msg);
    }

    PlayerFailedException(Exception e) {
        super(e);
    }

}
