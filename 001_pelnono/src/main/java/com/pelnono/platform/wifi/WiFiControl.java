/*
 * Exchanges UDP datagrams on the loopback address with a local supplicant daemon, which the log
 * text calls wpa_supplicant, and turns its replies into connection state and listener events.
 * Request objects build packets, and send addresses each packet to a fixed control port, while a
 * SocketHandler thread receives replies and hands each one as ASCII text to dispatch. dispatch
 * picks a branch by message prefix, checks reply seqids against the current association sequence,
 * and updates the shared fields state, essid, bssid, security and scanResp. It then fires events
 * through evSupport. One instance comes from getInstance, whose constructor binds the socket and
 * starts the thread; stop closes them and start reopens on a new port. The instance lock guards
 * state and the seqid, and lets scan(essid, timeout) wait for results.
 */
package com.pelnono.platform.wifi;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.LightweightEventSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WiFiControl API for working with the WiFi interface.
 *
 * @see AccessPoint
 * @see WiFiEvent
 */
public class WiFiControl {

    /**
     * Prefixes and tags matched against the text of daemon messages in dispatch, parseStringField
     * and parseSeqid.
     */
    private static final String ASSOCIATED = "ASSOCIATED";
    private static final String BSSID_TAG = "bssid=";
    private static final String CONNECTED = "CONNECTED";
    /**
     * Number of bind attempts used when the system property is absent or not a number.
     */
    private static final int DEFAULT_RETRY = 10;
    private static final String DISCONNECTED = "DISCONNECTED";
    private static final String LOG_NAME = "com.pelnono.platform.wifi";
    /**
     * System property read by createSocket to set how many local ports it may try.
     */
    private static final String PORT_RETRY = "platform.wifi.portRetry";
    private static final String PROC_PATH = "/proc/";
    private static final String SEQID_TAG = "seqid=";
    private static final String SSID_TAG = "ssid=";
    private static final String STATUS = "STATUS";
    private static final String TYPE_TAG = "type=";
    /**
     * Destination port of every datagram sent; the local receiving port is separate and is chosen
     * by createSocket.
     */
    private static final int WPA_CONTROL_PORT = 3888;
    /**
     * PID file read by daemonRunning, with its path built by Env.padPath.
     */
    private static final String WPAD_PID = Env.padPath("/var/run/wpad.pid");
    /**
     * Lazily created by getInstance; stays null if construction threw, so a later getInstance call
     * tries again.
     */
    private static WiFiControl wifi = null;

    private static Log log = LogFactory.getLog(LOG_NAME);
    /**
     * Holds registered listeners; each fire method passes an event and a listener method name to
     * it.
     */
    private LightweightEventSupport evSupport = new LightweightEventSupport();
    private DatagramSocket socket = null;
    private InetAddress localHost =  null;
    private SocketHandler handler = null;
    private Thread handlerThread = null;
    /**
     * Stays false until the first STATUS message is dispatched; while false, send puts an attach
     * request before every packet, and stop resets it.
     */
    private boolean attached = false;
    /**
     * Id of the latest associate request, or one adopted from the first STATUS; replies carrying
     * any other seqid are treated as stale, and the value stays within 1 to 999999 once set.
     */
    private int assocSeqid = 0;
    /**
     * One of the AccessPoint state constants; associate, disconnect, dispatch and stop write it.
     */
    private int state = AccessPoint.DISCONNECTED;
    private String essid = null;
    private String bssid = null;
    private String security = null;
    /**
     * Latest scan response; cleared before each scan request so scan(essid, timeout) can tell a
     * fresh answer from an old one.
     */
    private ScanResponse scanResp = null;
    /**
     * Local port last bound; startDaemonHandler starts binding at lastPort + 100, so the first
     * attempt is port 3988.
     */
    private int lastPort = WPA_CONTROL_PORT;
    private boolean reportonce = true;

    /**
     * Resolves the loopback address and starts the daemon handler thread.
     */
    private WiFiControl() throws IOException {
        // A failed loopback lookup becomes an IOException, which getInstance logs before returning
        // null.
        try {
            localHost = InetAddress.getByName("127.0.0.1");
            log.debug("localhost IP address is - " + localHost.getHostAddress());
        } catch (java.net.UnknownHostException e) {
            log.error(" Can't get localhost (127.0.0.1) IP address; can't use control socket.");
            throw new IOException();
        }
        // Start daemon handler thread.
        startDaemonHandler();
    }

