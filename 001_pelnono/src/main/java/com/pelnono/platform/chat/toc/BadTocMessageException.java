package com.pelnono.platform.chat.toc;

/**
 * Indicates that an input TOC message is invalid.
 */
class BadTocMessageException extends Exception {
    /**
     * Private so that every instance has to be built with a reason.
     */
    private BadTocMessageException() {
    }

    BadTocMessageException(String reason) {
        super(reason);
    }
}
