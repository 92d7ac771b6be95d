/*
 * Stand-in for the JavaDde transaction listener adaptor (com.neva), which no registry serves.
 */
package com.neva;

/**
 * Listens for DDE transactions; accepts each one unless a subclass rejects it.
 */
public class DdeServerTransactionEventAdaptor {

    /**
     * Called when a transaction fails.
     *
     * @param e the transaction
     */
    public void onException(DdeServerTransactionEvent e) {
    }

    /**
     * Called when a client sends a command to execute.
     *
     * @param e the transaction
     * @throws DdeServerTransactionRejectedException to refuse the command
     */
    public void onExecute(DdeServerTransactionEvent e) throws DdeServerTransactionRejectedException {
    }
}
