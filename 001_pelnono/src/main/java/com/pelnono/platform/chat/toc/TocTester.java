package com.pelnono.platform.chat.toc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class TocTester {

    // class variables
    private static final String HOST = System.getProperty("toc.host", "alien");
    private static final int PORT = 8500;
    private static final String FLAPON = "FLAPON\n\r\n\r";
    private static final String PROMPT = "toc_tester: ";
    private static final String CONFIG_USAGE = 
        "usage: config BgroupN/buddy1,buddyN Pbuddy1,buddyN Dbuddy1,buddyN M1|2|3|4";
    private static final String IM_USAGE = "usage: im buddy message T|F ";
    private static final String UPDATE_USAGE = 
        "usage: update buddy T|F [<eviltime> <loggedin time> <idle time>] U|XXX";

    private static BufferedReader br = 
        new BufferedReader(new InputStreamReader(System.in));
    private static boolean runFlag = true;

    private static boolean clientFlag = false;

    private static TocTester tester = null;

    private Socket socket = null;
    private Thread listenerThread = null;
    private Thread serverThread = null;

    private volatile OutputStream socketOut = null;
    private volatile InputStream socketIn = null;

    public static void main(String[] args) {

        if (args.length == 1) {
            if (args[0].equals("-client")) {
                clientFlag = true;
            }
        }

        if (clientFlag) {
            System.out.println("toc_tester started as client.");
        } else {
            System.out.println("toc_tester started as server.");
        }

        tester = new TocTester();
    }

    //````````````
    // TocTester
    //____________
    TocTester() {

        if (clientFlag) {
            connect();
            SocketHandler listener = new SocketHandler();
            listenerThread = new Thread(listener);
            listenerThread.start();
        } else {
            serverThread = new Thread(new ChatServer());
            serverThread.start();
        }

        mainLoop();
    }

    //````````
    // config
    //````````
    void config(String cmdLine) throws IOException {

        FlapHeader header = null;
        TocConfigMsg msg = null;

        ArrayList groups = null;

        // tokenize string
        StringTokenizer tk = new StringTokenizer(cmdLine, " ");
        int numTokens = tk.countTokens();

        // must be >= 2
        if (numTokens < 2) {
            System.out.println(
                PROMPT + "invalid command(1), " + CONFIG_USAGE);
            return;
        }

        tk.nextToken(); // command

        String data = null;
        String seq = null;
        int seqnum = 1;
        String arg = null;
        String argLine = null;
        String groupname = null;
        String username = null;
        String userList = null;
        StringTokenizer atk = null;
        
        
        StringBuffer result = new StringBuffer();
        result.append("CONFIG:");
                
        while (tk.hasMoreTokens()) {

            arg = tk.nextToken();

            // get group name list

            if (arg.startsWith("B")) {  // buddy list
                int slashIndex = arg.indexOf("/");
                if (slashIndex > 0) {

                    // get group name
                    groupname = arg.substring(1, slashIndex);
                    result.append("g " + groupname + "\n");
                    
                    // get user list
                    userList = arg.substring(slashIndex + 1);
                    atk = new StringTokenizer(userList, ",");
                    
                    // parse user names
                    while (atk.hasMoreTokens()) {
                        username = atk.nextToken();
                        result.append("b " + username + "\n");
                    }
                } else {
                    System.out.println("Bad config format(2), " + 
                        CONFIG_USAGE);
                    System.out.print(PROMPT);
                    return;
                }
            } else if (arg.startsWith("P")) { // permit list
                
            } else if (arg.startsWith("D")) {
                
            } else if (arg.startsWith("M")) {
                result.append("m " + arg.substring(1));
            } else if (arg.startsWith("S")){ // security
                
            } else {
                System.out.println("Not supported");
            }            
        }
        
        data = result.toString();
        header = new FlapHeader((byte) 2,
            seqnum, data.length());
        try {
            msg = new TocConfigMsg(header, data);
        } catch (Exception e) { //BadTocMessage
            System.out.println(PROMPT + "bad config command - " + e);
            return;
        }

        socketOut.write(msg.getHeader().getBytes());
        socketOut.write(msg.getData().getBytes());
    }

    //`````````
    // connect
    //`````````
    private void connect() {
        
        System.out.println(PROMPT + "connect called.");

        // open connection to server
        try {
            socket = new Socket(HOST, PORT);

            // get input and output streams
            socketIn = socket.getInputStream();
            socketOut = socket.getOutputStream();

        } catch (IOException ie) {
            System.out.println("IOException thrown opening connection " +
                "to server - " + ie);
            System.exit(0);
        }

    }

    //`````
    // im
    //`````
    void im(String cmdLine) throws IOException {

        FlapHeader header = null;
        TocImInMsg msg = null;

        String data = null;
        String seq = null;
        int seqnum = 1;

        StringBuffer result = new StringBuffer();
        result.append("IM_IN:");

        // get username
        int index = cmdLine.indexOf(" ");
        if (index <= 0) {   // invalid command
            System.out.println(PROMPT + "invalid command(2); " + IM_USAGE);  
            return;
        }

        String args = cmdLine.substring(index+1);

        index = args.indexOf("\"");

        int lastQuote = args.lastIndexOf("\"");

        if (lastQuote <= index) {   // Bad message parameter.
            System.out.println(
                PROMPT + "invalid command(3); " + IM_USAGE);  
            return;
        }

        String username = args.substring(0, Math.max(index-1, 0));

        if ((username == null) || (username.length() <= 0)) {  
            System.out.println(
                PROMPT + "invalid command(4); " + IM_USAGE);  
            return;
        }

        result.append(username);
        result.append(":");

        String message = args.substring(index+1, lastQuote);

        if ((message == null) || (message.length() <= 0)) {  
            System.out.println(
                PROMPT + "invalid command(5); " + IM_USAGE);  
            return;
        }

        if (args.length() > lastQuote+1) {
            String autoReply = args.substring(lastQuote+2);

            if ((autoReply != null) &&
                (autoReply.equalsIgnoreCase("T") ||
                autoReply.equalsIgnoreCase("F"))) {

                result.append(autoReply + ":");
            } else {
                result.append("F:");
            }
        } else {
            result.append("F:");
        }

        result.append("<html><body>" + message + "</body></html>");

        data = result.toString();
        header = new FlapHeader((byte) 2,
            seqnum, data.length());

        try {
            msg = new TocImInMsg(header, data);
        } catch (Exception e) { //BadTocMessage
            System.out.println(PROMPT + "bad im command - " + e);
            return;
        }

        socketOut.write(msg.getHeader().getBytes());
        socketOut.write(msg.getData().getBytes());
    }

    //``````````
    // mainLoop
    //``````````
    void mainLoop() {
        String cmd = null;

        while (runFlag) {

            // get input
            System.out.print(PROMPT);

            try {
                cmd = br.readLine();
                if (cmd == null) {
                    quit();
                    break;
                }
                if (socketOut == null && !cmd.startsWith("q")) {
                    System.out.println(PROMPT + "no client connected yet - " + cmd);
                    continue;
                }

                if (cmd.equals("flapon")) {  // FLAPON
                    socketOut.write("FLAPON\r\n\r\n".getBytes());
                } else if (cmd.equals("signon_frame")) {
                    signonFrame();
                } else if (cmd.equals("sign_on")) {   // send sign on message
                    signonReply();
                } else if (cmd.startsWith("nick")) {  // nick message
                    nick(cmd);
                } else if (cmd.startsWith("config")) {  // config message
                    config(cmd);
                } else if (cmd.startsWith("update")) {  // update buddy message
                    update(cmd);
                } else if (cmd.startsWith("im")) {  // im  message
                    im(cmd);
                } else {
                    System.out.println(
                        PROMPT + "command not yet support - " + cmd);
                }
            } catch (IOException e) {
                System.out.println("IOException thrown " + e);
                quit();
            }

            if (cmd.startsWith("q")) {
                quit();
            }
        }
    }

    //```````
    // nick
    //```````
    void nick(String cmdLine) throws IOException {

        FlapHeader header = null;
        TocNickMsg msg = null;

        StringTokenizer tk = new StringTokenizer(cmdLine, " ");
        int numTokens = tk.countTokens();

        String name = null;
        String data = null;
        String seq = null;
        int seqnum = 1;

        tk.nextToken(); // command

        switch (numTokens) {
        case 2: // no sequence number
            name = tk.nextToken();
            break;
        case 3: // with sequence number
            seq = tk.nextToken();
            try {
                seqnum = Integer.parseInt(seq);
            } catch (NumberFormatException e) {
                System.out.println(
                    "Bad sequence number given, usage: nick [seqnum] name");
                System.out.print(PROMPT);
                seqnum = 1;
            }
            name = tk.nextToken();
            break;
        default:
            System.out.println("Invalid command, usage: nick [seqnum] name");
            System.out.println(PROMPT);
            return;
        }

        data = "NICK:" + name;
        header = new FlapHeader((byte) 2,
            seqnum, data.length());

        try {
            msg = new TocNickMsg(header, data);
        } catch (Exception e) { //BadTocMessage
            System.out.println(PROMPT + "bad nick command - " + e);
            return;
        }

        socketOut.write(msg.getHeader().getBytes());
        socketOut.write(msg.getData().getBytes());

    }

    //``````````````
    // signonFrame
    //``````````````
    void signonFrame() throws IOException {

        FlapHeader header = null;
        TocSignonFrameMsg msg = null;

        // send fake signon frame if this is a server
        if (!clientFlag) {
            String data = new String("\0\0\0\u0001");

            header = 
                new FlapHeader((byte) 1, 1, data.length());
            try {
                msg = new TocSignonFrameMsg(header, data);
            } catch (BadTocMessageException e) {
                System.out.println(PROMPT + "bad signon frame" + e);
                System.exit(0);
            }
        } else {
            System.out.println(PROMPT + "signon_frame is only sent by the server");
            return;
        }

        socketOut.write(msg.getHeader().getBytes());
        socketOut.write(msg.getData().getBytes());

    }

    //`````````````
    // signonReply
    //`````````````
    void signonReply() throws IOException {

        FlapHeader header = null;
        TocSignonReplyMsg msg = null;

        header = new FlapHeader(
            (byte) 2, 1, 
            TocSignonReplyMsg.makeData().length());

        msg = new TocSignonReplyMsg(header);

        socketOut.write(msg.getHeader().getBytes());
        socketOut.write(msg.getData().getBytes());
       
    }

    //`````````````````
    // startSocketThread
    //`````````````````
    void startSocketThread() {
        System.out.println(PROMPT + "startSocketThread.");
        SocketHandler listener = new SocketHandler();
        listenerThread = new Thread(listener);
        listenerThread.start();
    }

    //````````
    // update
    //````````
    void update(String cmdLine) throws IOException {

        FlapHeader header = null;
        TocUpdateBuddyMsg msg = null;

        // tokenize string
        StringTokenizer tk = new StringTokenizer(cmdLine, " ");
        int numTokens = tk.countTokens();

        // must be >= 2
        if (numTokens < 2) {
            System.out.println(PROMPT + 
                "invalid command(1); " + UPDATE_USAGE);
            return;
        }

        tk.nextToken(); // command

        String data = null;
        String seq = null;
        int seqnum = 1;
        String flags = null;
        String username = null;
        String onlineFlag = null;
        String num = null;

        StringBuffer result = new StringBuffer();
        result.append("UPDATE_BUDDY:");
                
        username = tk.nextToken();

        if ((username == null) || (username.length() <= 0)) {  
            System.out.println(
                PROMPT + "invalid command(2); " + UPDATE_USAGE);
            return;
        }

        result.append(username);
        result.append(":");
        
        onlineFlag = tk.hasMoreTokens() ? tk.nextToken() : null;

        if (onlineFlag == null) {
            System.out.println(PROMPT + 
                "invalid command(4); " + UPDATE_USAGE);
            return;
        }

        if (!onlineFlag.equalsIgnoreCase("F") &
            !onlineFlag.equalsIgnoreCase("T")) {

            System.out.println(PROMPT + 
                "invalid command(2); " + UPDATE_USAGE);
            return;
        }

        result.append(onlineFlag.toUpperCase() + ":");

        // 3 more numbers expected
        for (int i = 0; i < 3; i++) {
            
            num = tk.hasMoreTokens() ? tk.nextToken() : null;
            if (num != null) {
                try {
                    Integer.parseInt(num);
                    result.append(num + ":");
                } catch (NumberFormatException e) {
                    System.out.println(PROMPT + "invalid command(3); " + 
                        UPDATE_USAGE);
                    return;
                }
            } else {    // use default of 0
                result.append("0:");
            }
        }

        if (tk.hasMoreTokens()) {   // optional "U"
            flags = tk.nextToken();
            if ((flags.length() == 1) && (flags.equalsIgnoreCase("u"))) {
                result.append(" UU");
            } else {
                result.append(flags);
            }
        } else {    // use default U
            result.append(" U");
        }
                
        data = result.toString();
        header = new FlapHeader((byte) 2,
            seqnum, data.length());
        try {
            msg = new TocUpdateBuddyMsg(header, data);
        } catch (Exception e) { //BadTocMessage
            System.out.println(PROMPT + "bad update command - " + e);
            return;
        }

        socketOut.write(msg.getHeader().getBytes());
        socketOut.write(msg.getData().getBytes());

    }
    //``````
    // quit
    //``````
    void quit() {
        runFlag = false;
        System.exit(0);
    }

    //```````````````````
    // class SocketHandler
    //___________________
    class SocketHandler implements Runnable {

        private String data = null;
        private byte[] header = new byte[6];
        private InputStream in = socketIn;

        //`````
        // run
        //`````
        public void run() {

            while (runFlag) {

                try {
                    // get header data
                    if ((header[0] = (byte) in.read()) == 42) {
                        header[1] = (byte) in.read();
                        header[2] = (byte) in.read();
                        header[3] = (byte) in.read();
                        header[4] = (byte) in.read();
                        header[5] = (byte) in.read();

                        // process the message, ignore the FLAP 
                        // headers seq number

                        FlapHeader flapHdr = null;
                        try {
                            flapHdr = new FlapHeader(header);
                        } catch (BadFlapHeaderException e) {
                            System.out.println(e);
                            return;
                        }

                        int dataLen = flapHdr.getLength();
                        int readLen = 0;
                        int offset = 0;
                        byte[] data = new byte[dataLen];

                        while ((readLen != dataLen) && runFlag) {
                            int count = in.read(data, offset, dataLen - readLen);
                            if (count < 0) {
                                throw new IOException("connection closed");
                            }
                            readLen += count;
                            offset += count;
                        }

                        try {
                            TocMessage msg = 
                                TocMessageFactory.parse(flapHdr, 
                                                        new String(data));
                            // a client command, which the factory doesn't build, as it came
                            System.out.println("\n" + (msg != null ? msg : new String(data)));
                            System.out.print(PROMPT);
                        } catch (BadTocMessageException e) {
                            System.out.println(e);
                            break;
                        }
                    } else if (header[0] == 70) {
                        System.out.println("\nFLAPON received");
                        System.out.print(PROMPT);

                        // clear buffer
                        int rem = FLAPON.length() - 1;
                        for (int i = 0; i < rem; i++) {
                            in.read();
                        }
                    } else {
                        System.out.println("Non-FLAP packet received");
                        System.exit(0);
                    }
                } catch (IOException e) {
                    System.out.println("SocketHandler - Socket closed..");
                    runFlag = false;
                    break;
                }
            }
        }
    }

    //``````````````````
    // class ChatServer
    //__________________
    class ChatServer implements Runnable {

        private ServerSocket serverSocket;
        private boolean keepGoing = true; // to stop the server
        boolean autoSyncReceive = false; // don't want to automatically sync 
                                         // when receive so turned off

        //`````````````
        // ChatServer
        //`````````````
        public ChatServer() {        
        }

        //`````
        // run
        //`````
        public void run() {

            try {

                try {
                    serverSocket = new ServerSocket(PORT);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println(PROMPT + "could not listen on port " + PORT);
                    System.exit(0);
                }

                // infinite loop to wait for connections
                while (keepGoing) {

                    System.out.println("Listening for a connection...");

                    try {
                        // accept connection
                        socket = serverSocket.accept();

                        // stop requested while waiting
                        if (!keepGoing) {
                            break;
                        }

                        socketOut = socket.getOutputStream();
                        socketIn = socket.getInputStream();

                        // create a thread for this connection
                        Thread t = new Thread(new SocketHandler());
                        t.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } finally {
                handleStop();
            }
        }

        //``````````
        // stopServer
        //``````````
        public void stopServer() {
            keepGoing = false;
            handleStop();
        }

        //``````````
        // handleStop
        //``````````
        private void handleStop() {

            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (socketOut != null) {
                    socketOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
