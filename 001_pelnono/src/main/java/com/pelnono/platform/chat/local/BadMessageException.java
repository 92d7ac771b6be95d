package com.pelnono.platform.chat.local;

/**
 * Thrown when a chat message from a Local Chat peer
 * appears to be malformed.
 */
class BadMessageException extends Exception {
    private BadMessageException() {
        // Not used.
    }

    BadMessageException(final String reason) {
        super(reason);
    }
}
