/*
 * Stand-in for the JavaDde connection event (com.neva), which no registry serves.
 */
package com.neva;

import java.util.EventObject;

/**
 * A DDE client connecting to the server.
 */
public class DdeServerConnectionEvent extends EventObject {

    private final int convHandle;
    private final String service;
    private final String topic;
    private final Exception lastException;

    /**
     * Creates the event.
     *
     * @param source the server
     * @param convHandle the conversation's handle
     * @param service the service asked for
     * @param topic the topic asked for
     * @param lastException the last failure on the conversation, or null
     */
    public DdeServerConnectionEvent(Object source, int convHandle, String service, String topic,
            Exception lastException) {
        super(source);
        this.convHandle = convHandle;
        this.service = service;
        this.topic = topic;
        this.lastException = lastException;
    }

    /**
     * @return the conversation's handle
     */
    public int getConvHandle() {
        return convHandle;
    }

    /**
     * @return the service asked for
     */
    public String getService() {
        return service;
    }

    /**
     * @return the topic asked for
     */
    public String getTopic() {
        return topic;
    }

    /**
     * @return the last failure on the conversation, or null
     */
    public Exception getLastException() {
        return lastException;
    }
}
