/*
 * Lets users on the same local network find each other through mDNS and chat over sockets served
 * by the program's local server. init registers a socket listener for the chat path, starts mDNS,
 * registers the local service name, waits until that name resolves, then reports peers already
 * present as buddies before marking itself online. serviceOnline and serviceOffline keep the buddy
 * list in step with the Pepper services seen on the network. Sockets are held one per username in
 * a shared synchronized map. Outgoing messages reuse that socket or open one, and incoming
 * connections in newSocket replace any older socket for the same user. Each message is a
 * MessageInfo header block followed by the body, with an HTTP-style POST header in front when
 * sendMessage has just opened the connection.
 */
package com.pelnono.platform.chat.local;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatEventHandler;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatProvider;
import com.pelnono.platform.chat.ChatRoomProvider;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.mdns.MDNSService;
import com.pelnono.platform.mdns.PepperServiceListener;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.server.LocalServer;
import com.pelnono.platform.server.SocketListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***********************************************************************
 *
 * Implements a "service" connection that handles connections between
 * local users on a local network.
 *
 ***********************************************************************
 */

public final class LocalService implements ChatProvider, PepperServiceListener, SocketListener
{
    private static final String CLASS_NAME = "LocalService";
    private static final String CONNECTION_LOST_MSG = "Connection lost.";
    /**
     * Number of getServiceInfo polls in init, with a 2 second sleep between them: nine sleeps, so
     * roughly 18 seconds before signon is reported as failed.
     */
    private static final int    MAX_INIT_RETRIES = 10;
    private static final String INTERRUPTED_NAME_MSG =
        ".init() failed, InterruptedException waiting for local service name.";
    private static final String MDNS_INIT_FAILED_MSG = ".init() failed, couldn't start JmDNS.";
    /**
     * Only these two states are ever assigned, and isRunning treats any state other than OFFLINE
     * as running.
     */
    private static final int    OFFLINE_STATE = 0;
    private static final int    ONLINE_STATE = 4;
    private static final String NO_LOCAL_USERNAME_MSG =
        ".init() failed, couldn't get a local service name from JmDNS.";
    private static final String PEPPER_CHAT_PATH = "/pepper-chat";
    /**
     * Request line written before the first message on a connection this side opens; its path
     * matches PEPPER_CHAT_PATH, under which init registers the socket listener.
     */
    private static final String PEPPER_CHAT_POST = "POST /pepper-chat HTTP/1.1\r\n";
    private static final String RV_INIT_FAILED_MSG =
        "IM initialization failed, couldn't get local username.";
    private static final ChatServiceType TYPE = ChatServiceType.LOCAL;
    private static final String USERNAME_MSG = " local username is - ";
    private static final String PEPPER_MDNS_SERVICE      = "_pepper._tcp.local.";
    private static final String PEPPER_MDNS_SERVICE_DESC = "Pepper Keeper - 2.0";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static LocalService localService = null;
    private static Log          log = LogFactory.getLog("com.pelnono.platform.chat");

    /**
     * eventHandler, chatService, localServer and mdnsService are all set in init, so the other
     * methods depend on init having been called first.
     */
    private ChatEventHandler eventHandler = null;

    private ChatService      chatService = null;

    private LocalServer      localServer = null;

    // Used to discover services on the local network
    private MDNSService      mdnsService = null;

    // Map with key - username, value - ChatSocket
    private Map              userSocketMap = null;

    /**
     * Name that mDNS actually registered for this machine, which can differ from the name passed
     * to init. It is the sender identity on outgoing messages and is used to skip our own service
     * in serviceOnline and serviceOffline.
     */
    private String           username = null;

    /**
     * Written only while holding this object's lock; sendMessage refuses to send unless it is
     * ONLINE_STATE.
     */
    private int              state = OFFLINE_STATE;

    // This class is a singleton
    private LocalService() { }

    public void addBuddy(String username, String group)
    {
    }

    /**
     * Asks the user's socket for a graceful shutdown (false) and does nothing when no socket
     * exists. The map entry is not removed here; removeChatSocket is the method that deletes
     * entries.
     */
    public void close(String username)
    {
        ChatSocket chatSocket = null;

        synchronized(userSocketMap)
        {
            if (userSocketMap.containsKey(username))
            {
                chatSocket = (ChatSocket)userSocketMap.get(username);
                chatSocket.shutdown(false);
            }
        }
    }

    public ChatRoomProvider getChatRoomProvider()
    {
        return null;
    }

