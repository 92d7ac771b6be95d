package com.pelnono.platform.chat;

import java.util.EventListener;

public interface ChatRoomListener extends EventListener {
    /**
     * Indicates that other buddies came in or went out of the chat room.
     *
     * @param session ChatRoomSession chat room object
     * @param buddy BuddyInfo[] buddies that entered or left the chat room.
     * @param inFlag boolean true if buddies entered, false if buddies left.
     */
    public void roomUpdate(ChatRoomSession session, BuddyInfo[] buddy, boolean inFlag);

    /**
     * Indicates that a buddy has sent a message to the chat room.
     *
     * @param session ChatRoomSession chat room object
     * @param buddy BuddyInfo buddy name and status.
     * @param message String chat room message.
     * @param isAuto boolean true if generated from auto or away response.
     */
    public void roomInMessage(ChatRoomSession session, BuddyInfo buddy,
                              String message, boolean isAuto);

    /**
     * Indicates that an outgoing message was sent to the room.
     */
    public void roomOutMessage(ChatRoomSession session, BuddyInfo buddy,
                               String message);

    /**
     * Indicates that the room has been joined.
     *
     * @param session ChatRoomSession chat room object
     */
    public void roomJoined(ChatRoomSession session);

    /**
     * Indicates that the room connection attempt failed.
     *
     * @param session ChatRoomSession chat room object
     */
    public void roomFailed(ChatRoomSession session);

    /**
     * Indicates that a room invite was received.
     *
     * @param session ChatRoomSession chat room object
     * @param buddy BuddyInfo buddy name and status.
     * @param message String message accompanying the invite.
     */
    public void roomInvite(ChatRoomSession session, BuddyInfo buddy,
                           String message);

    /**
     * Called when user closes room.
     */
    public void roomLeft(ChatRoomSession session);
}
