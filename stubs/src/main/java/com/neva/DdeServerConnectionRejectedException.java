/*
 * Stand-in for the JavaDde connection refusal (com.neva), which no registry serves.
 */
package com.neva;

/**
 * Thrown by a connection listener to refuse the connection.
 */
public class DdeServerConnectionRejectedException extends Exception {

    /**
     * Creates the exception.
     */
    public DdeServerConnectionRejectedException() {
    }
}
