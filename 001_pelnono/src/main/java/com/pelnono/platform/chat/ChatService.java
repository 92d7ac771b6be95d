package com.pelnono.platform.chat;

import java.io.IOException;

/**
 * Chat service.
 */
public interface ChatService {
    /**
     * Init chat service - AOL/TOC.
     *
     * @param type    ChatServiceType[] chat services to init.
     * @param userids    String[] TOC userid - no spaces in non-display version.
     * @param passwords    String[] TOC password.
     * @param displayids    String[] TOC userid, can contain spaces, used for display purposes.
     */
    public void init(ChatServiceType[] type, String[] userids, String[] passwords,
                     String[] displayids);

    /**
     * Shutdown chat service - AOL/TOC.
     *
     * @param type    ChatServiceType[] chat services to shut down.
     */
    public void shutdown(ChatServiceType[] type);

    /**
     * Adds an updated buddy info.
     *
     * @param type the type of the chat service
     * @param newBuddy the new buddies to be added
     * @throws ServiceOfflineException thrown if all the specified services are not online
     *
     */
    public void addBuddy(ChatServiceType type, BuddyInfo[] newBuddy)
            throws ServiceOfflineException;

    /**
     * Adds a buddy to the buddy list.
     *
     * @param newBuddy new buddy to added.
     */
    public void addBuddy(BuddyInfo newBuddy)
            throws BuddyExistsException, ServiceOfflineException;

    /**
     * Removes a buddy from the buddy list.
     *
     * @param chatServerType
     *                  ChatServiceType[]
     * @param removeBuddy
     *                  BuddyInfo buddy to be removed
     * @throws ServiceOfflineException thrown if all the specified services are not online
     *
     */
    public void removeBuddy(ChatServiceType[] chatServerType,
                            BuddyInfo removeBuddy) throws ServiceOfflineException;

    /**
     * Adds a buddy listener to the list.
     *
     * @param listener
     *                  BuddyListener
     */
    public void addBuddyListener(BuddyListener listener);

    /**
     * Removes a buddy listener from the list.
     *
     * @param listener BuddyListener
     */
    public void removeBuddyListener(BuddyListener listener);

    /**
     * Adds a chat listener to the list.
     *
     * @param listener ChatListener
     */
    public void addChatListener(ChatListener listener);

    /**
     * Removes a chat listener from the list.
     *
     * @param listener ChatListener
     */
    public void removeChatListener(ChatListener listener);

    /**
     * Adds a chat room listener to the list.
     *
     * @param listener ChatRoomListener
     */
    public void addChatRoomListener(ChatRoomListener listener);

    /**
     * Removes a chat room listener from the list.
     *
     * @param listener ChatRoomListener
     */
    public void removeChatRoomListener(ChatRoomListener listener);

    /**
     * Gets a buddy object for the specified buddy info.
     *
     * @param username  String user name to retrieve buddy object for.
     * @return BuddyInfo buddy object.
     */
    public BuddyInfo getBuddy(String username);

    /**
     * Gets a buddy object for the specified buddy info.
     *
     * @param type    ChatServiceType chat service
     * @param remoteuser    String user name to retrieve buddy object for.
     * @return BuddyInfo buddy object.
     */
    public BuddyInfo getBuddyFromName(ChatServiceType type, String remoteuser);

    /**
     * Gets a buddies list.
     *
     * @param onlineOnly boolean return only online buddies.
     * @return BuddyInfo[] buddy info objects.
     */
    public BuddyInfo[] getBuddies(boolean onlineOnly);

    /**
     * Retrieves the "sign-on" name (username) used for the specified chat service.
     *
     * @param type    ChatServiceType chat service
     * @return String buddy name.
     */
    public String getUsername(ChatServiceType type);

    /**
     * Retrieves the display name used for the specified chat service.
     *
     * @param type    ChatServiceType chat service
     * @return String buddy name.
     */
    public String getDisplayname(ChatServiceType type);