    public String getDisplayname()
    {
        return(username);
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static LocalService getInstance()
    {
        if (localService == null)
            localService = new LocalService();

        return(localService);
    }

    public String getUsername()
    {
        return(username);
    }

    /**
     * Hands one parsed incoming message to the event handler, using the unescaped Sender header as
     * both username and display name. A message without a Sender header is logged and dropped.
     */
    void handleIncoming(MessageInfo info, String messageBody)
    {
        String sender = null;
        String username = null;

        sender = info.getSender();
        if (sender == null)
        {
            log.error(
                "Invalid parameter: no sender for message - " +
                messageBody
            );

            return;
        }

        // mDNS usernames need to have spaces and invalid characters "escaped"
        username = MDNSService.unescapeName(sender);

        eventHandler.processIncoming(
            TYPE,
            null,
            username,
            username,
            messageBody,
            info.getAutoReply()
        );
    }

    /**
     * The socket listener is registered before mDNS starts. If mDNS fails to start, the listener
     * is removed again and signon failure is reported, leaving state OFFLINE.
     */
    public void init(String username, String password, String port) throws IOException
    {
        List        currServices = null;
        Iterator    it = null;
        String      name = null;

        if (log.isDebugEnabled())
            log.debug("LocalService: init called user = " + username);
        chatService = ChatManager.getService();
        eventHandler = ChatManager.getEventHandler();

        // Listen for chat connections on the local server
        localServer = ClientManager.getInstance().getLocalServer();

        localServer.registerSocketListener(
            PEPPER_CHAT_PATH,
            this
        );

        // The map exists only after init, so close, newSocket, sendMessage and shutdown all need
        // init to have run first.
        userSocketMap = Collections.synchronizedMap(new HashMap());

        mdnsService = ClientManager.getInstance().getMDNS();

        if (!mdnsService.init())
        {
            log.error(MDNS_INIT_FAILED_MSG);
            localServer.removeSocketListener(this);
            eventHandler.notifySignonFailed(TYPE, RV_INIT_FAILED_MSG);
            return;
        }

        mdnsService.addPepperListener(this, PEPPER_MDNS_SERVICE);

        // Register the service that points to the server
        synchronized(this)
        {
            // Stored under this object's lock because serviceOnline reads username under the same
            // lock, possibly from a listener thread.
            this.username = mdnsService.registerService(
                username,
                PEPPER_MDNS_SERVICE,
                PEPPER_MDNS_SERVICE_DESC,
                localServer.getPort()
            );
        }

        // Poll mDNS until the registered service name can be resolved
        for (int i=0; i<MAX_INIT_RETRIES; i++)
        {
            if (mdnsService.getServiceInfo(this.username) == null)
            {
                // Only the final attempt reports failure; earlier misses sleep and retry, so
                // attempt 0 through 8 sleep and attempt 9 gives up.
                if (i < (MAX_INIT_RETRIES - 1))
                {
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch(InterruptedException e)
                    {
                        log.error(INTERRUPTED_NAME_MSG);
                        // An interrupted wait does not count as an attempt
                        i--;
                    }
                }
                else
                {
                    // Returning here leaves state OFFLINE, so sendMessage only logs and sends
                    // nothing.
                    log.error(NO_LOCAL_USERNAME_MSG);
                    eventHandler.notifySignonFailed(
                        TYPE,
                        RV_INIT_FAILED_MSG
                    );
                    
                    return;
                }
            }
            else
            {
                log.info(USERNAME_MSG + this.username);
                break;
            }
        }

        // Handle services that were registered before we started
        currServices = mdnsService.getServiceNames(PEPPER_MDNS_SERVICE);

        // Each existing name passes through serviceOnline, which skips our own name and any name
        // already in the buddy list.
        for(it=currServices.iterator(); it.hasNext();)
        {
            name = (String)it.next();
            serviceOnline(name);
        }

        synchronized(this)
        {
            // Set online only after the initial buddies have been reported, just before signon
            // success is announced.
            state = ONLINE_STATE;
        }

        eventHandler.notifySignonOK(TYPE);
    }

    public boolean isChatRoomSupported()
    {
        return(false);
    }

    public boolean isRunning()
    {
        synchronized(this)
        {
            if (state == OFFLINE_STATE)
                return(false);
            else
                return(true);
        }
    }

    /**
     * Called by the local server for connections on the chat path. The peer is identified by
     * looking up its IP address in mDNS, and a connection whose address maps to no service name is
     * logged and not handled further.
     */
    public void newSocket(
        Socket          socket,
        BufferedReader  in,
        Writer          out)
    {
        InetAddress inetAddress = null;
        String      ipAddress = null;
        String      username = null;
        ChatSocket  chatSocket = null;
        ChatSocket  existingSocket = null;

        log.trace("called.");

        inetAddress = socket.getInetAddress();
        ipAddress = inetAddress.getHostAddress();

        // Figure out who the socket is from
        username = mdnsService.lookupServiceName(ipAddress);

        if ((username == null) || (username.length() == 0))
        {
            log.error("Socket connection from non-pepper service." + ipAddress);
            return;
        }

        // An older socket for the same user is removed and hard-shut before the new one is stored,
        // so the map holds at most one ChatSocket per username.
        synchronized(userSocketMap)
        {
            if (userSocketMap.containsKey(username))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(
                        "userSocketMap already contains socket for - " +
                        username
                    );
                }

                existingSocket = (ChatSocket)userSocketMap.remove(username);
                existingSocket.hardShutdown();
            }

            if (log.isDebugEnabled())
                log.debug("Creating new ChatSocket for - " + username);

            chatSocket = new ChatSocket(
                username,
                socket,
                in,
                out
            );

            userSocketMap.put(username, chatSocket);
        }

