package com.pelnono.platform.sharing;

/**
 * Reports Pepper sharing exceptions.
 * */
public class SharingException extends Exception {

    /**
     * Create a new Pepper sharing exception.
     * @param message The error message
     */
    SharingException(String message) {
        // Only classes in this package can create this exception.
        super(message);
    }
    }