    /**
     * Retrieves AIM away message.
     *
     * @param type    ChatServiceType chat service
     * @return String AIM away message.
     */
    public String getAway(ChatServiceType type);

    /**
     * Indicates if specified buddy is online.
     *
     * @param buddy String user name
     * @return boolean true if buddy is online.
     * @throws NoSuchBuddyException thrown the input username is not found in the current Buddy List
     */
    public boolean isOnline(String buddy) throws NoSuchBuddyException;

    /**
     * Indicates if specified buddy is online for the specified chat service.
     *
     * @param type  ChatServiceType chat service
     * @param buddy String user name
     * @return boolean true if buddy is online.
     * @throws NoSuchBuddyException thrown the input username is not found in the current Buddy List
     */
    public boolean isOnline(ChatServiceType type, String buddy) throws NoSuchBuddyException;

    /**
     * Returns a chat session for the specified chat service and buddy.  The chat session is initiated by the remote
     * end.  The incomingMessage is the first message received.
     *
     * @param type    ChatServiceType chat service
     * @param buddyInfo  BuddyInfo
     * @param incomingMessage  String first message sent from remote end.
     * @param restore boolean true if the chat window needs to be restored for display on the client.
     * @return ChatSession chat session object returned.
     */
    public ChatSession getSession(ChatServiceType type, BuddyInfo buddyInfo,
                                  String incomingMessage, boolean restore)
            throws IOException, ServiceOfflineException;

    /**
     * Returns a session object for a chat session involving a buddy on the specified chat server.
     * This method can be invoked for both incoming and outgoing sessions.  Once active, the chat
     * session can no longer be queried for type or buddy info.
     *
     * @param type      ChatServiceType chat service
     * @param buddyInfo BuddyInfo buddy info of chat buddy.
     * @param message   String buddies initial message or null if none exists.
     * @param displayname   String buddies initial display name or null if none exists.
     * @param restore   boolean true if the chat window needs to be restored for display on the client.
     * @param closeAfterSend boolean true if the chat window should be closed after the message sends.
     * @return ChatSession session object returned.
     * @throws IOException thrown if the user provided a bad parameter.
     */
    public ChatSession getSession(ChatServiceType type, BuddyInfo buddyInfo, String message,
                                  String displayname, boolean restore, boolean closeAfterSend)
            throws IOException, ServiceOfflineException;

    /**
     * Sends away message to all or optionally to one specified service.
     *
     * @param type    ChatServiceType
     * @param message String away message.
     * @throws IOException when there is a problem w/ encoding
     */
    public void setAway(ChatServiceType type, String message)
            throws IOException, ServiceOfflineException;

    /**
     * Initiates a chat room.
     *
     * @param chatRoomType ChatServiceType type of chat room, AOL, Jabber, etc.
     * @param room         String room name
     * @param options      int options specific for the chat group.
     * @param buddies       BuddyInfo[] buddies to include in the invite.
     * @param message      String message in the invite.
     * @throws IOException thrown if the provided room parameter failed. 
     */
    public void chatRoomJoin(ChatServiceType chatRoomType,
                             String room, int options, BuddyInfo[]  buddies, String message)
            throws IOException, ServiceOfflineException;

    /**
     * Registers a control listener, used to listen for control
     * messages.
     *
     * @param listener ControlListener listener to register.
     * @param controlPrefix String control prefix that listener will receive,
     * i.e. "!Set_Status "
     * @throws DupPrefixException thrown when prefix has already been registered
     * @throws java.lang.IllegalArgumentException thrown when parameter is illegal
     */
    public void registerControlListener(ControlListener listener,
                                        String controlPrefix) throws DupPrefixException, IllegalArgumentException;

    /**
     * Removes a control listener, used to listen for control
     * messages.
     *
     * @param listener ControlListener listener to remove.
     */
    public void removeControlListener(ControlListener listener);

    /**
     * Indicates if the specified chat type is running.
     *
     * @param chatType    ChatServiceType chat service to check.
     * @return boolean true if chat service is running, false otherwise.
     */
    public boolean isRunning(ChatServiceType chatType);
}