    /**
     * Add a wifi listener.
     */
    public void addWiFiListener(WiFiConnectionListener listener) {
        evSupport.addEventListener(listener);
    }

    /**
     * Associate with an access point.
     */
    public synchronized int associate(AccessPoint accessPoint)
        throws InvalidAccessPointException {

        DatagramPacket packet = null;
        AssociateRequest assocReq = null;

        // 2 = associating
        state = AccessPoint.ASSOCIATING;
        // State is ASSOCIATING before the request is built; each failure path below resets it to
        // DISCONNECTED and returns that, so the caller sees ASSOCIATING only when the request went
        // out.
        try {
            // The seqid is advanced first, so replies to this request match getAssocSeqid in
            // dispatch and replies to older requests are ignored.
            assocReq = new AssociateRequest(accessPoint, newAssocSeqid());
        } catch (InvalidSequenceException e) {
            log.error("Invalid sequence number given to AssociateRequest - " +
                getAssocSeqid());
            state = AccessPoint.DISCONNECTED;
            return state;
        }
        packet = assocReq.getPacket();
        if (packet == null) {
            log.error("OutOfMemory!");
            state = AccessPoint.DISCONNECTED;
            return state;
        }
        try {
            send(packet);
            log.info("ASSOCIATE sent; " + assocReq);
        } catch (IOException e) {
            log.error("Failure sending ASSOCIATE request.", e);
            state = AccessPoint.DISCONNECTED;
            return state;
        }
        // The result of the association arrives later on the handler thread as a connect,
        // connectFailed or timeout event.
        return state;
    }

    /**
     * Create the control socket, trying further ports if binding fails.
     */
    private DatagramSocket createSocket(int port, InetAddress localHost) throws java.net.SocketException {
        DatagramSocket newSocket = null;
        SocketException lastException = null;
        int portRetryCount = 0;
        // The property sets the attempt count; an absent or non-numeric value gives DEFAULT_RETRY,
        // which is 10.
        String tmpProp = System.getProperty(PORT_RETRY);
        if (tmpProp != null) {
            // Convert the string to an int.
            try {
                portRetryCount = Integer.parseInt(tmpProp);
            } catch (NumberFormatException e) {
                log.error("Value of system property: " + PORT_RETRY + " is not a number - " + tmpProp);
                portRetryCount = DEFAULT_RETRY;
            }
        } else {
            // No system property set.
            portRetryCount = DEFAULT_RETRY;
        }
        // Each failed bind moves 11 ports up; with a start of 3988 and 10 attempts, ports 3988,
        // 3999 and so on up to 4087 are tried.
        while (portRetryCount-- > 0) {
            try {
                log.debug("Trying port - " + port + " retryCount is - " +
                    portRetryCount);
                newSocket = new java.net.DatagramSocket(port, localHost);
            } catch (java.net.SocketException e) {
                // Try another port.
                port = port + 11;
                lastException = e;
                continue;
            }
            // Successfully bound socket, break out of loop.
            break;
        }
        if (newSocket != null) {
            log.info("Listening for WiFi control datagrams on port - " + port);
            // Recorded so that the next startDaemonHandler call begins 100 ports above the port in
            // use now.
            lastPort = port;
            return newSocket;
        } else {
            log.error("Couldn't create a DatagramSocket.", lastException);
            // When every attempt failed, the exception from the last bind is rethrown to the
            // caller.
            throw lastException;
        }
    }

