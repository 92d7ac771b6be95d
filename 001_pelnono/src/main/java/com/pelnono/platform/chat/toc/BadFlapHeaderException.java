package com.pelnono.platform.chat.toc;

/**
 * Indicates that the input <code>FLAP</code> header is
 * invalid.
 */
class BadFlapHeaderException extends Exception {
    /**
     * Private so that every instance has to carry a reason string.
     */
    private BadFlapHeaderException() {
    }

    BadFlapHeaderException(String reason) {
        super(reason);
    }
}
