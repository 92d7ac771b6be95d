/*
 * Stand-in for the JavaDde transaction refusal (com.neva), which no registry serves.
 */
package com.neva;

/**
 * Thrown by a transaction listener to refuse the transaction.
 */
public class DdeServerTransactionRejectedException extends Exception {

    /**
     * Creates the exception.
     */
    public DdeServerTransactionRejectedException() {
    }
}
