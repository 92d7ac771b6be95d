package com.pelnono.platform.chat;

/**
 * Thrown when a registered prefix is re-registered.
 */
public class DupPrefixException extends Exception {
    private DupPrefixException() {
    }

    DupPrefixException(String prefix) {
        super(prefix);
    }
}
