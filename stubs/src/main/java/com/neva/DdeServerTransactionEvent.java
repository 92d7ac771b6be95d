/*
 * Stand-in for the JavaDde transaction event (com.neva), which no registry serves.
 */
package com.neva;

import java.util.EventObject;

/**
 * A DDE client's request within a conversation.
 */
public class DdeServerTransactionEvent extends EventObject {

    private final int convHandle;
    private final String topic;
    private final String item;
    private final int format;
    private final byte[] ddeData;
    private final String requestedData;
    private final Exception lastException;

    /**
     * Creates the event.
     *
     * @param source the server
     * @param convHandle the conversation's handle
     * @param topic the conversation's topic
     * @param item the item named by the request
     * @param format the clipboard format of the data
     * @param ddeData the data sent by the client (for an execute request, the command)
     * @param requestedData the data handed back to the client, or null
     * @param lastException the last failure on the conversation, or null
     */
    public DdeServerTransactionEvent(Object source, int convHandle, String topic, String item,
            int format, byte[] ddeData, String requestedData, Exception lastException) {
        super(source);
        this.convHandle = convHandle;
        this.topic = topic;
        this.item = item;
        this.format = format;
        this.ddeData = ddeData;
        this.requestedData = requestedData;
        this.lastException = lastException;
    }

    /**
     * @return the conversation's handle
     */
    public int getConvHandle() {
        return convHandle;
    }

    /**
     * @return the conversation's topic
     */
    public String getTopic() {
        return topic;
    }

    /**
     * @return the item named by the request
     */
    public String getItem() {
        return item;
    }

    /**
     * @return the clipboard format of the data
     */
    public int getFormat() {
        return format;
    }

    /**
     * @return the data sent by the client
     */
    public byte[] getDdeData() {
        return ddeData;
    }

    /**
     * @return the data handed back to the client, or null
     */
    public String getRequestedData() {
        return requestedData;
    }

    /**
     * @return the last failure on the conversation, or null
     */
    public Exception getLastException() {
        return lastException;
    }
}