    /**
     * Check to see if wpa_s daemon is running.
     *
     * @return true if the wpa_supplicant is running.
     */
    public boolean daemonRunning() {
        // Reads the first line of the PID file as a process id and returns true only if the
        // matching /proc entry exists; a missing, empty or unreadable file gives false.
        boolean result = false;
        FileReader fr = null;
        String buffer = null;
        File procFile = null;
        File wpadPidFile = new File(WPAD_PID);

        try {
            fr = new FileReader(wpadPidFile);
            BufferedReader in = new BufferedReader(fr);
            if ((buffer = in.readLine()) != null) {
                log.info("wpa_supplicant pid is - " + buffer);
                // Check to see that process is running.
                procFile = new File(PROC_PATH + buffer);
                if (procFile.exists()) {
                    result = true;
                }
            }
        } catch (Exception e) {
            // No output necessary.
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    // No output necessary.
                }
            }
        }
        return result;
    }

    /**
     * Disconnect from the associated network.
     */
    public synchronized void disconnect() {

        DatagramPacket packet = null;
        // State becomes DISCONNECTED only if the send succeeds; no event is fired here, and a
        // later DISCONNECTED reply then finds state not ASSOCIATED and fires nothing.
        DisconnectRequest discReq = new DisconnectRequest();
        packet = discReq.getPacket();
        try {
            send(packet);
            state = AccessPoint.DISCONNECTED;
        } catch (java.io.IOException e) {
            log.error("Failure sending DISCONNECT request.", e);
        }
    }

    /**
     * Dispatch a message from the daemon.
     */
    private void dispatch(String buffer) {

        // Runs on the handler thread; each message matches at most one prefix branch, lines
        // starting with "<" are daemon log output, and unknown prefixes are dropped.
        if (buffer.startsWith("<"))  {
            // Log the wpa_supplicant logging messages.
            log.debug(buffer);
        } else if (buffer.startsWith(ASSOCIATED)) {
            // Convert message to usable format.
            Associated assoc = null;
            AccessPoint ap = null;
            try {
              // A message that the Associated parser rejects is logged and ignored, with state
              // left unchanged.
              assoc = new Associated(buffer);
            } catch (InvalidMessageException e) {
              log.error(e);
              return;
            }
            int seqid = assoc.getSeqid();

            // Only the reply to the latest associate request counts; an ASSOCIATED reply for an
            // earlier seqid is logged and dropped.
            if (getAssocSeqid() == seqid) { // Off to a good start.
                // But wait. Let's make sure we're not already associated.
                synchronized (this) {
                    // A repeated ASSOCIATED reply is ignored, so listeners get one connect per
                    // association.
                    if (state == AccessPoint.ASSOCIATED) {
                        // Already associated!
                        log.error("Ignoring ASSOCIATED message, already associated");
                        return;
                    }
                }
                // If no AccessPoint can be built from the message, nothing changes and state stays
                // ASSOCIATING.
                ap = AccessPoint.fromAssociated(assoc);
                if (ap != null) {
                    synchronized(this) {
                        state = AccessPoint.ASSOCIATED;
                    }
                    essid = assoc.getESSID();
                    bssid = assoc.getBSSID();
                    // Lower-cased here, as it is for STATUS, so getSecurity returns lower case
                    // either way.
                    security = assoc.getSecurity().toLowerCase();
                    log.info("ASSOCIATED received; seqid: " + seqid + " " + ap + "; firing connect.");
                    fireConnect(ap);
                }
            } else {
                log.error("Ignoring ASSOCIATED message, incoming seqid - " + seqid +
                    " doesn't match assocSeqid - " + getAssocSeqid());
            }
        } else if (buffer.startsWith("AUTH_TIMEOUT")) {
            // parseSeqid returns -1 when no seqid is present, and that never equals assocSeqid,
            // which starts at 0 and is otherwise positive.
            int seqid = parseSeqid(buffer);
            if (getAssocSeqid() == seqid) { // Off to a good start.
                synchronized (this) {
                    // Only a pending association can time out; a timeout arriving in any other
                    // state is logged and ignored.
                    if (state != AccessPoint.ASSOCIATING) {
                        log.error("ASSOC_TIMEOUT received; seqid: " + seqid + "; state != ASSOCIATING");
                        return;
                    }
                    state = AccessPoint.DISCONNECTED;
                    log.error("AUTH_TIMEOUT received; seqid: " + seqid + "; firing timeout.");
                }
                fireTimeout();
            } else {
                log.error("AUTH_TIMEOUT received for prev seqid: " + seqid);
            }
        } else if (buffer.startsWith(DISCONNECTED)) {
            // A disconnect event fires only when a matching seqid arrives while ASSOCIATED, so a
            // disconnect already applied by disconnect() fires nothing.
            int seqid = parseSeqid(buffer);
            if (getAssocSeqid() == seqid) { // Off to a good start.
                synchronized (this) {
                    if (state != AccessPoint.ASSOCIATED) {
                        log.debug("DISCONNECTED received !ASSOCIATED.");
                        return;
                    }
                    state = AccessPoint.DISCONNECTED;
                }
                log.info("DISCONNECTED received; seqid: " + seqid + "; firing disconnect.");
                fireDisconnect();
            } else {
                log.info("Ignoring DISCONNECTED for prev seqid - " + buffer);
            }
        } else if (buffer.startsWith("FAIL")) {
            // A FAIL counts only while ASSOCIATING, and then only if it carries no seqid (-1) or
            // the current one; a FAIL for an older request, or one outside an association attempt,
            // is only logged.
            synchronized (this) {
                if (state == AccessPoint.ASSOCIATING) { // Off to a good start.
                    int seqid = parseSeqid(buffer);
                    if (getAssocSeqid() != seqid && seqid != -1) {
                        log.error("Ignoring FAIL with prev seqid - " + seqid);
                    } else {
                        state = AccessPoint.DISCONNECTED;
                        log.error("FAIL received; seqid: " + seqid + "; firing connectFailed.");
                        fireConnectFailed();
                    }
                } else {
                    log.error("FAIL received from wifi daemon.");
                }
            }
        } else if (buffer.startsWith("RQSCAN")) {
            log.info(buffer);
            // "RQSCAN" has six characters, so index 7 skips the prefix and the one character after
            // it.
            ScanResponse resp = new ScanResponse(buffer.substring(7));
            synchronized (this) {
                // Published under the lock; notifyAll wakes a scan(essid, timeout) call blocked in
                // wait.
                scanResp = resp;
                notifyAll(); // wakes a scan(essid, timeout) waiting for this list
            }
            if (resp != null) {
                fireScanResults(resp.getAccessPoints());
            }
        } else if (buffer.startsWith(STATUS)) { //STATUS is on the first connect; first time only!

            // Only the first STATUS after attaching is handled; setting attached also stops send
            // from putting attach requests before packets.
            if (attached == false) {
                // The first time we see a STATUS message.
                log.info(buffer);
                attached = true;
                // ASSOCIATED or COMPLETED anywhere in the text means the daemon is already
                // connected, so the connection is taken over without an event.
                if ((buffer.indexOf(ASSOCIATED) >= 0) || (buffer.indexOf("COMPLETED") >= 0) ) {
                    log.debug("already connected...");
                    essid = parseStringField(SSID_TAG, STATUS, buffer, false);
                    // The BSSID is upper-cased, while the SSID and type keep the case they were
                    // sent in.
                    bssid = parseStringField(BSSID_TAG, STATUS, buffer, true);
                    String type = parseStringField(TYPE_TAG, STATUS, buffer, false);
                    if (essid == null || type == null) {
                        log.error("Invalid STATUS message received from wpa_supplicant; type or essid not found: " + buffer);
                        return;
                    }
                    security = type.toLowerCase();

                    // Adopting the daemon's seqid makes later replies match it, and newAssocSeqid
                    // continues counting from it.
                    int seqid = parseSeqid(buffer);
                    if (seqid > 0) {
                        synchronized (this) {
                            assocSeqid = seqid;
                            state = AccessPoint.ASSOCIATED;
                            log.debug("Already ASSOCIATED to - "
                                      + essid
                                      + " bssid: " + bssid
                                      + " seqid:" + seqid
                                      + " type: " + security);
                        }
                    } else {
                        // The ESSID is cleared so getESSID reports no network; state keeps its
                        // previous value.
                        essid = null;
                        log.error("Invalid seqid returned with STATUS: " +
                                  buffer);
                    }
                } else {
                    // Nothing to report here, the initial state is a disconnected state.
                }
            } else {
                // Later STATUS messages are ignored.
            }
        }
    }

    /**
     * fire a WiFiEvent to the listeners.
     */
    void fireConnect(AccessPoint ap) {
        // The listener interface class is loaded on first use and cached in a static field; the
        // connect event carries the AccessPoint built from the ASSOCIATED reply.
        WiFiEvent event = new WiFiEvent(this, ap);
        event.setMessage(CONNECTED);
        evSupport.fireEvent(wifiConnectionListenerClass == null ? (wifiConnectionListenerClass = loadClass("com.pelnono.platform.wifi.WiFiConnectionListener")) : wifiConnectionListenerClass, "connect", event);
    }

    /**
     * fire a WiFiEvent to the listeners.
     */
    void fireDisconnect() {
        // The disconnect event carries no AccessPoint.
        WiFiEvent event = new WiFiEvent(this);
        event.setMessage(DISCONNECTED);
        evSupport.fireEvent(wifiConnectionListenerClass == null ? (wifiConnectionListenerClass = loadClass("com.pelnono.platform.wifi.WiFiConnectionListener")) : wifiConnectionListenerClass, "disconnect", event);
    }


    /**
     * fire a WiFiEvent to the listeners.
     */
    void fireConnectFailed() {
        // Sent when a FAIL ends a pending association; the event carries no AccessPoint.
        WiFiEvent event = new WiFiEvent(this);
        event.setMessage("CONNECT_FAILED");
        evSupport.fireEvent(wifiConnectionListenerClass == null ? (wifiConnectionListenerClass = loadClass("com.pelnono.platform.wifi.WiFiConnectionListener")) : wifiConnectionListenerClass, "connectFailed", event);
    }

    /**
     * fire a WiFiEvent to the listeners.
     */
    void fireScanResults(AccessPoint[] networks) {
        // The scan event carries the network array from the scan response.
        WiFiEvent event = new WiFiEvent(this,networks);
        event.setMessage("RQSCAN");
        evSupport.fireEvent(wifiConnectionListenerClass == null ? (wifiConnectionListenerClass = loadClass("com.pelnono.platform.wifi.WiFiConnectionListener")) : wifiConnectionListenerClass, "scanResults", event);
    }

    /**
     * fire a WiFiEvent to the listeners.
     */
    void fireTimeout() {
        // Sent when AUTH_TIMEOUT ends a pending association.
        WiFiEvent event = new WiFiEvent(this);
        event.setMessage("TIMEOUT");
        evSupport.fireEvent(wifiConnectionListenerClass == null ? (wifiConnectionListenerClass = loadClass("com.pelnono.platform.wifi.WiFiConnectionListener")) : wifiConnectionListenerClass, "timeout", event);
    }

    /**
     * BSSID of associated access point
     */
    public String getBSSID() {
        // Set by an ASSOCIATED reply or the first STATUS; disconnect and stop do not clear it.
        return bssid;
    }

    /**
     * ESSID of associated access point
     */
    public String getESSID() {
        return essid;
    }

    /**
     * Get the WiFiControl
     */
    public static WiFiControl getInstance() {
        if (wifi == null) {
          try {
              wifi = new WiFiControl();
          } catch (IOException e) {
              log.error("Couldn't create WiFiControl - ", e);
          }
        }
        // Null if the constructor threw, for example when no local port could be bound.
        return wifi;
    }

    /**
     * Security scheme used by the associated ESSID.
     */
    public String getSecurity() {
        return security;
    }

    /**
     * Get state.
     */
    public int getState() {
        return state;
    }

    /**
     * Synchronized so the handler thread reads the value most recently written by associate or
     * STATUS.
     */
    private synchronized int getAssocSeqid() {
        return assocSeqid;
    }

    /**
     * Return sequence number for associate requests.
     */
    private synchronized int newAssocSeqid() {
        // Wraps from 999999 back to 1, so ids stay at six digits or fewer, matching parseSeqid,
        // which reads exactly six characters after the tag.
        if (assocSeqid+1 == 1000000) {
            // Recycle, start over.
            assocSeqid = 1;
        } else {
            assocSeqid++;
        }
        return assocSeqid;
    }

    /**
     * Parse string field from STATUS message.
     */
    private static String parseStringField(String tag, String messageType, String buffer, boolean uppercase) {
        String result = null;
        // lastIndexOf makes the latest occurrence win when a tag repeats; the value runs up to the
        // next newline, so "type=WPA\n" gives "WPA".
        int len = buffer.lastIndexOf(tag);
        if (len == -1) {
            log.error("No " + tag + " in " + messageType +
                " message; buffer - " + buffer);
        } else {
            // Skip tag.
            len = len + tag.length();
            // Skip the tag which may appear more than once;
            // we want the latest value.
            String tmp = buffer.substring(len);
            // Find the end.
            int nlIndex = tmp.indexOf("\n");
            result = tmp.substring(0, nlIndex);
        }
        if (result != null) {
            if (uppercase) {
                // The uppercase flag is set only for the BSSID.
                return result.toUpperCase();
            } else {
                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * Parse sequence id from message.
     */
    private static int parseSeqid(String buffer) {
        // Reads the six characters after "seqid=" as a number, so "seqid=000123" gives 123; no
        // tag, or characters that are not a number, give -1.
        int seqid = -1;
        int tagPos = buffer.indexOf(SEQID_TAG);
        int seqPos = -1;
        if (tagPos >= 0) {
            seqPos = tagPos + SEQID_TAG.length();
            String seqidStr = buffer.substring(seqPos, seqPos+6);
            if (seqidStr != null) {
                log.debug("seqidStr is " + seqidStr + "; it's len is - " +
                    seqidStr.length());
            }
            if (seqidStr != null && seqidStr.length() == 6) {
                try {
                    seqid = Integer.parseInt(seqidStr);
                } catch (NumberFormatException e) {
                    log.error("Invalid AUTH_TIMEOUT received from wpad; " + buffer);
                }
            }
        }
        return seqid;
    }

    /**
     * Remove a wifi listener.
     */
    public void removeWiFiListener(WiFiConnectionListener listener) {
        evSupport.removeEventListener(listener);
    }

    /**
     * Scan for access points, returns immediately,
     * sends WiFiEvent to listeners when list is available.
     */
    public void scan() {
        // Returns without waiting; the list reaches listeners through the scanResults event that
        // dispatch fires.
        DatagramPacket packet = null;
        ScanRequest scanReq = new ScanRequest();
        packet = scanReq.getPacket();
        if (packet == null) {
            log.error("OutOfMemory");
            return;
        }

        synchronized (this) {
            try {
                // Clearing the previous response under the lock before sending means only a reply
                // to this request is seen as new.
                scanResp = null;
                send(packet);
            } catch (IOException e) {
                log.error("Failure sending RQSCAN request.", e);
            }
        }
    }

    /**
     * Scans for access points, for one ESSID when essid is not null, and waits up to timeout
     * seconds for the list; listeners get it as well. Returns an empty list when none came.
     */
    public AccessPoint[] scan(String essid, int timeout) {
        ScanRequest scanReq = (essid == null) ? new ScanRequest() : new ScanRequest(essid);
        DatagramPacket packet = scanReq.getPacket();
        if (packet == null) {
            log.error("OutOfMemory");
            return new AccessPoint[0];
        }

        synchronized (this) {
            try {
                scanResp = null;
                send(packet);
                // The deadline makes the total wait stay near timeout seconds across wakeups; with
                // timeout 5 the wait lasts at most about 5000 ms, and with timeout 0 the loop is
                // skipped and an empty array is returned.
                long end = System.currentTimeMillis() + timeout * 1000L;
                long left = timeout * 1000L;
                while (scanResp == null && left > 0) {
                    // wait releases the lock, which lets dispatch store scanResp and call
                    // notifyAll.
                    wait(left);
                    left = end - System.currentTimeMillis();
                }
            } catch (IOException e) {
                log.error("Failure sending RQSCAN request.", e);
            } catch (InterruptedException e) {
                log.error("Interrupted waiting for RQSCAN results.", e);
            }
            if (scanResp == null) {
                log.error("No RQSCAN results within " + timeout + " s.");
                return new AccessPoint[0];
            }
            // The same array that dispatch passes to listeners in the scanResults event.
            return scanResp.getAccessPoints();
        }
    }

    /**
     * send a datagram packet.
     */
    private void send(DatagramPacket packet) throws IOException {
        // Needs the socket opened by startDaemonHandler; until the first STATUS sets attached,
        // every packet is preceded by an attach request.
        if (!attached) {
            AttachRequest attach = new AttachRequest();
            DatagramPacket aPacket = attach.getPacket();
            aPacket.setAddress(localHost);
            aPacket.setPort(WPA_CONTROL_PORT);
            socket.send(aPacket);
        }
        // Load destination info into packet.
        packet.setAddress(localHost);
        packet.setPort(WPA_CONTROL_PORT);
        socket.send(packet);
    }

    /**
     * Start the WiFiControl daemon handler.
     */
    public synchronized void start() {
        // A running handler is kept as it is, so start only rebinds after stop.
        if (handler != null) {
            return;
        }
        try {
            startDaemonHandler();
        } catch (IOException e) {
            log.error("Couldn't attach to wpa_supplicant - ", e);
        }
    }

    /**
     * Start daemon handler thread.
     */
    private synchronized void startDaemonHandler() throws IOException {
        // Create a datagram socket which will handle incoming messages from
        // the wpa_supplicant.
        // Add 100 to the last port, to pick up where we left off.
        socket = createSocket(lastPort+100, localHost);
        // Both the handler and send use the socket that was just created.
        handler = new SocketHandler(socket);
        handlerThread = new Thread(handler, "WiFi SocketHandler Thread");
        handlerThread.start();
        log.debug("Started SocketHandler thread.");
    }

    /**
     * Stop the daemon handler thread.
     *
     */
    public synchronized void stop() {
        // finish sets the flag and close makes the blocked receive throw, so run returns through
        // its IOException path.
        handler.finish();
        socket.close();
        // Allow resources to be garbage collected.
        handler = null;
        handlerThread = null;
        socket = null;
        // Reset so the next send attaches again; state becomes DISCONNECTED without firing a
        // disconnect event.
        attached = false;
        // Set dummy connection state.
        state = AccessPoint.DISCONNECTED;
    }

    /**
     * SocketHandler thread implementation.
     */
    class SocketHandler implements Runnable {
        /**
         * A reference of its own, so the loop keeps the socket it started with even after the
         * outer field changes.
         */
        private DatagramSocket socket = null;
        private boolean done = false;

        SocketHandler(DatagramSocket socket) {
            this.socket = socket;
        }

        public void run() {
            DatagramPacket packet = null;
            // Each reply is read into this 1024-byte array; DatagramSocket drops the bytes of any
            // longer datagram.
            byte[] data = new byte[1024];
            String buffer = null;

            log.debug("SocketHandler.run() started...");

            // Handle I/O from socket.
            for (;;) {
                // The flag is checked only between receives, so finish takes effect once the
                // current receive returns or fails.
                if (done) {
                    break;
                }
                // Read datagram packet from socket.
                try {
                    // A new packet each pass restores the full buffer length, which receive
                    // shrinks to the size of the last datagram.
                    packet = new DatagramPacket(data, data.length);
                    socket.receive(packet);
                    log.debug("socket.receive(packet) returned OK; len = " +
                        packet.getLength());
                } catch (java.io.IOException e) {
                    log.error("Error reading datagram packets from wpa_supplicant: + " + e);
                    return;
                }
                // Empty datagrams are skipped; any other datagram is decoded as US-ASCII and
                // dispatched on this thread.
                if (packet.getLength() > 0) {
                    // Convert it to a String and let
                    // dispatch() handle it.
                    try {
                        buffer = new String(data, 0, packet.getLength(), "US-ASCII");
                    } catch (java.io.UnsupportedEncodingException e) {
                        log.fatal("No ASCII encoding!!!");
                        done = true;
                    }
                    dispatch(buffer);
                }
            }
            // Allow socket to be garbage collected.
            socket = null;
            log.debug("SocketHandler.run() terminating...");
        }

        /**
         * Only sets the flag; stop also closes the socket to end a receive that is blocked.
         */
        public void finish() {
            done = true;
        }
    }

    /**
     * Cached listener interface class, filled by the first fire call.
     */
    static Class wifiConnectionListenerClass;

    /**
     * ClassNotFoundException is wrapped in the unchecked NoClassDefFoundError, so the fire methods
     * declare no checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch ( ClassNotFoundException e ) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause( e );
        }
    }
}
