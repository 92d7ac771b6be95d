/*
 * Stand-in for the JavaDde connection listener adaptor (com.neva), which no registry serves.
 */
package com.neva;

/**
 * Listens for DDE connections; accepts each one unless a subclass rejects it.
 */
public class DdeServerConnectionEventAdaptor {

    /**
     * Called when a client connects.
     *
     * @param e the connection
     * @throws DdeServerConnectionRejectedException to refuse the connection
     */
    public void onConnect(DdeServerConnectionEvent e) throws DdeServerConnectionRejectedException {
    }
}
