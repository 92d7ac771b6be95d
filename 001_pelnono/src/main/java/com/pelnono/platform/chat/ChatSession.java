package com.pelnono.platform.chat;

import java.io.IOException;

public abstract class ChatSession {
    private static final String INVALID_CONTROL_STR1 = "--";
    private static final String INVALID_CONTROL_STR2 = ">";
    protected ChatServiceType type = null;
    protected String displayname = null;

    protected ChatSession() {
    }

    ChatSession(ChatServiceType type, String displayname) {
        this.type = type;
        this.displayname = displayname;
    }

    public abstract Object clone();

    public abstract void close();

    public String getDisplayname() {
        return displayname;
    }

    public abstract String getKey();

    public static String makeKey(String username, ChatServiceType type) {
        return new StringBuffer().append(username).append(type.getName()).toString();
    }

    public ChatServiceType getType() {
        return type;
    }

    /**
     * Sends a message to the chat session buddy, with a control
     * prefix - i.e. "!Live_Call ".
     *
     * @param controlMessage String control body
     * @param message  String displayed body
     * @param auto boolean automatic message flag
     * @param notifyListeners boolean true to notify listeners of the outgoing message.
     * @throws IllegalArgumentException if controlMessage contains illegal characters
     * @throws IOException thrown if the provided message parameter is bad
     * @throws ServiceOfflineException thrown if the session's Chat Service is not online
     */
    public void sendControlMessage(String controlMessage, String message,
                                   boolean auto, boolean notifyListeners)
            throws IllegalArgumentException, IOException, ServiceOfflineException {
        // Before we send the message, make sure the message looks okay.
        if (controlMessage != null &&
                controlMessage.indexOf(INVALID_CONTROL_STR1) == -1 &&
                        controlMessage.indexOf(INVALID_CONTROL_STR2) == -1) {
            ChatManager chatImpl = ChatManager.getInstance();

            if (!chatImpl.isRunning(type)) {
                throw new ServiceOfflineException();
            }

            chatImpl.sendMessage(this, controlMessage, message,
                    auto, notifyListeners);
        } else {
            throw new IllegalArgumentException(controlMessage);
        }
    }

    public void sendMessage(String message, boolean auto) throws IOException, ServiceOfflineException {
        ChatManager chatImpl = ChatManager.getInstance();

        if (!chatImpl.isRunning(type)) {
            throw new ServiceOfflineException();
        }

        chatImpl.sendMessage(this, null, message, auto, true);
    }
}
