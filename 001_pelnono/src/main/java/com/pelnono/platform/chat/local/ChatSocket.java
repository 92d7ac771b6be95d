package com.pelnono.platform.chat.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Communicates with a TCP socket.
 */
public final class ChatSocket implements Runnable {
    private static Log log = LogFactory.getLog("com.pelnono.platform.chat");

    // Number of characters read from the stream at a time.
    private static final int READ_BUFFER_SIZE = 4096;

    private Socket socket = null;
    private LocalService localService = null;

    // Reads data from the socket.
    private BufferedReader in = null;
    private Writer out = null;

    // Socket owner
    private String username = null;

    // Don't need extra notifications on second shutdown. 
    private boolean ignoreSecondShutdown = false;

    /**
     * Creates a chat socket for a locally initiated session.
     *
     * @param username String the username for the connection.
     * @param socket Socket opened socket.
     * @throws IOException thrown if there is a problem initializing the socket.
     */
    ChatSocket(final String username, final Socket socket) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("ChatSocket created for - ").append(username).
                    append("; locally initiated session.").toString());
        }
        // Stores instance of chat implementation.
        localService = LocalService.getInstance();

        this.socket = socket;
        this.username = username;
        // This socket initiated the connection, so it must provide
        // input and output streams.
        out = new OutputStreamWriter(socket.getOutputStream());
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    /**
     * Initializes the socket as a remotely initiated chat.  All
     * arguments are provided.
     *
     * @param username String caller's username.
     * @param socket Socket opened socket.
     * @param in BufferedReader open socket stream.
     * @param out Writer open socket stream.
     */
    ChatSocket(final String username, final Socket socket,
               final BufferedReader in, final Writer out) {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("ChatSocket created for - ").append(username).
                    append("; remote initiated session.").toString());
        }
        // Stores instance of chat implementation.
        localService = LocalService.getInstance();

        this.socket = socket;
        this.username = username;
        this.out = out;
        this.in = in;
    }

    Writer getWriter(){
        return out;
    }

    /**
     * Main socket handler method.  Handles socket input until
     * the stream ends or there is a protocol error and the socket
     * is unusable.
     *
     * @throws IOException thrown if there is a communication problem.
     */
    void handleSocket() throws IOException {
        char[] data = null;
        int readLen = -1;
        int totalLen = 0;

        ArrayList infoLines = null;
        MessageInfo messageInfo = null;
        String tmpLine = null;
        String messageBody = null;

        while (true) {
            infoLines = new ArrayList();
            // Accumulate the header data.
            while ((tmpLine = in.readLine()) != null && (tmpLine.length() != 0)) {
                infoLines.add(tmpLine);
            }

            // If the stream ended, shutdown the communication channel.
            if (tmpLine == null) {
                shutdown(true);
                return;
            }

            // Parse the header info.
            try {
                messageInfo = new MessageInfo(infoLines);
            } catch (BadMessageException bme) {
                log.error(new StringBuffer().append("Bad message error - ").append(bme).toString());
                shutdown(true);
                return;
            }

            totalLen = messageInfo.getLength();

            if (totalLen < 0) {
                log.error(new StringBuffer().append("Incorrect Content-Length - ").
                        append(totalLen).toString());
                shutdown(true);
                return;
            }

            data = new char[Math.min(totalLen, READ_BUFFER_SIZE)];
            StringBuffer body = new StringBuffer(data.length);
            // A single read may return fewer characters than requested.
            readLen = 0;
            int count;
            while (readLen < totalLen
                    && (count = in.read(data, 0, Math.min(data.length, totalLen - readLen))) != -1) {
                body.append(data, 0, count);
                readLen += count;
            }
            if (readLen != totalLen) {
                log.error(new StringBuffer().append("Incorrect Content-Length - ").
                        append(totalLen).append(" readLen - ").append(readLen).
                        toString());
                shutdown(true);
                return;
            }
            messageBody = body.toString();

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Incoming message, sender - ").
                        append(messageInfo.getSender()).append(" message - ").append(messageBody).toString());
            }

            // Pass the info to the chat service.
            localService.handleIncoming(messageInfo, messageBody);
        }
    }

    /** Calls handleSocket. */
    public void run() {
        try {
            handleSocket();
        } catch (IOException ioe) {
            log.error(new StringBuffer().append("handleSocket() Exception - ").append(ioe).toString());

            shutdown(true);
        }
    }

    /**
     * Shuts down the socket without removing it from the chat implementation map.
     */
    void hardShutdown() {
        ignoreSecondShutdown = true;

        shutdown(false);
    }

    /**
     * Shuts down the socket.
     *
     * @param removeFromList boolean remove this socket from the chat implementation map if true.
     */
    void shutdown(final boolean removeFromList) {
        try {
            socket.close();
        } catch (IOException ioe) {
            log.error(new StringBuffer().
                    append("Exception thrown closing socket - ").
                    append(ioe).toString());
        } finally {
            if (removeFromList && !ignoreSecondShutdown) {
                localService.removeChatSocket(username);
            }
        }
    }
}
