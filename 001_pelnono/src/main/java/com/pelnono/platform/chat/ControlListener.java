package com.pelnono.platform.chat;

/**
 * Listens for control messages.
 */
public interface ControlListener {
    /**
     * Notifies the listener that a control message has arrived.
     *
     * @param session ChatSession object
     * @param controlMessage String control portion of the message
     * @param body String message body
     *
     * @return ControlResult if the incoming message was a
     * known control message, the return should indicate the
     * message to return to the controlling client, or null
     * if it is not desired to return anything to the
     * controller.  If the incoming message was unknown,
     * return null.
     */
    public ControlResult controlMessage(ChatSession session,
                                        String controlMessage, String body);
}