        try
        {
            chatSocket.handleSocket();
        }
        catch(IOException e)
        {
            log.error("Exception thrown - " + e);
            chatSocket.shutdown(true);
        }
    }

    public void removeBuddy(String username)
    {
    }

    /**
     * Removing a name that has no entry only logs an error, so a repeated removal is harmless.
     */
    void removeChatSocket(String username)
    {
        synchronized(userSocketMap)
        {
            if (userSocketMap.remove(username) == null)
            {
                log.error(
                    "No entry for socket - " + username
                );
            }
        }
    }

    /**
     * When not online the message is only logged and dropped, with no exception. The map is
     * checked under its lock, but the connection is opened outside it, so a slow connect does not
     * block other users.
     */
    public void sendMessage(
        String  username,
        String  message,
        boolean auto)
    throws IOException
    {
        boolean         postFlag = false;
        Thread          newThread = null;
        Writer          out = null;
        ChatSocket      chatSocket = null;
        ServiceInfo     info = null;
        String          ipAddress = null;
        int             port = 0;
        Socket          socket = null;
        MessageInfo     messageInfo = null;

        if (log.isTraceEnabled())
            log.trace("Called for username [" + username + "]");

        if (state == ONLINE_STATE)
        {
            // See if we have an established socket for the username
            synchronized(userSocketMap)
            {
                if (!userSocketMap.containsKey(username))
                {
                    // No existing socket, open a new one
                    info = mdnsService.getServiceInfo(
                        MDNSService.escapeName(username, false)
                    );

                    if (info == null)
                    {
                        log.error(
                            "No mDNS ServiceInfo for username - " +
                            username
                        );

                        throw new IOException("No such user.");
                    }

                    ipAddress = info.getAddress();
                    port = info.getPort();
                }
                else
                    chatSocket = (ChatSocket)userSocketMap.get(username);
            }

            if (chatSocket == null)
            {
                try
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(
                            "Opening new socket to - " +
                            ipAddress + ":" + port
                        );
                    }

                    socket = new Socket(ipAddress, port);
                    chatSocket = new ChatSocket(username, socket);

                    // A second check under the lock handles two threads connecting to the same
                    // user at once. The first socket stored wins, and the later one is hard-shut
                    // and replaced by it.
                    synchronized(userSocketMap)
                    {
                        if (userSocketMap.containsKey(username))
                        {
                            // Another thread opened a socket first, use it
                            chatSocket.hardShutdown();
                            chatSocket = (ChatSocket)userSocketMap.get(username);
                        }
                        else
                        {
                            userSocketMap.put(username, chatSocket);

                            // Spawn a new thread to listen for responses
                            newThread = (Thread)AccessController.doPrivileged(
                                new SecureSocketRunner(chatSocket)
                            );
                        }
                    }
                }
                catch(IOException e)
                {
                    log.error(
                        "IOException opening chat socket to - " +
                        username + ";" +
                        e
                    );

                    // A failed connect removes the user from the buddy list through serviceOffline
                    // before the exception is rethrown to the caller.
                    serviceOffline(username);

                    throw e;
                }
            }

            // Now that we have an established socket, send the message
            out = chatSocket.getWriter();

            // The length counts the characters of the message body only; for example, "hi" gives
            // Content-Length: 2. The sender is our own registered name in escaped form.
            messageInfo = new MessageInfo(
                message.length(),
                MDNSService.escapeName(this.username, false),
                auto
            );

            // Sockets that are reused, including ones the peer opened through newSocket, get no
            // POST header; only a connection opened and registered by this call does.
            if (newThread != null)
                postFlag = true;

            try
            {
                sendChatMessage(out, messageInfo, message, postFlag);
            }
            catch(IOException e)
            {
                // Problem sending message, must mark buddy offline and
                // shutdown chat socket
                serviceOffline(username);
                chatSocket.shutdown(true);

                log.error(
                    "IOException sending chat message to - " +
                    username + ";" +
                    e
                );

                throw e;
            }
        }
        else
            log.error("state is not ONLINE_STATE - " + state);
    }

    /**
     * Trims the name and ignores our own service. A known buddy is first reported offline and then
     * removed; an unknown name produces no events.
     */
    public void serviceOffline(String name)
    {
        BuddyInfo   buddy = null;
        ArrayList   buddyList = null;
        String      cleanName;

        cleanName = name.trim();

        if (log.isDebugEnabled())
            log.debug("cleanName is [" + cleanName + "]");

        // Skip services registered by the local machine
        if (cleanName.equals(username))
            return;

        buddy = chatService.getBuddyFromName(TYPE, cleanName);

        if (buddy != null)
        {
            buddyList = new ArrayList();
            buddyList.add(buddy);

            eventHandler.notifyBuddyOnline(
                TYPE,
                buddy,
                false
            );

            eventHandler.notifyRemoveBuddy(TYPE, buddyList);
        }
    }

    /**
     * Only names not already in the buddy list are added, so repeated announcements of one service
     * give a single add. Add is notified before the online status.
     */
    public void serviceOnline(String name)
    {
        BuddyInfo   buddy = null;
        ArrayList   buddyList = null;

        String      cleanName;

        cleanName = name.trim();

        if (log.isDebugEnabled())
            log.debug("cleanName is [" + cleanName + "]");

        // Skip services registered by the local machine
        synchronized(this)
        {
            if (cleanName.equals(username))
                return;
        }

        if (chatService.getBuddyFromName(TYPE, cleanName) == null)
        {
            // Add this service to our buddy list
            buddy = new BuddyInfo();
            buddy.setUsername(TYPE, cleanName);
            buddy.setDisplayname(TYPE, cleanName);
            buddy.setOnline(TYPE, true);

            buddyList = new ArrayList();
            buddyList.add(buddy);

            eventHandler.notifyAddBuddy(TYPE, buddyList);
            eventHandler.notifyBuddyOnline(
                TYPE,
                buddy,
                true
            );
        }
    }

    public void setAway(String message) throws IOException
    {
    }

    /**
     * State goes OFFLINE first so that sendMessage stops sending before listeners, mDNS and
     * sockets are torn down.
     */
    public void shutdown()
    {
        log.trace("called.");

        String      username = null;
        ChatSocket  chatSocket = null;

        synchronized(this)
        {
            state = OFFLINE_STATE; 
        }

        localServer.removeSocketListener(this);

        mdnsService.shutdown();

        // Shutdown and clear the userSocketMap
        synchronized(userSocketMap)
        {
            for(Iterator it=userSocketMap.keySet().iterator(); it.hasNext();)
            {
                username = (String)it.next();
                chatSocket = (ChatSocket)userSocketMap.get(username);

                chatSocket.shutdown(false);
            }

            userSocketMap.clear();
        }
    }

    /**********************************************************************
     *
     * Send a chat message to the specified Socket
     *
     **********************************************************************
     */

    private void sendChatMessage(
        Writer      out,
        MessageInfo info,
        String      messageBody,
        boolean     postFlag)
    throws IOException
    {
        // The POST Content-Length covers the whole payload: the MessageInfo block plus the body.
        // For example, a 70-character header block and the body "hi" give Content-Length: 72. The
        // inner Content-Length header counts the body alone.
        int         bodyLen;
        int         infoLen;
        int         totalLen;
        String      infoString = null;
        StringBuffer post = null;
        String      postString = null;

        infoString = info.toString();
        infoLen = infoString.length();
        bodyLen = messageBody.length();

        if (postFlag)
        {
            post = new StringBuffer();
            totalLen = infoLen + bodyLen;

            post.append(PEPPER_CHAT_POST);
            post.append("Content-Length: ");
            post.append(totalLen);
            post.append("\r\n");
            post.append("Content-Type: ");
            post.append("pepper/chat");
            post.append("\r\n");
            post.append("\r\n");

            postString = post.toString();

            out.write(postString, 0, postString.length());
        }

        // The header block goes before the body, and the flush pushes the whole message out in one
        // step.
        out.write(infoString, 0, infoLen);
        out.write(messageBody, 0, bodyLen);
        out.flush();
    }

    /**
     * Creates and starts the reader thread for a ChatSocket inside AccessController.doPrivileged,
     * and returns that thread to the caller.
     */
    private class SecureSocketRunner implements PrivilegedAction
    {
        private ChatSocket  chatSocket = null;

        public SecureSocketRunner(ChatSocket chatSocket)
        {
            this.chatSocket = chatSocket;
        }
        
        public Object run()
        {
            Thread newThread = null;

            newThread = new Thread(chatSocket, "ChatSocket Thread");
            // Priority 4 is one step below Thread.NORM_PRIORITY, which is 5.
            newThread.setPriority(4);
            newThread.start();

            return(newThread);
        }
    }
}
