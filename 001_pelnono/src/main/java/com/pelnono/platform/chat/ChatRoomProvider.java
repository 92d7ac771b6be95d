package com.pelnono.platform.chat;

import java.io.IOException;

/**
 * Provides AOL/TOC specific functions to chat room
 */
public interface ChatRoomProvider {
    /**
     * Sends a chat room invitation.
     *
     * @param username String "from" user name.
     * @param message String chat room invite message.
     * @param buddies String[] buddies being invited to the room.
     */
    public void sendChatInvite(String username, String message,
                               String[] buddies) throws IOException;

    /**
     * Joins a chat room.
     */
    public void chatRoomJoin(String username, int incomingMessage,
                             String[] chatRoomExchange, String chatRoomName) throws
            IOException;

    public void sendChatAccept(String sessionKey) throws
            IOException;

    /**
     * Sends a message out to the chat room.
     *
     * @param sessionKey			String identifies chat room session on socket.
     * @param message              String chat room message
     */
    public void sendChatMessage(String sessionKey, String message) throws
            IOException;

    /**
     * Sends a whisper message to a chat participant.
     *
     * @param sessionKey			String identifies chat room session on socket.
     * @param buddy String chat participant
     * @param message              String chat whisper message
     */
    public void sendChatWhisper(String sessionKey, String buddy,
                                String message) throws
            IOException;

    /**
     * Sends a leave chat message to the socket.
     *
     * @param sessionKey			String identifies chat room session on socket.
     */
    public void sendChatLeave(String sessionKey) throws
            IOException;
}
