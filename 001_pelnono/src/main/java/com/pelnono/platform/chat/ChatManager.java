/*
 * Routes chat operations from the application to per-service providers (tocProvider,
 * localProvider, sipProvider), and routes provider callbacks back to registered buddy, chat,
 * chat-room and control listeners. Most outgoing calls first check that the service is running,
 * wrap the text in an HTML envelope, and start a new thread for the network call so the caller
 * does not block. Incoming text is searched for an HTML comment that carries a control prefix.
 * Such a comment is passed to the ControlListener registered for that prefix before ordinary chat
 * listeners see the message. The shared state is the buddy map (keyed by buddy id, holding
 * clones), the per-service away messages and the listener lists, each guarded by synchronizing on
 * the collection itself. Connection loss, sign-off and shutdown remove that service's buddies from
 * the map.
 */
package com.pelnono.platform.chat;

import com.pelnono.platform.chat.local.LocalService;
import com.pelnono.platform.chat.toc.TocService;
import com.pelnono.platform.chat.toc.TocUtils;
import com.pelnono.platform.program.CommonStrings;
import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.platform.voip.VoipManager;
import com.pelnono.platform.voip.VoipProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ChatManager implements ChatService, ChatEventHandler
{
    public static final String LOG_NAME = "com.pelnono.platform.chat";

    /**
     * Prefixes for the log lines written when background room, invite and away calls fail; the
     * exception text is appended to them.
     */
    private static final String AIM_ACCEPT_ERR_MSG =
        "Couldn't send AIM acceptChat message - ";

    private static final String AIM_LEAVE_ERR_MSG =
        "Couldn't send AIM leaveChat message - ";

    private static final String AIM_INVITE_ERR_MSG =
        "Couldn't send AIM chatInvite message - ";

    private static final String AIM_ROOM_JOIN_ERR_MSG =
        "Couldn't send AIM room join message - ";

    private static final String AIM_SEND_CHAT_ERR_MSG =
        "Couldn't send AIM chat room message - ";

    private static final String AIM_SET_AWAY_ERR_MSG =
        "Couldn't set AIM away message - ";


    private static final int CONTROL_MESSAGE_TOKENS = 2;

    /**
     * Ends the control block; incoming parsing takes the first occurrence of this string in the
     * whole message as the end of the control text.
     */
    private static final String HTML_COMMENT_END = "-->";

    private static final String HTML_COMMENT_START = "<!--";

    private static final String HTML_END = "</body></html>";

    /**
     * Every outgoing body built in this class is sent as HTML_START, then an optional control
     * comment, then the text, then HTML_END; for example "hi" becomes
     * "<html><body>hi</body></html>".
     */
    private static final String HTML_START = "<html><body>";

    private static final String INVALID_CONTROL_MSG =
        "ChatService.processIncoming() - invalid control message found - ";

    /**
     * Keys into CommonStrings for the localized error text passed to chat listeners through
     * notifyError.
     */
    private static final String INIT_ERR_KEY =
        "Chat.InitFailure";

    private static final String ADD_BUDDY_FAILED_KEY =
        "Chat.TOC.AddBuddyFailure";

    /**
     * Sequences refused inside a non-phone control message: either one could close the surrounding
     * HTML comment early, so that control text would leak into the visible body.
     */
    private static final String INVALID_CONTROL_STR1 =
        "--";

    private static final String INVALID_CONTROL_STR2 =
        ">";

    private static final String INVALID_PREFIX_MSG =
        "Invalid prefix, cannot contain spaces or punctation.";

    /**
     * The control text between the marker and "-->" must be longer than this, so at least four
     * characters, or getControlMessage returns null; "a:b" is dropped while "ab:c" is kept.
     */
    private static final int MIN_CTL_LEN = 3;

    private static final String NO_BUDDY_GROUP_MSG =
        "BuddyInfo must include TOC group";

    private static final String NO_CHAT_LISTENER_MSG =
        "No chat listener configured.";

    private static final String NO_CONTROL_LISTENER_MSG =
        "ChatService.processIncoming() - no control listener registered for - ";

    private static final String PEPPER_VERSION =
        " Pepper:1.0 ";

    /**
     * The marker that processIncoming searches for: "<!--" followed by PEPPER_VERSION, 16
     * characters in all, with the control text starting right after it.
     */
    private static final String PEPPER_VERSION_PREFIX =
        HTML_COMMENT_START+PEPPER_VERSION;

    private static final String PEPPER_VERSION_COMMENT =
        PEPPER_VERSION_PREFIX + HTML_COMMENT_END;

    private static final String SEND_AWAY_FAILED_MSG =
        "ChatService: couldn't send away message on session - ";

    private static final String UNKNOWN_BUDDY_MSG =
        "Message from unknown buddy, ignoring message from - ";

    private static final String UNSUPPORTED_LOCAL_FUNC =
        "ChatService: not supported by local chat.";

    private static Log log = LogFactory.getLog(LOG_NAME);

    /**
     * The singleton, created lazily by getInstance.
     */
    private static ChatManager chatManager = null;

    /**
     * Dispatches BuddyEvents to BuddyListeners through fireBuddyEvent, which passes a method name
     * for each kind of event.
     */
    private LightweightEventSupport buddyListeners;

    /**
     * Every read or change of this list synchronizes on the list itself, so listener callbacks run
     * while that lock is held.
     */
    private ArrayList chatListeners;

    /**
     * Maps a letters-only prefix to its ControlListener; registerControlListener fills it and
     * processIncoming reads it.
     */
    private Map controlListeners;

    /**
     * Guarded the same way as chatListeners; it receives the room events.
     */
    private ArrayList roomListeners;

    private ChatProvider localProvider;

    /**
     * Stays null unless the VoIP provider also implements ChatProvider, so getProvider(SIP) can
     * return null.
     */
    private ChatProvider sipProvider;

    /**
     * Maps a buddy id to the stored BuddyInfo. Entries are clones of the callers' objects, and the
     * getters hand out clones again, except findBuddy, which returns the stored instance.
     */
    private Map buddiesMap;

    /**
     * One slot per entry of ChatServiceType.ALL_SERVICES, indexed by type.getIndex(); null means
     * not away for that service.
     */
    private String[] awayMessages = null;

    private ChatProvider tocProvider;

    /**
     * Set in the constructor only when tocProvider reports chat-room support; otherwise it stays
     * null.
     */
    private ChatRoomProvider tocRoomProvider;

    private CommonStrings commonStrings = null;

    /**
     * Private so that instances come only from getInstance; the provider singletons are looked up
     * once here and kept in fields.
     */
    private ChatManager() {
        tocProvider = TocService.getInstance();

        if (tocProvider.isChatRoomSupported()) {
            tocRoomProvider = tocProvider.getChatRoomProvider();
        }

        localProvider = LocalService.getInstance();

        VoipProvider voipProvider = VoipManager.getInstance().getProvider();

        if (voipProvider instanceof ChatProvider) {
            this.sipProvider = (ChatProvider) voipProvider;
        }

        // The synchronized wrapper covers single calls; the class still locks on the map for
        // check-then-act steps and for every iteration.
        this.buddiesMap = Collections.synchronizedMap(new HashMap());
        this.buddyListeners = new LightweightEventSupport(this);
        chatListeners = new ArrayList();
        this.roomListeners = new ArrayList();
        controlListeners = new HashMap();
        this.awayMessages = new String[ChatServiceType.ALL_SERVICES.length];
        this.commonStrings = CommonStrings.getInstance();
    }

    /**
     * Registers one buddy on every service that supports adding and for which the buddy has a
     * non-empty username. The buddy is cloned and stored once under buddy.getId(); then, for each
     * service, a separate thread asks that provider to add it. If checkServiceRunning throws for a
     * later service, the map entry and the threads already started stay in place. A duplicate id
     * is detected only at the first service processed, before any provider call.
     */
    public void addBuddy(BuddyInfo buddy)
        throws BuddyExistsException, ServiceOfflineException
    {
        BuddyInfo buddyClone = (BuddyInfo)buddy.clone();
        ChatServiceType[] types = ChatServiceType.ALL_SERVICES;
        String username = null;

        boolean addedToMap = false;
        String group = null;

        for (int i = 0; i < types.length; i++) {
            if (!types[i].supportsAddBuddy()) {
                // skip services that don't support this

                continue;
            }

            username = buddy.getUsername(types[i]);

            if (username == null || username.length() <= 0) {
                // empty username = no buddy for this service

                continue;
            }

            // Throws ServiceOfflineException before this service touches the map or starts a
            // thread.
            checkServiceRunning(types[i]);

            String theNormName = username;

            // Only the AOL name is normalized in this method. When TocUtils.normalize returns a
            // different string, the clone stores it as both username and display name and the
            // provider receives it; the caller's BuddyInfo is left unchanged.
            if (types[i] == ChatServiceType.AOL) {
                // normalize the username

                theNormName = TocUtils.normalize(username);

                if (! theNormName.equals(username)) {
                    // store the normalised name as both username and
                    // display name

                    buddyClone.setUsername(types[i], theNormName);
                    buddyClone.setDisplayname(types[i], theNormName);
                }
            }

            final String normalizedName = theNormName;

            // The duplicate check and the put happen under one lock, so two concurrent callers
            // cannot both insert the same id.
            if (addedToMap == false) {
                // only the clone is stored in the map

                synchronized (buddiesMap) {
                    if (buddiesMap.containsKey(buddy.getId())) {
                        throw new BuddyExistsException(buddy.getId());
                    }

                    buddiesMap.put(buddy.getId(), buddyClone);
                }

                addedToMap = true;
            }

            // The group is read from the caller's object, not the clone; the final copies let the
            // anonymous thread capture this iteration's values.
            group = buddy.getGroup(types[i]);
            final ChatServiceType theType = types[i];
            final String group2 = group;

            // The provider is looked up inside the thread and skipped when null. An IOException is
            // logged and reported to chat listeners with the localized ADD_BUDDY_FAILED_KEY text
            // naming the buddy.
            Thread t = new Thread() {
                public void run() {
                    try {
                        ChatProvider provider = getProvider(theType);

                        if (provider != null) {
                            provider.addBuddy(normalizedName, group2);
                        }
                    }
                    catch (IOException ioe) {
                        log.error("addBuddy error for " +
                                  theType + " buddy - " +
                                  normalizedName + " - " + ioe);

                        String errMsg =
                            commonStrings.getMessage(ADD_BUDDY_FAILED_KEY,
                                                     normalizedName);

                        notifyError(theType, errMsg);
                    }
                }
            };

            t.start();
        }
    }

    /**
     * Bulk variant for a single service. Each buddy with a non-empty username for type is cloned
     * and stored, replacing any entry with the same id without raising BuddyExistsException. One
     * background thread then adds them to the provider in list order; an exception stops the
     * remaining adds and reports the name that failed.
     */
    public void addBuddy(ChatServiceType type, BuddyInfo[] buddies)
        throws ServiceOfflineException
    {
        BuddyInfo buddyClone = null;

        String username = null;
        boolean addedToMap = false;

        // Checked once up front, so an offline service leaves the map untouched.
        checkServiceRunning(type);

        final ArrayList buddiesToAdd = new ArrayList();

        for (int i = 0; i < buddies.length; i++) {
            buddyClone = (BuddyInfo)buddies[i].clone();
            username = buddies[i].getUsername(type);

            if (username == null || username.length() <= 0) {
                // empty username = no buddy for this service

                continue;
            }

            // Unlike the single-buddy addBuddy, the display name keeps the caller's original
            // spelling while the username becomes the normalized form.
            if (type != ChatServiceType.SIP) {
                // normalize name (SIP names are left as they are)

                String normalizedName = TocUtils.normalize(username);

                if (! normalizedName.equals(username)) {
                    // set normalised name, keeping the original name
                    // as display name

                    buddyClone.setUsername(type, normalizedName);
                    buddyClone.setDisplayname(type, username);
                }
            }

            synchronized (buddiesMap) {
                buddiesMap.put(buddies[i].getId(), buddyClone);
            }

            buddiesToAdd.add(buddyClone);
        }

        ArrayList buddyList = buddiesToAdd;

        final ArrayList buddyList2 = buddyList;

        // A single thread handles the whole list, unlike the one thread per service in the
        // single-buddy addBuddy; the list is not modified after the thread starts.
        Thread t = new Thread() {
            public void run() {
                BuddyInfo buddyInfo = null;
                String username = null;

                try {
                    int theSize = buddyList2.size();
                    ChatProvider provider = getProvider(type);

                    for (int j = 0; j < theSize; j++) {
                        buddyInfo = (BuddyInfo)buddyList2.get(j);
                        username = buddyInfo.getUsername(type);

                        String groupString = buddyInfo.getGroup(type);

                        provider.addBuddy(username, groupString);
                    }
                }
                catch (Exception e) {
                    log.error("addBuddy error for " +
                              type + " buddy - " + username, e);

                    String errMsg =
                        commonStrings.getMessage(ADD_BUDDY_FAILED_KEY,
                                                 username);

                    notifyError(type, errMsg);
                }
            }
        };

        t.start();
    }

    public void addBuddyListener(BuddyListener listener) {
        buddyListeners.addEventListener(listener);
    }

    /**
     * Equal listeners (by equals) are ignored, so a listener that is added twice still receives
     * each event once.
     */
    public void addChatListener(ChatListener listener) {
        synchronized (chatListeners) {
            if (!chatListeners.contains(listener)) {
                chatListeners.add(listener);
            }
        }
    }

    public void addChatRoomListener(ChatRoomListener listener) {
        synchronized (roomListeners) {
            if (!roomListeners.contains(listener)) {
                roomListeners.add(listener);
            }
        }
    }

    /**
     * Joins a named room on the AOL service and invites the given buddies by their AOL usernames.
     * The running check comes before the type check, so an offline non-AOL service raises
     * ServiceOfflineException rather than IllegalArgumentException. A null buddies array invites
     * nobody. The join runs on a background thread, and an IOException is only logged.
     */
    public void chatRoomJoin(ChatServiceType type,
                             String chatRoomname,
                             int chatExchange,
                             BuddyInfo[] buddies,
                             String message)
        throws ServiceOfflineException
    {
        checkServiceRunning(type);

        if (type != ChatServiceType.AOL) {
            throw new IllegalArgumentException("Chat rooms only supported by AOL.");
        }

        if (chatRoomname == null || chatRoomname.length() == 0) {
            throw new IllegalArgumentException("ChatRoomname must be supplied.");
        }

        int numBuddies = 0;

        if (buddies != null) {
            numBuddies = buddies.length;
        }

        final String[] usernames = new String[numBuddies];

        for (int i = 0; i < numBuddies; i++) {
            usernames[i] = buddies[i].getUsername(ChatServiceType.AOL);
        }

        Thread thread = new Thread() {
            public void run() {
                try {
                    tocRoomProvider.chatRoomJoin(chatRoomname,
                                                 chatExchange,
                                                 usernames,
                                                 message);
                }
                catch (IOException e) {
                    log.error(AIM_ROOM_JOIN_ERR_MSG + e);
                }
            }
        };

        thread.start();
    }

    /**
     * Returns a stored buddy whose username for type equals username exactly (case-sensitive), or
     * null. The values are copied to an array under the lock and scanned outside it. The result is
     * the map's own instance, so changes to it, such as setAwaySent in processIncoming, alter the
     * stored state.
     */
    public BuddyInfo findBuddy(ChatServiceType type,
                               String username)
    {
        BuddyInfo[] buddyArr = null;
        BuddyInfo result = null;

        if (this.buddiesMap == null) {
            return result;
        }

        synchronized (this.buddiesMap) {
            if (this.buddiesMap.size() > 0) {
                buddyArr = new BuddyInfo[this.buddiesMap.size()];
                buddyArr = (BuddyInfo[])this.buddiesMap.values().toArray(buddyArr);
            }
        }

        if (buddyArr == null) {
            return result;
        }

        String buddyName = null;

        for (int i = 0; i < buddyArr.length; i++) {
           buddyName = buddyArr[i].getUsername(type);

           if (buddyName != null && buddyName.length() > 0 &&
               buddyName.equals(username)) {
               result = buddyArr[i];
               break;
           }
        }

        return result;
    }

    /**
     * Null when no away message is set; setAway(type, null) and notifySignedOff clear it.
     */
    public String getAway(ChatServiceType type) {
        synchronized (awayMessages) {
            return awayMessages[type.getIndex()];
        }
    }

    /**
     * Returns a clone, so callers cannot change the stored entry; an unknown id gives null.
     */
    public BuddyInfo getBuddy(String buddyId) {
        BuddyInfo buddy = null;

        if (this.buddiesMap == null) {
            return null;
        }

        synchronized (this.buddiesMap) {
            if (this.buddiesMap.containsKey(buddyId) == false) {
                return null;
            }

            buddy = (BuddyInfo)this.buddiesMap.get(buddyId);
            buddy = (BuddyInfo)buddy.clone();
        }

        return buddy;
    }

    /**
     * Matches either the display name or the username for type, ignoring case, so "bob" matches a
     * stored "Bob". With several matches, the one returned depends on HashMap iteration order. The
     * result is a clone.
     */
    public BuddyInfo getBuddyFromName(ChatServiceType type, String name) {
        BuddyInfo buddy = null;
        String displayName = null;
        String userName = null;

        if (this.buddiesMap == null) {
            return null;
        }

        synchronized (this.buddiesMap) {
            Iterator iter = this.buddiesMap.keySet().iterator();

            while (iter.hasNext()) {
                buddy = (BuddyInfo)this.buddiesMap.get(iter.next());
                displayName = buddy.getDisplayname(type);
                userName = buddy.getUsername(type);

                if ((displayName != null && displayName.equalsIgnoreCase(name)) ||
                    (userName != null && userName.equalsIgnoreCase(name))) {
                    return (BuddyInfo)buddy.clone();
                }
            }
        }

        // if execution gets this far, we found no buddy

        return null;
    }

    /**
     * Takes a snapshot of the values under the lock and filters outside it; with onlineFlag true,
     * only buddies whose isOnline() is true are kept. Every element is a clone, and an empty map
     * gives a zero-length array rather than null.
     */
    public BuddyInfo[] getBuddies(boolean onlineFlag) {
        BuddyInfo[] buddyArr;

        if (this.buddiesMap == null) {
            return new BuddyInfo[0];
        }

        synchronized (this.buddiesMap) {
            if (this.buddiesMap.size() == 0) {
                return new BuddyInfo[0];
            }

            buddyArr = new BuddyInfo[this.buddiesMap.size()];
            buddyArr = (BuddyInfo[])this.buddiesMap.values().toArray(buddyArr);
        }

        ArrayList result = new ArrayList();

        for (int i = 0; i < buddyArr.length; i++) {
            if (onlineFlag) {
                if (buddyArr[i].isOnline()) {
                    result.add(buddyArr[i].clone());
                }
            }
            else {
                result.add(buddyArr[i].clone());
            }
        }

        buddyArr = new BuddyInfo[result.size()];

        return (BuddyInfo[]) result.toArray(buddyArr);
    }

    /**
     * Null when getProvider has no provider for type.
     */
    public String getDisplayname(ChatServiceType type) {
        ChatProvider provider = this.getProvider(type);

        if (provider == null) {
            return null;
        }

        if (type == ChatServiceType.LOCAL) {
            // local chat doesn't support displayname

            return provider.getUsername();
        }

        return provider.getDisplayname();
    }

    /**
     * Returns the same singleton as getInstance, typed as ChatEventHandler; getService does the
     * same for ChatService.
     */
    public static ChatEventHandler getEventHandler() {
        return getInstance();
    }

    /**
     * The first call creates the manager, and that constructor in turn looks up the provider
     * singletons.
     */
    public static ChatManager getInstance() {
        if (chatManager == null) {
            chatManager = new ChatManager();
        }

        return chatManager;
    }

    public static ChatService getService() {
        return getInstance();
    }

    /**
     * Shorthand for the full form with no control message and notifyOutgoing set to true.
     */
    public ChatSession getSession(ChatServiceType type,
                                  BuddyInfo buddy,
                                  String message,
                                  boolean auto)
        throws IOException, ServiceOfflineException
    {
        return getSession(type, buddy, null, message, auto, true);
    }

    /**
     * Builds a session for the buddy's username on type and, if there is anything to send, sends
     * it at once through sendMessage. For phone-capable types, a non-null controlMessage is parsed
     * as an int for PhoneCallSession, and a non-numeric value throws NumberFormatException. With
     * nothing to send and notifyOutgoing set, chat listeners receive an outMessage event with no
     * text.
     */
    public ChatSession getSession(ChatServiceType type,
                                  BuddyInfo buddy,
                                  String controlMessage,
                                  String message,
                                  boolean auto,
                                  boolean notifyOutgoing)
        throws IOException, ServiceOfflineException
    {
        checkServiceRunning(type);
        ChatSession session = null;

        String username = buddy.getUsername(type);
        String displayname = buddy.getDisplayname(type);

        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("No username specified");
        }

        // The display name falls back to the username.
        if (displayname == null || displayname.length() == 0) {
            displayname = username;
        }

        // For example, the control message "x:1-->y" would close the comment early and turn "y"
        // into visible text.
        if (type.supportsPhone() == false &&
            controlMessage != null &&
            (controlMessage.indexOf(INVALID_CONTROL_STR1) != -1 ||
             controlMessage.indexOf(INVALID_CONTROL_STR2) != -1)) {
            // control messages cant contain characters required when creating
            // comments in html

            throw new IllegalArgumentException(controlMessage);
        }

        if (type.supportsPhone() && controlMessage != null) {
            session = new PhoneCallSession(type, username, displayname,
                                           Integer.parseInt(controlMessage));
        }
        else {
            session = new BuddySession(type, username, displayname);
        }

        // For a phone type, the PhoneCallSession constructor consumes controlMessage, so only
        // message decides whether anything is sent.
        if ((type.supportsPhone() == false &&
             controlMessage != null && controlMessage.length() > 0) ||
            (message != null && message.length() > 0)) {
            sendMessage(session, controlMessage, message, auto, notifyOutgoing);
        }
        else if (notifyOutgoing) {
            // notify listeners that an empty session was started

            ChatEvent event = new ChatEvent(this, type, session, null, null, auto);
            synchronized (chatListeners) {
                Iterator iterator = this.chatListeners.iterator();
                while (iterator.hasNext()) {
                    ((ChatListener)iterator.next()).outMessage(event);
                }
            }
        }

        return session;
    }

    public String getUsername(ChatServiceType type) {
        ChatProvider provider = this.getProvider(type);

        if (provider != null) {
            return provider.getUsername();
        }

        return null;
    }

    /**
     * Starts the listed services in order on one background thread; services, usernames, passwords
     * and ports are parallel arrays read at the same index. LOCAL receives only the username. The
     * first IOException ends the loop, so later services are not started, and chat listeners get
     * an errorReceived event with the INIT_ERR_KEY text.
     */
    public void init(final ChatServiceType[] services,
                     final String[] usernames,
                     final String[] passwords,
                     final String[] ports)
    {
        Thread thread = new Thread() {
            public void run() {
                int i = 0;

                try {
                    for (i = 0; i < services.length; i++) {
                        ChatProvider provider =
                            ChatManager.this.getProvider(services[i]);

                        if (services[i] == ChatServiceType.LOCAL) {
                            provider.init(usernames[i], null, null);
                        }
                        else if (provider != null) {
                            provider.init(usernames[i], passwords[i], ports[i]);
                        }
                    }
                }
                catch (IOException ioe) {
                    log.error("Initialization error for " +
                              services[i] + " - " + ioe);

                    notifyError(services[i], commonStrings.getString(INIT_ERR_KEY));
                }
            }
        };

        thread.start();
    }

    /**
     * Throws NoSuchBuddyException for an id that is not stored; this form asks the buddy for its
     * overall online flag, and the two-argument form asks about one service.
     */
    public boolean isOnline(String buddyId)
        throws NoSuchBuddyException
    {
        BuddyInfo buddy = null;

        if (this.buddiesMap == null) {
            return false;
        }

        synchronized (this.buddiesMap) {
            buddy = (BuddyInfo)this.buddiesMap.get(buddyId);
        }

        if (buddy == null) {
            throw new NoSuchBuddyException(buddyId);
        }

        return buddy.isOnline();
    }

    public boolean isOnline(ChatServiceType type,
                            String buddyId)
        throws NoSuchBuddyException
    {
        BuddyInfo buddy = null;

        if (this.buddiesMap == null) {
            return false;
        }

        synchronized (this.buddiesMap) {
            buddy = (BuddyInfo)this.buddiesMap.get(buddyId);
        }

        if (buddy == null) {
            throw new NoSuchBuddyException(buddyId);
        }

        return buddy.isOnline(type);
    }

    /**
     * False when getProvider returns null for type, which covers SIP without a chat-capable VoIP
     * provider and any type that getProvider does not map.
     */
    public boolean isRunning(ChatServiceType type) {
        log.debug("in isRunning for type=" + type);

        ChatProvider provider = this.getProvider(type);
        log.debug("in isRunning provider=" + provider);

        if (provider != null && provider.isRunning()) {
            return provider.isRunning();
        }

        return false;
    }

    /**
     * Provider callback for buddies the server reports. Each BuddyInfo in the list has its id set
     * to makeBuddyId(type, username), which changes the caller's objects, and a clone is stored,
     * replacing any entry with that id. Buddy listeners then receive the original list in an
     * addBuddy event.
     */
    public void notifyAddBuddy(ChatServiceType type,
                               ArrayList buddyList)
    {
        BuddyInfo buddy = null;
        String buddyId = null;
        String username = null;

        synchronized (this.buddiesMap) {
            for (int i = 0; i < buddyList.size(); i++) {
               buddy = (BuddyInfo)buddyList.get(i);

               username = buddy.getUsername(type);
               buddyId = BuddyInfo.makeBuddyId(type, username);
               buddy.setId(buddyId);
               this.buddiesMap.put(buddyId, buddy.clone());
            }
        }

        BuddyEvent event = new BuddyEvent(this, type, null, null, buddyList);
        fireBuddyEvent(event, "addBuddy");
    }

    /**
     * The chosen string is passed to fireBuddyEvent as the name of the listener method for this
     * event.
     */
    public void notifyBuddyAvail(ChatServiceType type,
                                 BuddyInfo buddy,
                                 boolean avail)
    {
        String method = null;
        String availMsg = null;

        if (avail) {
            method = "available";
        }
        else {
            method = "unAvailable";
        }

        fireBuddyEvent(new BuddyEvent(this, type, null, buddy, null), method);
    }

    /**
     * The failed room carries only its name; the session's room id is null.
     */
    public void notifyChatFailed(ChatServiceType type,
                                 String roomName)
    {
        ChatRoomSession session = new ChatRoomSession(type, null, roomName);

        synchronized (roomListeners) {
            Iterator iterator = this.roomListeners.iterator();

            while (iterator.hasNext()) {
                ((ChatRoomListener)iterator.next()).roomFailed(session);
            }
        }
    }

    /**
     * The room id in this session is what acceptChatInvite sends to the server when the invite is
     * accepted.
     */
    public void notifyChatInvite(ChatServiceType type,
                                 String roomId,
                                 String roomName,
                                 BuddyInfo buddy,
                                 String message)
    {
        ChatRoomListener listener = null;
        ChatRoomSession session = new ChatRoomSession(type, roomId, roomName);

        synchronized (roomListeners) {
            Iterator iterator = this.roomListeners.iterator();

            while (iterator.hasNext()) {
                listener = (ChatRoomListener)iterator.next();
                listener.roomInvite(session, buddy, message);
            }
        }
    }

    /**
     * A null buddy routes the text to roomOutMessage with no buddy; a non-null buddy routes it to
     * roomInMessage with the whisper flag.
     */
    public void notifyChatMessage(ChatServiceType type,
                                  String roomId,
                                  String roomName,BuddyInfo buddy,
                                  boolean whisper,
                                  String message)
    {
        ChatRoomListener listener = null;
        ChatRoomSession session = new ChatRoomSession(type, roomId, roomName);

        synchronized (roomListeners) {
            Iterator iterator = this.roomListeners.iterator();

            while (iterator.hasNext()) {
                listener = (ChatRoomListener)iterator.next();

                if (buddy != null) {
                    listener.roomInMessage(session, buddy, message, whisper);
                }
                else {
                    listener.roomOutMessage(session, null, message);
                }
            }
        }
    }

    /**
     * Each room notifier builds a new ChatRoomSession from type, id and name for every call; this
     * class keeps no room state.
     */
    public void notifyChatJoined(ChatServiceType type,
                                 String roomId,
                                 String roomName)
    {
        ChatRoomSession session = new ChatRoomSession(type, roomId, roomName);

        synchronized (roomListeners) {
            Iterator iterator = this.roomListeners.iterator();

            while (iterator.hasNext()) {
                ((ChatRoomListener)iterator.next()).roomJoined(session);
            }
        }
    }

    public void notifyChatLeft(ChatServiceType type,
                               String roomId,
                               String roomName)
    {
        ChatRoomSession session = new ChatRoomSession(type, roomId, roomName);

        synchronized (roomListeners) {
            Iterator iterator = this.roomListeners.iterator();

            while (iterator.hasNext()) {
                ((ChatRoomListener)iterator.next()).roomLeft(session);
            }
        }
    }

    public void notifyChatUpdateBuddy(ChatServiceType type,
                                      String roomId,
                                      String roomName,
                                      BuddyInfo[] buddies,
                                      boolean inside)
    {
        ChatRoomSession session = new ChatRoomSession(type, roomId, roomName);

        synchronized (roomListeners) {
            Iterator iterator = this.roomListeners.iterator();

            while (iterator.hasNext()) {
                ((ChatRoomListener)iterator.next()).roomUpdate(session, buddies, inside);
            }
        }
    }

    /**
     * Listeners are told first; then every stored buddy with a username on type is removed from
     * the map.
     */
    public void notifyConnectionLost(ChatServiceType type,
                                     String message)
    {
        ChatEvent event = new ChatEvent(this, type, null, message, null);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).connectionLost(event);
            }
        }

        resetBuddies(type);
    }

    /**
     * This notifier and the other connect and sign-on notifiers only fan the event out to chat
     * listeners; they change no state in this class.
     */
    public void notifyConnectAttempt(ChatServiceType type) {
        ChatEvent event = new ChatEvent(this, type, null, null, null);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).connectAttempt(event);
            }
        }
    }

    public void notifyConnectFailed(ChatServiceType type) {
        ChatEvent event = new ChatEvent(this, type, null, null, null);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).connectFailed(event);
            }
        }
    }

    public void notifyConnectRetry(ChatServiceType type) {
        ChatEvent event = new ChatEvent(this, type, null, null, null);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).connectRetry(event);
            }
        }
    }

    /**
     * The background threads in this class use this to report failures; the event text is the
     * message given.
     */
    public void notifyError(ChatServiceType type,
                            String message)
    {
        ChatEvent event = new ChatEvent(this, type, null, message, null);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).errorReceived(event);
            }
        }
    }

    /**
     * Unlike notifyBuddyAvail, the event carries a BuddySession built from the buddy's username
     * and display name on type.
     */
    public void notifyBuddyOnline(ChatServiceType type,
                                  BuddyInfo buddy,
                                  boolean online)
    {
        final String method;
        String onlineMsg = null;

        if (online) {
            method = "online";
        }
        else {
            method = "offline";
        }

        ChatSession session = new BuddySession(type, buddy.getUsername(type),
                                               buddy.getDisplayname(type));

        fireBuddyEvent(new BuddyEvent(this, type, session, buddy, null), method);
    }

    /**
     * Removes entries by the id rebuilt from type and username, the same way notifyAddBuddy
     * assigns ids, and then reports the list in a removeBuddy event.
     */
    public void notifyRemoveBuddy(ChatServiceType type,
                                  ArrayList buddyList)
    {
        BuddyInfo buddy = null;
        String username = null;

        synchronized (this.buddiesMap) {
            for (int i = 0; i < buddyList.size(); i++) {
                buddy = (BuddyInfo)buddyList.get(i);
                username = buddy.getUsername(type);

                this.buddiesMap.remove(BuddyInfo.makeBuddyId(type, username));
            }
        }

        BuddyEvent event = new BuddyEvent(this, type, null, null, buddyList);

        fireBuddyEvent(event, "removeBuddy");
    }

    public void notifyDisplayname(ChatServiceType type,
                                  String displayName)
    {
        // The new display name travels in the event's last argument, where message events carry
        // null.
        ChatEvent event = new ChatEvent(this, type, null, null, displayName);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).displayName(event);
            }
        }
    }

    /**
     * The order is: listeners are told, the away message for type is cleared, and then that
     * service's buddies are removed.
     */
    public void notifySignedOff(ChatServiceType type) {
        ChatEvent event = new ChatEvent(this, type, null, null, null);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).signedOff(event);
            }
        }

        // clear away message

        synchronized (awayMessages) {
            awayMessages[type.getIndex()] = null;
        }

        resetBuddies(type);
    }

    public void notifySignonFailed(ChatServiceType type,
                                   String message)
    {
        ChatEvent event = new ChatEvent(this, type, null, message, null);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).signonFailed(event);
            }
        }
    }

    public void notifySignonOK(ChatServiceType type) {
        ChatEvent event = new ChatEvent(this, type, null, null, null);
        synchronized (chatListeners) {
            Iterator iterator = this.chatListeners.iterator();
            while (iterator.hasNext()) {
                ((ChatListener)iterator.next()).signonOK(event);
            }
        }
    }

    /**
     * Entry point for incoming one-to-one messages from a provider. A LOCAL sender not yet stored
     * is added through notifyAddBuddy. When no session is passed in, a control block is extracted,
     * and a ControlListener registered for its prefix may consume the message or replace its text.
     * What remains goes to the chat listeners, and if an away message is set and not yet sent to
     * this buddy, it is sent back once as an automatic reply.
     */
    public void processIncoming(ChatServiceType type,
                                ChatSession session,
                                String displayName,
                                String buddyName,
                                String message,
                                boolean autoReply)
    {
        if (this.chatListeners == null) {
            log.error(ChatManager.NO_CHAT_LISTENER_MSG);
            return;
        }

        // a passed-in session marks an internal message; otherwise
        // a new session is created for the sender

        boolean internalMsg = false;

        if (session != null) {
            internalMsg = true;
        }
        else {
            session = new BuddySession(type, buddyName, displayName);
        }

        // The new LOCAL buddy is marked online; notifyAddBuddy fires its addBuddy event while this
        // lock is still held, which works because Java monitors are reentrant.
        if (type.equals(ChatServiceType.LOCAL)) {
            synchronized (this.buddiesMap) {
                String buddyID = BuddyInfo.makeBuddyId(type, buddyName);

                if (this.buddiesMap.containsKey(buddyID) == false) {
                    // we have a new buddy so create buddy and add it

                    BuddyInfo buddy = new BuddyInfo();
                    buddy.setUsername(type, buddyName);
                    buddy.setDisplayname(type, displayName);
                    buddy.setOnline(type, true);

                    ArrayList buddyList = new ArrayList();
                    buddyList.add(buddy);

                    // add our new buddy

                    notifyAddBuddy(type, buddyList);
                }
            }
        }

        if (internalMsg == false) {
            // look for control messages

            int versionIndex = message.indexOf(PEPPER_VERSION_PREFIX);

            // Only the first occurrence of the marker is examined, and message must be non-null
            // because indexOf is called on it.
            if (versionIndex != -1) {
                String controlMessage = getControlMessage(message, versionIndex);

                if (controlMessage != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("controlMessage found - " + controlMessage);
                    }

                    // Control text has the form prefix:payload, split at the first colon; for
                    // example, "Call:5" gives the prefix "Call" and the payload "5".
                    String lookfor = ":";
                    int index = controlMessage.indexOf(lookfor);

                    if (index > -1) {
                        String prefix = controlMessage.substring(0, index);
                        String ctlMessage =
                            controlMessage.substring(index + lookfor.length());

                        if (controlListeners.containsKey(prefix)) {
                            ControlListener ctlListener =
                                (ControlListener)controlListeners.get(prefix);

                            // The listener receives the whole original message as well as the
                            // payload; its result decides whether chat listeners are notified and
                            // with what text. A null or one-character result text means the chat
                            // listeners get nothing.
                            ControlResult result =
                                ctlListener.controlMessage(session,
                                                           message,
                                                           ctlMessage);

                            if (result.getNotifyListeners() == false) {
                                // listener processed message and requests
                                // we don't notify global listeners

                                return;
                            }

                            message = result.getMessage();
                        }
                        else {
                            // An unregistered prefix is logged, and the message, control comment
                            // included, goes to the chat listeners unchanged.
                            log.error(ChatManager.NO_CONTROL_LISTENER_MSG +
                                      prefix);
                        }
                    }
                    else {
                        log.error(INVALID_CONTROL_MSG + controlMessage);

                        // let the message fall through as a regular message
                    }
                }
            }
        }

        // Messages of zero or one character are not delivered and trigger no away reply.
        if (message != null && message.length() > 1) {
            if (log.isDebugEnabled()) {
                log.debug("message is " + message);
            }

            ChatEvent event = new ChatEvent(this, session.getType(),
                                            session, message, null, autoReply);

            synchronized (chatListeners) {
                Iterator iterator = chatListeners.iterator();
                while (iterator.hasNext()) {
                    ((ChatListener)iterator.next()).inMessage(event);
                }
            }

            // if away message set, send it

            synchronized (this.buddiesMap) {
                // findBuddy returns the stored instance, so the awaySent flag set below stays in
                // the map until clearAwayFlags resets it; senders not in the map never receive the
                // away reply.
                BuddyInfo buddy = findBuddy(type, buddyName);
                String awayMessage = null;

                if (buddy != null) {
                    boolean awaySent = buddy.getAwaySent(type);

                    synchronized (this.awayMessages) {
                        awayMessage = awayMessages[type.getIndex()];
                    }

                    if (awayMessage != null && (! awaySent)) {
                        try {
                            // Sent with auto and notifyOutgoing both true, so chat listeners also
                            // see the reply as an outMessage.
                            sendMessage(session, null, awayMessage, true, true);
                        }
                        catch (IOException ioe) {
                            log.error("IOException sending away message for session - " +
                                      session);
                        }

                        // The flag is set even when sending failed, so a failed reply is not
                        // retried for this buddy.
                        buddy.setAwaySent(type, true);
                    }
                }
            }
        }
    }

    /**
     * Accepts only ASCII letters: codes 65 to 90 (A-Z) and 97 to 122 (a-z). "Call" passes,
     * "my_call" fails on '_' (95) and "a b" fails on the space (32). A prefix that is already
     * registered raises DupPrefixException, so an existing binding cannot be replaced.
     */
    public void registerControlListener(ControlListener listener,
                                        String prefix)
        throws DupPrefixException, IllegalArgumentException
    {
        // only letters allowed in prefix

        for (int i = 0; i < prefix.length(); i++) {
            int checkChar = (int)prefix.charAt(i);

            if (checkChar < 65 || checkChar > 122 ||
                (checkChar > 90 && checkChar < 97)) {
                throw new IllegalArgumentException(
                    ChatManager.INVALID_PREFIX_MSG + prefix);
            }
        }

        if (controlListeners.containsKey(prefix)) {
            throw new DupPrefixException(prefix);
        }

        controlListeners.put(prefix, listener);
    }

    /**
     * For each non-LOCAL service, the running check is made and then a thread asks that provider
     * to remove the buddy's username. The map entry is removed only after the loop completes, so
     * an offline later service leaves the entry in place even though earlier removal threads are
     * already running.
     */
    public void removeBuddy(ChatServiceType[] services,
                            BuddyInfo buddy)
        throws ServiceOfflineException
    {
        boolean deleteAll = true;

        for (int i = 0; i < services.length; i++) {
            if (services[i] != ChatServiceType.LOCAL) {
                checkServiceRunning(services[i]);
                final String username = buddy.getUsername(services[i]);
                final ChatServiceType theType = services[i];

                Thread thread = new Thread() {
                    public void run() {
                        ChatManager.this.getProvider(theType).removeBuddy(username);
                    }
                };

                thread.start();
            }
        }

        synchronized (this.buddiesMap) {
            this.buddiesMap.remove(buddy.getId());
        }
    }

    /**
     * Removes a previously registered buddy listener.
     */
    public void removeBuddyListener(BuddyListener listener) {
        this.buddyListeners.removeEventListener(listener);
    }

    /**
     * indexOf uses equals, so the first equal listener is removed; a listener that is not
     * registered is ignored.
     */
    public void removeChatListener(ChatListener listener) {
        synchronized (chatListeners) {
            int index = chatListeners.indexOf(listener);
            if (index != -1) {
                chatListeners.remove(index);
            }
        }
    }

    public void removeChatRoomListener(ChatRoomListener listener)  {
        synchronized (roomListeners) {
           int index = roomListeners.indexOf(listener);

           if (index != -1) {
               roomListeners.remove(index);
           }
        }
    }

    public void removeControlListener(ControlListener listener) {
        // not implemented
    }

    /**
     * Stores the message before the provider call, so getAway and processIncoming see it at once;
     * the provider update runs on a background thread and only logs an IOException. A null message
     * clears every buddy's awaySent flag for type, so the next away period replies to everyone
     * again. LOCAL is refused with a log entry and nothing is stored.
     */
    public void setAway(ChatServiceType type,
                        final String awayMessage)
        throws ServiceOfflineException
    {
        if (type != ChatServiceType.LOCAL) {
            checkServiceRunning(type);

            synchronized (this.awayMessages) {
                this.awayMessages[type.getIndex()] = awayMessage;
            }

            if (awayMessage == null) {
                // we're coming back so clear away flags

                clearAwayFlags(type);
            }

            Thread thread = new Thread() {
                public void run() {
                    try {
                        ChatManager.this.getProvider(type).setAway(awayMessage);
                    }
                    catch (IOException e) {
                        log.error(AIM_SET_AWAY_ERR_MSG + e);
                    }
                }
            };

            thread.start();
        }
        else {
            log.error(UNSUPPORTED_LOCAL_FUNC);
        }
    }

    /**
     * Works through the services on one background thread. For each service, the buddies are
     * removed and the provider is shut down. notifySignedOff runs in the finally block, so
     * listeners hear of the sign-off even when shutdown throws, and one failing service does not
     * stop the rest.
     */
    public void shutdown(final ChatServiceType[] services) {
        Thread thread = new Thread() {
            public void run() {
                for (int i = 0; i < services.length; i++) {
                    ChatManager.this.resetBuddies(services[i]);

                    try {
                        ChatProvider provider =
                            ChatManager.this.getProvider(services[i]);

                        if (provider != null) {
                            provider.shutdown();
                        }
                    }
                    catch (Exception e) {
                        log.error("Problem shutting down service - " +
                                  services[i]);
                    }
                    finally {
                        ChatManager.this.notifySignedOff(services[i]);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Only AOL room invites are accepted; any other type passes the running check and is then only
     * logged with the unsupported message.
     */
    void acceptChatInvite(final ChatRoomSession session)
        throws ServiceOfflineException
    {
        ChatServiceType type = session.getType();
        checkServiceRunning(type);

        if (type == ChatServiceType.AOL) {
            final String roomId = session.getRoomId();

            Thread thread = new Thread() {
                public void run() {
                    try {
                        tocRoomProvider.sendChatAccept(roomId);
                    }
                    catch (IOException e) {
                        log.error(AIM_ACCEPT_ERR_MSG + e);
                    }
                }
            };

            thread.start();
        }
        else {
            log.error(UNSUPPORTED_LOCAL_FUNC);
        }
    }

    /**
     * Asks the local provider to close by the session's display name; for any other type, or a
     * stopped local service, nothing happens.
     */
    void close(ChatSession session) {
        ChatServiceType type = session.getType();

        if (type == ChatServiceType.LOCAL && isRunning(type)) {
            // only local chat sessions are closed with the provider

            localProvider.close(session.getDisplayname());
        }
    }

    /**
     * Unlike the other room methods, this one never throws ServiceOfflineException: a stopped
     * service or a non-AOL type is skipped silently.
     */
    void leaveChatRoom(ChatRoomSession session)
    {
        ChatServiceType type = session.getType();

        if (type == ChatServiceType.AOL && isRunning(type)) {
            final String roomId = session.getRoomId();

            Thread thread = new Thread() {
                public void run() {
                    try {
                        tocRoomProvider.sendChatLeave(roomId);
                    }
                    catch (IOException e) {
                        log.error(AIM_LEAVE_ERR_MSG + e);
                    }
                }
            };

            thread.start();
        }
    }

    /**
     * The invite is sent only when message is non-empty; with a null or empty message nothing goes
     * out. Usernames are taken per buddy for the session's type, and the call runs on a background
     * thread that logs any IOException.
     */
    void sendChatInvite(ChatRoomSession session, BuddyInfo[] buddies, String message)
        throws ServiceOfflineException {
        StringBuffer tmpBuffer = new StringBuffer();

        ChatServiceType type = session.getType();
        checkServiceRunning(type);

        if (type == ChatServiceType.AOL) {
            tmpBuffer.append(HTML_START);

            if (message != null && message.length() > 0) {
                tmpBuffer.append(message);
                tmpBuffer.append(HTML_END);

                final String outMessage = tmpBuffer.toString();

                if (log.isDebugEnabled()) {
                        log.debug("sendMessage() - " + outMessage);
                }

                int numBuddies = buddies.length;
                final String[] usernames = new String[numBuddies];

                for (int i = 0; i < numBuddies; i++) {
                    usernames[i] = buddies[i].getUsername(type);
                }

                final String roomId = session.getRoomId();

                Thread thread = new Thread() {
                    public void run() {
                        try {
                            tocRoomProvider.sendChatInvite(roomId,
                                                           outMessage,
                                                           usernames);
                        }
                        catch (IOException e) {
                            log.error(AIM_INVITE_ERR_MSG + e);
                        }
                    }
                };

                thread.start();
            }
        }
        else {
            log.error(UNSUPPORTED_LOCAL_FUNC);
        }
    }

    /**
     * LOCAL is rejected before the running check, so this method never throws for LOCAL. For other
     * types, a non-empty message is sent through tocRoomProvider on a background thread; an empty
     * one sends nothing.
     */
    void sendChatMessage(ChatRoomSession session, String message)
        throws ServiceOfflineException
    {
        StringBuffer tmpBuffer = new StringBuffer();

        ChatServiceType type = session.getType();

        if (type == ChatServiceType.LOCAL) {
            log.error(UNSUPPORTED_LOCAL_FUNC);
            return;
        }

        checkServiceRunning(type);
        tmpBuffer.append(HTML_START);

        if (message != null && message.length() > 0) {
            tmpBuffer.append(message);
            tmpBuffer.append(HTML_END);
            final String outMessage = tmpBuffer.toString();
            final String roomId = session.getRoomId();

            if (log.isDebugEnabled()) {
                log.debug("sendMessage() - " + outMessage);
            }

            Thread thread = new Thread() {
                public void run() {
                    try {
                        tocRoomProvider.sendChatMessage(roomId, outMessage);
                    }
                    catch (IOException e) {
                        log.error(AIM_SEND_CHAT_ERR_MSG + e);
                    }
                }
            };

            thread.start();
        }
    }

    /**
     * Runs on the caller's thread, so an IOException from the provider reaches the caller, and
     * listeners are notified only after a successful send. Listeners get the plain message, while
     * the server gets the HTML-wrapped one.
     */
    void sendChatWhisper(ChatRoomSession session,
                         BuddyInfo buddy,
                         String message)
        throws IOException, ServiceOfflineException
    {
        String outMessage = null;
        StringBuffer tmpBuffer = new StringBuffer();

        ChatServiceType type = session.getType();
        checkServiceRunning(type);

        if (type == ChatServiceType.AOL) {
            tmpBuffer.append(HTML_START);

            if (message == null || message.length() <= 0) {
                // nothing to do
                return;
            }

            tmpBuffer.append(message);
            tmpBuffer.append(HTML_END);
            outMessage = tmpBuffer.toString();

            if (log.isDebugEnabled()) {
                log.debug("sendMessage() - " + outMessage);
            }

            // send to server

            tocRoomProvider.sendChatWhisper(
                session.getRoomId(),
                buddy.getUsername(type),
                outMessage);

            // notify local listeners

            ChatRoomListener listener = null;

            synchronized (roomListeners) {
                Iterator iterator = this.roomListeners.iterator();

                while (iterator.hasNext()) {
                    listener = (ChatRoomListener)iterator.next();
                    listener.roomOutMessage(session, buddy, message);
                }
            }
        }
        else {
            log.error(UNSUPPORTED_LOCAL_FUNC);
        }
    }

    /**
     * Builds the wire text, hands it to the provider on the caller's thread, and then notifies
     * chat listeners. With the control message "Call:5" and the text "hi", the result is
     * "<html><body><!-- Pepper:1.0 Call:5-->hi</body></html>", which processIncoming splits back
     * into the prefix "Call" and the payload "5". A provider IOException propagates to the caller.
     */
    void sendMessage(ChatSession session,
                     String controlMessage,
                     String message,
                     boolean auto,
                     boolean notifyOutgoing)
        throws IOException
    {
        StringBuffer tmpBuffer = new StringBuffer();
        boolean versionSent = false;

        boolean isControlMessage =
            (controlMessage != null && controlMessage.length() > 0);

        tmpBuffer.append(HTML_START);

        if (isControlMessage) {
            // add control info html comment FIRST
            tmpBuffer.append(HTML_COMMENT_START);
            tmpBuffer.append(PEPPER_VERSION);
            tmpBuffer.append(controlMessage);
            tmpBuffer.append(HTML_COMMENT_END);
        }

        if (message != null && message.length() > 0) {
            tmpBuffer.append(message);
        }

        tmpBuffer.append(HTML_END);

        final String outMessage = tmpBuffer.toString();
        ChatServiceType type = session.getType();
        // The cast requires session to be a BuddySession or a subtype; any other ChatSession
        // throws ClassCastException.
        String username = ((BuddySession)session).getUsername();

        if (log.isDebugEnabled()) {
            log.debug("sendMessage() - " + outMessage);
        }

        // send message even if the message body is empty; phone sessions
        // don't send control messages

        ChatProvider provider = getProvider(type);
        boolean isPhoneSession = type.supportsPhone();

        // Equivalent to sending unless the type supports phone and a control message is present; a
        // non-phone message with only control text is still sent as the envelope holding the
        // comment.
        if (provider != null &&
            (isPhoneSession == false ||
             (isPhoneSession && isControlMessage == false))) {
            provider.sendMessage(username, outMessage, auto);
        }

        // Listeners hear only about messages with a body, and the event carries the HTML-wrapped
        // text rather than the raw message.
        if (notifyOutgoing && message != null && message.length() > 0) {
            // notify local listeners that we've sent a message

            ChatEvent event = new ChatEvent(this, type, session, outMessage,
                                            null, auto);

            synchronized (chatListeners) {
                Iterator iterator = this.chatListeners.iterator();

                while (iterator.hasNext()) {
                    ((ChatListener)iterator.next()).outMessage(event);
                }
            }
        }
    }

    /**
     * Null for any type other than AOL, LOCAL and SIP, and for SIP when no chat-capable VoIP
     * provider was found.
     */
    ChatProvider getProvider(ChatServiceType type) {
        if (type == ChatServiceType.AOL) {
            return this.tocProvider;
        }
        else if (type == ChatServiceType.LOCAL) {
            return this.localProvider;
        }
        else if (type == ChatServiceType.SIP) {
            return this.sipProvider;
        }

        return null;
    }

    /**
     * Also throws for types that have no provider, since isRunning returns false for them.
     */
    private void checkServiceRunning(ChatServiceType type)
        throws ServiceOfflineException
    {
        if (isRunning(type) == false) {
            throw new ServiceOfflineException();
        }
    }

    /**
     * Changes the stored instances directly, for every buddy, including those without a name on
     * type.
     */
    private void clearAwayFlags(ChatServiceType type) {
        // we're coming back so clear away flags

        synchronized (this.buddiesMap) {
            Iterator buddiesIt = this.buddiesMap.keySet().iterator();

            BuddyInfo buddy = null;

            while (buddiesIt.hasNext()) {
                buddy = (BuddyInfo)this.buddiesMap.get((String)buddiesIt.next());
                buddy.setAwaySent(type, false);
            }
        }
    }

    /**
     * The BuddyListener Class is looked up once and cached in buddyListenerClass; methodName
     * selects which listener callback receives the event.
     */
    private void fireBuddyEvent(BuddyEvent event, String methodName) {
        if (ChatManager.buddyListenerClass == null) {
            ChatManager.buddyListenerClass =
                classForName("com.pelnono.platform.chat.BuddyListener");
        }

        buddyListeners.fireEvent(ChatManager.buddyListenerClass,
                                 methodName,
                                 event);
    }

    /**
     * Matching ids are collected first and removed after the iteration, because removing through
     * the map while its keySet iterator is in use would throw ConcurrentModificationException. A
     * buddy with a name on type is removed whole, even if it also has names on other services.
     */
    private void resetBuddies(ChatServiceType type) {
        if (buddiesMap == null) {
            return;
        }

        synchronized (this.buddiesMap) {
            BuddyInfo buddy = null;
            String buddyId = null;
            String username = null;
            ArrayList removeList = new ArrayList();

            Iterator buddiesIt = this.buddiesMap.keySet().iterator();

            while (buddiesIt.hasNext()) {
                buddyId = (String)buddiesIt.next();
                buddy = (BuddyInfo)this.buddiesMap.get(buddyId);

                username = buddy.getUsername(type);

                if (username != null && username.length() > 0) {
                    // buddy has info for this service so queue for removal

                    removeList.add(buddyId);
                }
            }

            for (int i = 0; i < removeList.size(); i++) {
                this.buddiesMap.remove(removeList.get(i));
            }
        }
    }

    private static void checkGroupname(String group,
                                       BuddyInfo buddy)
        throws IllegalArgumentException
    {
        if (group == null || group.length() <= 0) {
            throw new IllegalArgumentException(NO_BUDDY_GROUP_MSG + buddy);
        }
    }

    /**
     * Returns the text between PEPPER_VERSION_PREFIX at startIndex and the first "-->" in the
     * message, or null. In "<html><body><!-- Pepper:1.0 Call:5-->hi</body></html>", startIndex is
     * 12, the prefix is 16 characters and "-->" is at 34; since 34 > 12 + 16 + 3, the result is
     * the substring from 28 to 34, "Call:5". An end found before startIndex, or not found at all
     * (-1), gives null.
     */
    private static String getControlMessage(String message,
                                            int startIndex)
    {
        String controlMessage = null;
        int endIndex = message.indexOf(HTML_COMMENT_END);

        if (endIndex < startIndex) {
            // just a regular message - not valid pepper control message

            return null;
        }

        // valid comment

        int prefixLen = PEPPER_VERSION_PREFIX.length();

        if (endIndex > (startIndex + prefixLen + MIN_CTL_LEN)) {
            controlMessage = message.substring(startIndex + prefixLen, endIndex);
        }

        // too short a comment - use null for control message

        return controlMessage;
    }

    /**
     * Cache for fireBuddyEvent, filled on first use.
     */
    static Class buddyListenerClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
     * the original exception as its cause.
     */
    static final Class classForName(String x0) {
        try
        {
            return Class.forName(x0);
        }
        catch (ClassNotFoundException x1)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
        }
    }
}
