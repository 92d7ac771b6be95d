/*
 * A checked exception for a buddy that cannot be found; its message is a fixed prefix followed by
 * the given buddy text.
 */
package com.pelnono.platform.chat;

/**
 * Thrown when a specified buddy doesn't exist.
 */
public class NoSuchBuddyException extends Exception {
    private static final String MESSAGE = "Specified buddy doesn't exist - ";

    private NoSuchBuddyException() {
    }

    NoSuchBuddyException(String buddyInfo) {
        super(new StringBuffer().append(MESSAGE).append(buddyInfo).toString());
    }
}
