package com.pelnono.platform.chat.toc;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatEventHandler;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatProvider;
import com.pelnono.platform.chat.ChatRoomProvider;
import com.pelnono.platform.chat.ChatServiceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TocService implements ChatProvider, ChatRoomProvider
{
    public static final String PEPPER_SUPPORT = "Pepper Support";

    /**
     * Internal exception messages
     */
    private static final String NON_KEEPALIVE_RCVD_MSG =
        "Non-KEEPALIVE_FRAME received with no data packet - ";
    private static final String CONNECTION_LOST_MSG =
        "Connection lost due to IOException";
    private static final String NOT_ONLINE_MSG =
        "State is not ONLINE_STATE - ";

    /**
     * Buddy group names
     */
    private static final String DEFAULT_GROUP = "Friends";
    private static final String PEPPER_GROUP = "Pepper";

    /**
     * TOC service states
     */
    private static final int       OFFLINE_STATE = 0;
    private static final int        FLAPON_STATE = 1;
    private static final int       SIGNON_STATE = 2;
    private static final int       CONFIG_STATE = 3;
    private static final int       ONLINE_STATE = 4;
    private static final int    PAUSE_WAIT_STATE = 5;

    /**
     * Chat service this class implements
     */
    private static final ChatServiceType TYPE = ChatServiceType.AOL;

    /**
     * TOC server address (system property toc.host)
     */
    static String tocHost = System.getProperty("toc.host", "chat-gateway.example");

    /**
     * TOC server port (system property toc.port)
     */
    static int tocPort = Integer.getInteger("toc.port", 9898).intValue();
    private static final String DEFAULT_PORT_STR = "29999";

    /**
     * Toc flapon message
     */
    static final String FLAPON_MSG = "FLAPON\r\n\r\n";

    /**
     * Sign on timeout
     */
    static final int SIGNON_TIMEOUT = 45000;

    /**
     * Local TOC service instance
     */
    private static TocService aolService = null;

    /**
     * Event handling class
     */
    private static ChatEventHandler eventHandler = null;

    /**
     * Log for this class
     */
    private static Log log = LogFactory.getLog("com.pelnono.platform.chat");

    /**
     * Thread listening on socket for incoming TOC messages
     */
    private static Thread tocSocketThread = null;

    /**
     * Socket used to connect to TOC server
     */
    private Socket connection = null;

    /**
     * Input stream for socket
     */
    private InputStream in = null;

    /**
     * Output stream for socket
     */
    private OutputStream out = null;

    /**
     * Running flag for socket thread
     */
    private boolean runFlag = false;

    /**
     * Current TOC service state
     */
    private int state = OFFLINE_STATE;

    /**
     * TOC message sequence number to use
     */
    private int seqnum = -1;

    /**
     * Guards the sequence number and socket output stream
     */
    private final Object sendLock = new Object();

    /**
     * TOC username
     */
    private String username = null;

    /**
     * TOC nickname
     */
    private String nickname = null;

    /**
     * TOC password
     */
    private String password = null;

    /**
     * Roster of our TOC buddies
     */
    private Map groupsUsersMap = null;

    /**
      * Roster of pending TOC chat room invites
      */
    private Map pendingInviteMap = null;

    /**
      * Roster of TOC chat rooms
      */
    private Map chatRoomMap = null;


    /**
     * Private constructor instatiated by getInstance()
     */
    private TocService() {
        groupsUsersMap = Collections.synchronizedMap(new HashMap());
        pendingInviteMap = Collections.synchronizedMap(new HashMap());
        chatRoomMap = Collections.synchronizedMap(new HashMap());
    }

    /**
     * Returns singleton TOC service instance
     *
     * @return      TOC service instance
     */
    public static TocService getInstance() {
        if (aolService == null) {
            aolService = new TocService();
        }
        return aolService;
    }

    /**
     * Adds a buddy to the local and remote TOC service buddy lists
     *
     * @param       username String
     * @param       group String
     */
    public void addBuddy(String username, String group)
        throws IOException {
        addBuddy(username, group, true);
    }

    /**
     * Helper method to add a buddy; can modify only the local buddy list
     *
     * @param       username String
     * @param       group String
     * @param       addFlag true adds buddy to server as well
     */
    private void addBuddy(String username, String group, boolean addFlag)
        throws IOException {

        ArrayList groupUsers = null;
        boolean newGroup = false;

        if (log.isTraceEnabled()) {
            log.trace(
                "Called for user - " + username + " group - " + group
            );
        }

        String normalizedName = TocUtils.normalize(username);

        // skip buddies already in the local list
        if (buddyExists(normalizedName)) {
            return;
        }

        synchronized(groupsUsersMap) {
            // add to first group in list
            Iterator groupsIt = null;
            if (group == null || group.length() <= 0) {
                if (groupsUsersMap.size() > 0) {
                    groupsIt = groupsUsersMap.keySet().iterator();
                    group = (String)groupsIt.next();
                }
                else {
                    group = DEFAULT_GROUP;
                }
            }

            if (!groupsUsersMap.containsKey(group)) {
                groupUsers = new ArrayList();
                groupsUsersMap.put(group, groupUsers);
                newGroup = true;
                if (log.isDebugEnabled()) {
                    log.debug(
                        "group !exist - " + group + ", adding now"
                    );
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("group exists - " + group);
                }
                groupUsers = (ArrayList)groupsUsersMap.get(group);
            }
            if (log.isDebugEnabled()) {
                log.debug("Adding buddy - " + normalizedName);
            }
            groupUsers.add(normalizedName);

            if (addFlag) {
                try {
                    // add to server's list
                    sendAddBuddy(normalizedName, group);
                }
                catch (IOException e) {

                    // failed, undo local changes
                    int index = groupUsers.indexOf(normalizedName);
                    groupUsers.remove(index);
                    if (newGroup) {
                         groupsUsersMap.remove(group);
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Returns true if specified screenname is in local buddy list
     *
     * @param       username String
     */
    public boolean buddyExists(String username) {
        return findBuddy(username, false);
    }

    /**
     * Joins local user into specified chat room and invites buddies.
     *
     * @param       chatRoom String TOC chat room name.
     * @param       chatExchange int TOC exchange number
     * @param       buddies String[] Buddies list to invite.
     * @param       message String Optional invite message
     *
     * @exception   java.io.IOException
     */
    public void chatRoomJoin(
        String chatRoom,
        int chatExchange,
        String[] buddies,
        String message
    ) throws IOException {

        if (isRunning()) {
            if (chatExchange < 4 || chatExchange > 20) {
                throw new IllegalArgumentException(
                    "Invalid chat exchange"
                );
            }
            if (buddies.length > 0) {
                synchronized (pendingInviteMap) {
                    ChatRoomInvite invite =
                        new ChatRoomInvite(buddies, message);
                    pendingInviteMap.put(chatRoom, invite);
                }
            }
            sendTocMessage(
                new TocChatJoinMsg(chatExchange, chatRoom)
            );
        }
    }

    /**
     * Closes the specified chat connection
     *
     * @param       username String TOC screenname to destroy
     */
    public void close(String username) {
        // do nothing
    }

    /**
     * Returns method pointer to service chat room support
     *
     * @return      ChatRoomProvider
     */
    public ChatRoomProvider getChatRoomProvider() {
        return this;
    }

    /**
     * Returns the displayname of TOC service
     *
     * @return      String TOC service displayname
     */
    public String getDisplayname() {
        return (nickname);
    }

    /**
     * Returns TOC username
     *
     * @return      String TOC username
     */
    public String getUsername() {
        return (username);
    }

    /**
     * Starts and intializes the TOC service
     *
     * @param       username String TOC username
     * @param       password String TOC password
     * @param       port String TOC port
     *
     * @throws      IOException if connecting to the server fails
     */
    public void init(
            final String username,
            final String password,
            String port)
        throws IOException {

        if (log.isTraceEnabled()) {
            log.trace(
                "Called for user = " + username
            );
        }

        eventHandler = ChatManager.getEventHandler();
        this.username = TocUtils.normalize(username);
        this.password = password;
        this.nickname = username;

        Random rnd = new Random();
        seqnum = rnd.nextInt() & 0xFFFF;

        if (port != null && !port.equals(DEFAULT_PORT_STR)) {
            try {
                int tmpPortNum = Integer.parseInt(port);
                tocPort = tmpPortNum;
                log.info(
                    "New port specified - " + port
                );
            }
            catch (NumberFormatException e) {
                log.error(
                    "Invalid toc port specified" + port
                );
            }
        }

        connect();
        try {
            flapon();
        }
        catch (IOException e) {
            try {
                connection.close();
            }
            catch (IOException ignored) {
                // already failing
            }
            throw e;
        }
        synchronized (this) {
            state = FLAPON_STATE;
        }
        startSocketThread();
        startSignOnTimer(SIGNON_TIMEOUT);
    }

    /**
     * Returns Boolean TRUE if TOC supports chat rooms
     *
     * @return      boolean TRUE if service supports chat rooms
     */
    public boolean isChatRoomSupported() {
        return (true);
    }

    /**
     * Returns Boolean TRUE if service is connected
     *
     * @return      boolean TRUE if service is connected
     */
    public boolean isRunning() {
        synchronized (this) {
            if (state == OFFLINE_STATE) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Removes buddy from local group list and from the server's list
     *
     * @param       username String AOL username to delete
     */
    public void removeBuddy(String username) {
        Iterator groupsIt = null;
        ArrayList groupUsers = null;
        String group = null;
        int rIndex = -1;

        if (log.isTraceEnabled()) {
            log.trace(
                "Called for - " + username
            );
        }

        synchronized(groupsUsersMap) {
            groupsIt = groupsUsersMap.keySet().iterator();
            while (groupsIt.hasNext()) {
                group = (String)groupsIt.next();
                groupUsers = (ArrayList)groupsUsersMap.get(group);
                rIndex = groupUsers.indexOf(username);
                if (rIndex == -1) {
                    continue;
                }

                if (log.isDebugEnabled())
                    log.debug(
                        "Buddy removed from local list - " + username
                    );
                groupUsers.remove(rIndex);
                break;
            }

            // delete from server's list
            if (rIndex != -1) {
                try {
                    sendRemoveBuddy(username, group);
                }
                catch (IOException e) {
                    // failed, restore buddy locally
                    groupUsers.add(username);
                }
            }
        }
    }

    /**
     * Sends TOC message to accept a chat room invite
     *
     * @param       chatId String TOC chat room name
     */ 
    public void sendChatAccept(String chatId) throws IOException {
        if (isRunning()) {
            sendTocMessage(new TocChatAcceptMsg(chatId));
        }
        else {
            log.error(
                NOT_ONLINE_MSG + state
            );
        }
    }
    
    /**
     * Sends TOC message to invite buddies to a chat room
     *
     * @param       chatId String TOC chat room name
     * @param       message String personal chat room invite message
     * @param       buddies String[] list of buddies to invite
     */ 
    public void sendChatInvite(String chatId, String message, String[] buddies)
        throws IOException {

        if (isRunning()) {
            sendTocMessage(
                new TocChatInviteMsg(chatId, message, buddies)
            );
        }
        else {
            log.error(
                NOT_ONLINE_MSG + state
            );
        }
    }
    
    /**
     * Sends TOC message to leave a chat room
     *
     * @param       chatId String TOC chat room name
     */ 
    public void sendChatLeave(String chatId) throws IOException {
        if (isRunning()) {
            sendTocMessage(new TocChatLeaveMsg(chatId));
        }
        else {
            log.error(
                NOT_ONLINE_MSG + state
            );
        }
    }
    
    /**
     * Sends TOC message to send chat room message
     *
     * @param       chatId String TOC chat room name
     * @param       message String chat message
     */ 
    public void sendChatMessage(String chatId, String message)
        throws IOException {

        if (isRunning()) {
            sendTocMessage(new TocChatSendMsg(chatId, message));
        }
        else {
            log.error(
                NOT_ONLINE_MSG + state
            );
        }
    }

    /**
     * Sends whisper message to specific buddy in chat room
     *
     * @param       chatId String TOC chat room name
     * @param       buddy String recipient of whisper
     * @param       message String chat message
     */
    public void sendChatWhisper(String chatId, String buddy, String message)
        throws IOException {

        if (isRunning()) {
            sendTocMessage(
                    new TocChatWhisperMsg(chatId, buddy, message)
            );
        }
        else {
            log.error(
                NOT_ONLINE_MSG + state
            );
        }
    }

    /**
     * Sends TOC message
     *
     * @param       to String recipient
     * @param       message String chat message
     * @param       autoFlag boolean TRUE for an automatic reply
     */
    public void sendMessage(String to, String message, boolean autoFlag)
        throws IOException {

        if (isRunning()) {
            sendTocMessage(new TocSendImMsg(to, message, autoFlag));
        }
        else {
            log.error(
                NOT_ONLINE_MSG + state
            );
        }
    }

    /**
     * Sends TOC message to set away
     *
     * @param       message String away message
     */
    public void setAway(String message) throws IOException {
        if (isRunning()) {
            sendTocMessage(new TocSetAwayMsg(message));
        }
        else {
            log.error(
                NOT_ONLINE_MSG + state
            );
        }
    }

    /**
     * Clears local state and closes the TOC connection
     */
    public void shutdown() {
        log.trace("called.");
        synchronized (this) {
            state = OFFLINE_STATE;
        }
        synchronized (chatRoomMap) {
            chatRoomMap.clear();
        }
        synchronized (groupsUsersMap) {
            groupsUsersMap.clear();
        }
        synchronized (pendingInviteMap) {
            pendingInviteMap.clear();
        }
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        catch (IOException e) {
            log.error(
                "IOException thrown closing AOL/TOC chat socket - "
                    + e
            );
        }
    }

    /**
     * Helper method for initializing TOC connection
     */
    private void connect()
        throws IOException {
        // cycle through all TCP addresses
        InetAddress[] inetAddr = InetAddress.getAllByName(tocHost);
        int size = inetAddr.length;
        String ipAddr = null;
        boolean connected = false;

        for (int i = 0; i < size; i++) {
            ipAddr = inetAddr[i].getHostAddress();
            // skip these server addresses
            if (ipAddr.equals("64.12.163.172") ||
                ipAddr.equals("64.12.163.173") ||
                ipAddr.equals("64.12.163.174")) {
                continue;
            }
            try {
                log.info(
                    "Connecting to TOC server at - " + ipAddr
                );
                eventHandler.notifyConnectAttempt(TYPE);
                connection = new Socket(ipAddr, tocPort);
                in = connection.getInputStream();
                out = connection.getOutputStream();
                connected = true;
                break;
            }
            catch (IOException e) {
                // if this is the last TCP address, give up
                if (i == size - 1) {
                    eventHandler.notifyConnectFailed(TYPE);
                    throw e;
                }
                eventHandler.notifyConnectRetry(TYPE);
                log.error(
                    "Could not connect to TOC server at - "
                        + ipAddr + " retrying next address..."
                );
            }
        }
        if (!connected) {
            eventHandler.notifyConnectFailed(TYPE);
            throw new IOException("Could not connect to TOC server");
        }
    }

    /**
     * Returns boolean indicating user exists
     *
     * @param       username String user to find
     * @param       remove boolean TRUE to remove user
     *
     * @return      boolean whether the buddy was found
     */
    private boolean findBuddy(String username, boolean remove) {
        ArrayList groupUsers = null;
        String group = null;
        int rIndex = -1;
        boolean result = false;

        synchronized(groupsUsersMap) {
            Iterator groupsIt = groupsUsersMap.keySet().iterator();
            while (groupsIt.hasNext()) {
                group = (String)groupsIt.next();
                groupUsers = (ArrayList)groupsUsersMap.get(group);
                rIndex = groupUsers.indexOf(username);
                if (rIndex == -1) {
                    continue;
                }

                if (remove) {
                    groupUsers.remove(rIndex);
                }
                result = true;
                break;
            }
        }
        return (result);
    }

    /**
     * Helper method to send initial TOC startup message to AOL
     */
    private void flapon()
        throws IOException {
        log.trace("called.");
        out.write(FLAPON_MSG.getBytes());
    }

    /**
     * Returns chat room name for ID
     *
     * @param       chatId String AOL chat ID to lookup
     *
     * @return      String AOL chat room name
     */
    private String getChatRoomname(String chatId) {
        String result = null;
        synchronized(chatRoomMap) {
            if (chatRoomMap.containsKey(chatId)) {
                result = (String)chatRoomMap.get(chatId);
            }
        }
        return (result);
    }

    /**
     * Helper method acts on incoming AOL messages properly
     *
     * @param       msg TocMessage incoming message
     */
    private void handleIncoming(TocMessage msg)
        throws IOException {
        int type = msg.getType();
        synchronized (this) {
            if (log.isTraceEnabled()) {
                log.trace(
                    "Called, state is - " + state
                    + " msg.type is " + msg.getType()
                );
            }

            if (msg.type == TocMessage.ERROR) {
                processError((TocErrorMsg)msg);
                return;
            }

            if (msg.type == TocMessage.SIGNOFF_FRAME) {
                eventHandler.notifySignedOff(TYPE);
                shutdown();
                return;
            }

            switch (state) {
                case FLAPON_STATE:
                    if (type == TocMessage.SIGNON_FRAME) {
                        log.debug("SIGNON Frame received");
                        sendSignonFrame();
                        sendLogin();
                        state = SIGNON_STATE;
                    }
                    else {
                        log.error(
                            "Invalid message received "
                                + "from TOC server - " + msg
                        );
                    }
                    break;
                case SIGNON_STATE:
                    if (type == TocMessage.SIGN_ON_REPLY) {
                        eventHandler.notifySignonOK(TYPE);
                        state = CONFIG_STATE;
                    }
                    else {
                        log.error(
                            "Invalid message received "
                                + "from TOC server - " + msg
                        );
                    }
                    break;
                case CONFIG_STATE:
                    if (type == TocMessage.CONFIG) {
                        processConfig((TocConfigMsg)msg);
                        sendSetInfo();
                        sendInitDone();
                        state = ONLINE_STATE;
                    }
                    else if (type == TocMessage.NICK) {
                        processNick((TocNickMsg)msg);
                    }
                    else {
                        log.error(
                            "Non CONFIG message received in "
                                + "CONFIG_WAIT_STATE - " + msg
                        );
                    }
                    break; 
                case ONLINE_STATE:
                    switch (msg.getType()) {
                        case TocMessage.ERROR:
                            // errors processed above
                            break; 
                        case TocMessage.CONFIG:
                            log.error(
                                "CONFIG message received in "
                                    + "ONLINE state - " + msg
                            );
                            processConfig((TocConfigMsg)msg);
                            break; 
                        case TocMessage.IM_IN:
                            processImIn((TocImInMsg)msg);
                            break; 
                        case TocMessage.UPDATE_BUDDY:
                            processUpdateBuddy((TocUpdateBuddyMsg)msg);
                            break; 
                        case TocMessage.CHAT_JOIN:
                            processChatJoin((ChatJoinMsg)msg);
                            break; 
                        case TocMessage.CHAT_IN:
                            processChatIn((ChatInMsg)msg);
                            break; 
                        case TocMessage.CHAT_UPDATE_BUDDY:
                            processChatUpdateBuddy(
                                    (ChatUpdateBuddyMsg)msg
                            );
                            break; 
                        case TocMessage.CHAT_INVITE:
                            processChatInvite((ChatInviteMsg)msg);
                            break; 
                        case TocMessage.CHAT_LEFT:
                            processChatLeft((ChatLeftMsg)msg);
                            break; 
                        case TocMessage.CHAT_IN_ENC:
                            processChatInEnc((ChatInEncMsg)msg);
                            break; 
                        case TocMessage.PAUSE:
                            handlePause();
                            break;
                        case TocMessage.NICK:
                            break; 
                    }
                    break; 
                case PAUSE_WAIT_STATE:
                    if (msg.getType() == TocMessage.SIGN_ON_REPLY) {
                        log.info("About to re-send toc_signon, PAUSE state");
                        sendSignon();
                        sendInitDone();
                        state = ONLINE_STATE;
                    }
                    break; 
            }
        }
    }

    /**
     * Responds to TOC message 18 from AOL
     */
    void handlePause() {
       synchronized (this) {
                state = PAUSE_WAIT_STATE;
        }
    }

    /**
     * Processes incoming chat message
     *
     * @param       message ChatInMsg incoming chat message
     */
    private void processChatIn(ChatInMsg message) {
        String chatRoomname = getChatRoomname(message.getChatId());
        String username = message.getUsername();
        BuddyInfo buddy = null;

        if (!username.equals(this.username) &&
            !username.equals(nickname)) {
            buddy = new BuddyInfo();
            buddy.setUsername(TYPE, username);
            buddy.setDisplayname(TYPE, username);
        }
        eventHandler.notifyChatMessage(
            TYPE,
            message.getChatId(),
            chatRoomname,       
            buddy,
            message.getWhisper(),
            message.getMessage()
        );
    }

     /**
      * Processes encrypted incoming chat message
      *
      * @param        message ChatInEncMsg incoming chat message
      */
     private void processChatInEnc(ChatInEncMsg message) {
         String chatRoomname = getChatRoomname(message.getChatId());
         String username = message.getUsername();
         BuddyInfo buddy = null;

         if (!username.equals(this.username) &&
            !username.equals(nickname)) {
             buddy = new BuddyInfo();
             buddy.setUsername(TYPE, username);
             buddy.setDisplayname(TYPE, username);
         }
         eventHandler.notifyChatMessage(
             TYPE,
             message.getChatId(),
             chatRoomname,       
             buddy,
             message.getWhisper(),
             message.getMessage()
         );
     }

     /**
      * Processes incoming chat invite
      *
      * @param       message ChatInviteMsg chat invite message
      */
     private void processChatInvite(ChatInviteMsg message) {
         String chatRoomname = message.getChatRoomname();
         String chatId = message.getChatId();
         String username = message.getUsername();

         synchronized (chatRoomMap) {
             if (!chatRoomMap.containsKey(chatId)) {
                 chatRoomMap.put(chatId, chatRoomname);
             }
         }
         BuddyInfo buddy = new BuddyInfo();
         buddy.setUsername(TYPE, username);
         buddy.setDisplayname(TYPE, username);
         eventHandler.notifyChatInvite(
             TYPE,
             chatId,
             chatRoomname,
             buddy,
             message.getMessage()
         );
     }

     /**
      * Processes incoming chat join message
      *
      * @param       message ChatJoinMsg join chat message
      */
     private void processChatJoin(ChatJoinMsg message) {
         String chatRoomname = message.getChatRoomname();
         String chatId = message.getChatId();
         eventHandler.notifyChatJoined(TYPE, chatId, chatRoomname);

         synchronized (chatRoomMap) {
             if (!chatRoomMap.containsKey(chatId)) {
                 chatRoomMap.put(chatId, chatRoomname);
             }
         }

         synchronized (pendingInviteMap) {
             if (pendingInviteMap.containsKey(chatRoomname)) {
                 ChatRoomInvite invite =
                    (ChatRoomInvite)pendingInviteMap.get(chatRoomname);
                 try {
                     sendTocMessage(
                         new TocChatInviteMsg(
                             chatId,
                             invite.getMessage(),
                             invite.getUsers()
                         )
                     );
                     pendingInviteMap.remove(chatRoomname);
                 }
                 catch (IOException e) {
                     log.error(
                         "IOException sending chat room invite - "
                             + message
                     );
                 }
             }
         }
     }

     /**
      * Processes incoming chat left message
      *
      * @param       message ChatLeftMsg chat left message
      */
     private void processChatLeft(ChatLeftMsg message) {
         String chatRoomname = null;
         String chatId = message.getChatId();

         synchronized (chatRoomMap) {
             if (chatRoomMap.containsKey(chatId)) {
                  chatRoomname = (String)chatRoomMap.get(chatId);
                  chatRoomMap.remove(chatId);
             }
         }
         eventHandler.notifyChatLeft(TYPE, chatId, chatRoomname);
     }

     /**
      * Processes incoming chat update buddy message
      *
      * @param       message ChatUpdateBuddyMsg chat update buddy message
      */
     private void processChatUpdateBuddy(ChatUpdateBuddyMsg message) {
         String chatId = message.getChatId();
         String chatRoomname = getChatRoomname(chatId);
         String[] users = message.getUsers();
         BuddyInfo[] buddies = new BuddyInfo[users.length];
         BuddyInfo buddy = null;

         for (int i = 0; i < users.length; i++) {
         buddy = new BuddyInfo();
         buddy.setUsername(TYPE, users[i]);
         buddy.setDisplayname(TYPE, users[i]);
         buddies[i] = buddy;   
         }

         eventHandler.notifyChatUpdateBuddy(
             TYPE,
             chatId,
             chatRoomname,
             buddies,
             message.getInside()
         );
     }

     /**
      * Processes incoming config message
      *
      * @param       message TocConfigMsg config message
      */
     private void processConfig(TocConfigMsg message) {
         ArrayList groupUsers = null;
         ArrayList buddyList = new ArrayList();
         BuddyInfo buddy = null;
         boolean pepperSupportExists = false;

         Map configBuddies = message.getBuddies();
         Set configBuddyKeys = configBuddies.keySet();
         Iterator configBuddiesIt = configBuddyKeys.iterator();
         Iterator groupsIt = null;

         String buddyname = null;
         String displayname = null;
         String group = null;
         int groupIndex = -1;

         synchronized(groupsUsersMap) {
             String [] tmpGroups = message.getGroups();

             if (tmpGroups != null && tmpGroups.length != 0) {
                 for (int i = 0; i < tmpGroups.length; i++) {
                     group = tmpGroups[i];
                     if (log.isDebugEnabled()) {
                         log.debug(
                             "Incoming CONFIG group - " + group
                         );
                     }
                     if (!groupsUsersMap.containsKey(group)) {
                         if (log.isDebugEnabled()) {
                             log.debug(
                                 "adding group - " + group
                             );
                         }
                         groupUsers = new ArrayList();
                         groupsUsersMap.put(group, groupUsers);
                     }
                 }
             }
             else {
                 // should never happen...
                 log.error(
                     "No groups recived in CONIFG message, ignoring - "
                         + message
                 );
             }

             ArrayList addBuddyList = new ArrayList();
             String configName = null;
             while (configBuddiesIt.hasNext()) {
                 configName = (String)configBuddiesIt.next();        
                 buddyname = TocUtils.normalize(configName);
                 if (log.isDebugEnabled()) {
                     log.debug("CONFIG: buddyName is " + configName);
                 }
                 if (!buddyname.equals(username)) { 
                     addBuddyList.add(buddyname);
                     if (!buddyExists(buddyname)) {
                         group = (String)configBuddies.get(configName);
                         if (log.isDebugEnabled()) {
                             log.debug(
                                 "buddy doesn't exist - " + buddyname
                                     + " group - " + group
                             );
                         }
                         try {
                             addBuddy(buddyname, group, false);
                         }
                         catch (IOException e) {
                             // should never be thrown
                             log.error(
                                 "IOException should never be thrown here..."       
                             );
                         }
                         buddy = new BuddyInfo();
                         buddy.setUsername(TYPE, buddyname);
                         buddy.setDisplayname(TYPE, configName);
                         buddy.setGroup(TYPE, group);
                         buddyList.add(buddy);
                     }
                     else {
                         log.debug("buddy exists, skipping");
                     }
                 }
             }

             if (buddyList.size() > 0) {
                 eventHandler.notifyAddBuddy(TYPE, buddyList); 
             }

             int outSize = addBuddyList.size();
             if (outSize > 0) {
                 String[] outList = (String[])addBuddyList.toArray(
                     new String[outSize]
                 );
             }
         }
     }

     /**
      * Processes incoming TOC error messages
      *
      * @param       msg TocErrorMsg error message
      */
     private void processError(TocErrorMsg msg) {
         String err = msg.getError();

         if (err.equals(TocErrorMsg.BAD_USER_INFO_ERR)) {
             eventHandler.notifySignonFailed(TYPE, msg.getMessage());
         }
         else if (err.equals(TocErrorMsg.UNAVAIL_CHAT_ERR)) {
             String chatRoomname = msg.getArgVal();
             synchronized(pendingInviteMap) {
                 if (pendingInviteMap.containsKey(chatRoomname)) {
                     pendingInviteMap.remove(chatRoomname);
                 }
             }
             eventHandler.notifyChatFailed(TYPE, chatRoomname);
         }
         else {
             eventHandler.notifyError(TYPE, msg.getMessage());
         }
     }


     /**
      * Processes incoming IM message
      *
      * @param       message TocImInMsg incoming message
      */
     private void processImIn(TocImInMsg message) {
         String buddyname = message.getUsername();
         eventHandler.processIncoming(
             TYPE,
             null,
             buddyname,
             TocUtils.normalize(buddyname),
             message.getMessage(),
             message.getAutoReply()
         );
      }

     /**
      * Processes display name message
      *
      * @param       message TocNickMsg nickname message
      */
     private void processNick(TocNickMsg message) {
         String nick = message.getNickname();
         if (nickname == null || !nickname.equals(nick)) {
             nickname = nick;
             eventHandler.notifyDisplayname(TYPE, nick);
         }
     }

     /**
      * Processes incoming update buddy message
      *
      * @param       message TocUpdateBuddyMsg update buddy message
      */
     private void processUpdateBuddy(TocUpdateBuddyMsg message) {
         String displayname = message.getUsername();
         String username = TocUtils.normalize(displayname);
         boolean online = message.isOnline();
         boolean avail = message.isAvailable();
         int evilness = message.getEvil();
         int signonTime = message.getSignonTime();

         if (username.equals(this.username)) {
             return;
         }

         BuddyInfo buddy =
             ChatManager.getInstance().findBuddy(TYPE, username);

         if (buddy != null) {
             buddy.setDisplayname(TYPE, displayname);
             if (!online) {
                 if (buddy.isOnline(TYPE)) {
                     buddy.setAvailable(TYPE, false);
                     buddy.setOnline(TYPE, false);
                     eventHandler.notifyBuddyOnline(TYPE, buddy, false);
                 }
             }
             else {
                 if (online) {
                     if (!buddy.isOnline(TYPE)) {           
                         if (avail) {
                             buddy.setAvailable(TYPE, true);
                         }
                         else {
                             buddy.setAvailable(TYPE, false);
                         }
                         buddy.setOnline(TYPE, true);
                         eventHandler.notifyBuddyOnline(TYPE, buddy, true);
                     }
                     else {
                         if (avail) {
                             buddy.setAvailable(TYPE, true);
                             eventHandler.notifyBuddyAvail(
                                 TYPE, buddy, true
                             );
                         }
                         else {
                             buddy.setAvailable(TYPE, false);
                             eventHandler.notifyBuddyAvail(
                                 TYPE, buddy, false
                             );

                         }
                     }
                 }
             }
         }
         else {
             log.error(
                 "UPDATE_BUDDY received for unknown buddy - "
                     + username
             );
         }

     }

     /**
      * Helper method sends add buddy message for specified user.
      *
      * @param       username String AOL username to add
      * @param       group String name of group
      */
     private void sendAddBuddy(String username, String group)
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocAddBuddyMsg(username, group));
     }

     /**
      * Send'r heartbeat to deter timeouts
      */
     private void sendKeepAlive()
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocKeepAliveMsg());
     }

     /**
      * Send signon complete message
      */
     private void sendInitDone()
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocInitDoneMsg());
     }
 
     /**
      * Send remove buddy message
      *
      * @param       username String AOL username to remove
      * @param       group String AOL group name
      */
     private void sendRemoveBuddy(String username, String group)
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocRemoveBuddyMsg(username, group));
     }

     /**
      * Send message over TOC socket
      *
      * @param       message TocMessage to send
      */
     private void sendTocMessage(TocMessage message)
         throws IOException {
         log.trace("called.");

         synchronized (sendLock) {
             message.getHeader().setSeqNum(seqnum);
             // FLAP sequence numbers are 16 bits and wrap
             seqnum = (seqnum + 1) & 0xFFFF;
             out.write(message.getBytes());
         }
     }

     /**
      * Send set caps
      */
     private void sendSetCaps()
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocSetCapsMsg());
     }

     /**
      * Send set info
      */
     private void sendSetInfo()
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocSetInfoMsg());
     }

     /**
      * Send set config - not really used
      */
     private void sendSetConfig()
         throws IOException {
         log.trace("called.");
         sendTocMessage(
             new TocSetConfigMsg(
                 groupsUsersMap,
                 new ArrayList(),
                 new ArrayList(),
                 1
             )
         );
     }

     /**
      * Helper method sends Toc message SIGNON frame
      */
     private void sendSignonFrame()
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocSignonFrameMsg(username));
     }

     /**
      * Helper method sends AOL SIGNON Message
      */
     private void sendLogin()
         throws IOException {
         log.trace("called.");
         sendTocMessage(new Toc2LoginMsg(username, password));
     }

     /**
      * Helper method sends TOC re-SIGNON Message
      */
     private void sendSignon()
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocSignonMsg(username, password));
     }

     /**
      * Helper method sets permit all list
      */
     @SuppressWarnings("unused")
	private void setPermitAll()
         throws IOException {
         log.trace("called.");
         sendTocMessage(new TocAddPermitMsg(null));
         sendTocMessage(new TocAddDenyMsg(null));
     }

     /**
      * Starts threads that deal with socket
      */
     private void startSocketThread() {
         log.trace("called.");
         TocSocketHandler tocListener = new TocSocketHandler();
         tocSocketThread = new Thread(tocListener, "TOCSocketThread");
         tocSocketThread.start();
     }

     /**
      * Starts a sign on timer
      */
     private void startSignOnTimer(final long timeout) {
         Thread t = new Thread(
             new Runnable(){
                 public void run() {
                     try  {
                         Thread.sleep(timeout);
                     }
                     catch (InterruptedException e) {
                         // ignore
                     }
                     synchronized (TocService.this) {
                          if (state != ONLINE_STATE && state != OFFLINE_STATE
                                  && state != PAUSE_WAIT_STATE) {
                              log.error("TOC signon timed out");
                             eventHandler.notifyConnectFailed(TYPE);
                             shutdown();
                          }
                     }
                 }
             }
         );
         t.start();
     }


     /**
      * Inner class handles incoming socket TOC connections
      */
     class TocSocketHandler implements Runnable {
         private byte[] header;

         TocSocketHandler() {
             header = new byte[FlapHeader.LEN];
             runFlag = true;
         }

         public void run() {
             int dataLen = 0;
             int readLen = 0;
             int totalLen = 0;

             while (runFlag) {
                 try {
                     int first = in.read();
                     if (first == -1) {
                         // peer closed the connection
                         throw new IOException("End of stream");
                     }
                     if ((header[0] = (byte)first) != '*') {
                         continue;
                     }
                     header[1] =(byte)in.read();
                     header[2] =(byte)in.read();
                     header[3] =(byte)in.read();
                     header[4] =(byte)in.read();
                     header[5] =(byte)in.read();

                     FlapHeader flapHdr;
                     try {
                         flapHdr = new FlapHeader(header);
                     }
                     catch (BadFlapHeaderException e) {
                         // ignore bad header, read until we get one
                         log.error(
                             "Exception thrown - " + e
                         );
                         continue;
                     }

                     dataLen = flapHdr.getLength();

                     TocMessage msg;
                     if (dataLen > 0) {
                         readLen = 0;
                         totalLen = 0;
                         byte[] data = new byte[dataLen];
                         while (totalLen != dataLen && runFlag) {
                             readLen = in.read(
                                 data,
                                 totalLen,
                                 dataLen - totalLen
                             );
                             if (readLen == -1) {
                                 throw new IOException("End of stream");
                             }
                             totalLen += readLen;
                         }

                         try {
                             msg = TocMessageFactory.parse(
                                 flapHdr, new String(data)
                             );
                         }
                         catch (BadTocMessageException e) {
                             log.error(
                                 "Couldn't parse TOC message", e
                             );
                             continue;
                         }

                         if (msg != null) {
                             handleIncoming(msg);
                         }
                         continue;
                     }
                     else if (flapHdr.getFrameType() == FlapHeader.SIGNOFF_FRAME) {
                         try {
                             msg = TocMessageFactory.parse(flapHdr, null);
                         }
                         catch (BadTocMessageException e) {
                             log.error(
                                 "Couldn't parse TOC message", e
                             );
                             continue;
                         }
                         handleIncoming(msg);
                         continue;
                     }
                     else if (flapHdr.getFrameType() == FlapHeader.KEEPALIVE_FRAME) {
                         continue;
                     }
                     else {
                         // ignore message with no data
                         log.error(
                             NON_KEEPALIVE_RCVD_MSG + flapHdr
                         );
                     }
                 }
                 catch (IOException e) {
                     if (log.isDebugEnabled()) {
                         log.debug(
                             "SocketHandler - Socket closed..." + e
                         );
                     }
                     runFlag = false;
                     synchronized (TocService.this) {
                         // close everything down
                         if (state != OFFLINE_STATE
                                 && tocSocketThread == Thread.currentThread()) {
                             state = OFFLINE_STATE;
                             eventHandler.notifyConnectionLost(
                                 TYPE,
                                 CONNECTION_LOST_MSG
                             );
                             shutdown();
                         }
                     }
                     break;
                 }
             }
         }
     }

    /**
     * Pending chat room invite: buddies to invite and invite message
     */
    private class ChatRoomInvite {

        private String [] users = null;
        private String message = null;

        ChatRoomInvite(String [] users, String message) {
            this.users = users;
            this.message = message;
        }

        String [] getUsers() {
            return (users);
        }

        String getMessage() {
            return (message);
        }
    }
}
