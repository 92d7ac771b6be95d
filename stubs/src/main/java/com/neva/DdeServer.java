/*
 * Stand-in for the JavaDde server (com.neva), which no registry serves. Windows DDE isn't
 * available here: the server can't start, so no conversation reaches the listeners.
 */
package com.neva;

/**
 * A Windows DDE server offering one service.
 */
public class DdeServer {

    private String service;

    /**
     * Creates a server with no service name.
     */
    public DdeServer() {
    }

    /**
     * Sets the service name that DDE clients connect to.
     *
     * @param service the service name
     */
    public void setService(String service) {
        this.service = service;
    }

    /**
     * Adds a listener for connections. As the server never starts here, it is never called.
     *
     * @param listener the listener
     */
    public void addDdeServerConnectionEventListener(DdeServerConnectionEventAdaptor listener) {
    }

    /**
     * Adds a listener for transactions. As the server never starts here, it is never called.
     *
     * @param listener the listener
     */
    public void addDdeServerTransactionEventListener(DdeServerTransactionEventAdaptor listener) {
    }

    /**
     * Starts serving.
     *
     * @throws UnsupportedOperationException always: DDE is not available here
     */
    public void start() {
        throw new UnsupportedOperationException("DDE is not available here (service " + service + ")");
    }

    /**
     * Stops serving; as the server never started, there is nothing to stop.
     */
    public void stop() {
    }
}
