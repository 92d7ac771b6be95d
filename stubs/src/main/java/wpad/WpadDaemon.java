/*
 * Stand-in for wpad, the pad's Wi-Fi daemon that com.pelnono.platform.wifi.WiFiControl speaks to
 * over UDP on 127.0.0.1:3888. Written from WiFiControl and its message classes, not from any real
 * daemon: it answers ATTACH, RQSCAN, ASSOCIATE and DISCONNECT for the networks listed in
 * <pad root>/etc/wpad/networks, writes its pid to <pad root>/var/run/wpad.pid and keeps
 * <pad root>/proc/net/wireless as Linux writes it for wlan0. No radio is used. It needs nothing
 * but the JDK, so it runs with the stubs classes alone on the class path.
 */
package wpad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * The daemon: <code>java -cp &lt;stubs classes&gt; wpad.WpadDaemon &lt;pad root&gt;</code>.
 * <p>
 * The networks file holds one network a line, fields separated by <code>|</code>:
 * <pre>
 * ESSID|BSSID|channel|signal|security|key
 * </pre>
 * security is open (or none), wep, wpa or wpa2; signal is the link quality 0 to 100, shown in
 * scans and in /proc/net/wireless while associated; key is what the network wants (empty for an
 * open one): for WEP 5 or 13 characters or 10 or 26 hex digits, for WPA a passphrase of 8 to 63
 * characters or 64 hex digits ("0x" before hex digits is allowed). Blank lines and lines starting
 * with # are skipped. The file is read again for each request.
 * <p>
 * Replies go to the port the request came from:
 * <ul>
 * <li><code>ATTACH</code>: <code>STATUS</code> with the current association, if any
 * <li><code>RQSCAN[ essid]</code>: <code>RQSCAN</code> and a line
 * <code>bssid\tfrequency\tsignal\tflags\tessid</code> for each network (or the one named)
 * <li><code>ASSOCIATE\nseqid\nessid\n...</code>: <code>ASSOCIATED</code> when the security and
 * key fit, <code>FAIL seqid=</code> when they don't, <code>AUTH_TIMEOUT seqid=</code> for a
 * network that is not in the file
 * <li><code>DISCONNECT</code>: <code>DISCONNECTED seqid=</code> with the last association's seqid
 * </ul>
 */
public class WpadDaemon
{
    /**
     * The UDP port WiFiControl sends to on 127.0.0.1.
     */
    public static final int PORT = 3888;

    /**
     * WiFiControl reads datagrams into a buffer of this size; longer scan replies are cut at a line.
     */
    private static final int MAX_REPLY = 1024;

    private static final String HEADER =
        "Inter-| sta-|   Quality        |   Discarded packets               | Missed | WE\n"
        + " face | tus | link level noise |  nwid  crypt   frag  retry   misc | beacon | 22\n";

    private final File root;
    private final DatagramSocket socket;
    private Network current = null;
    private String lastSeqid = "000000";
    private volatile boolean closed = false;

    /**
     * Binds 127.0.0.1:3888 and marks wlan0 present and not associated in /proc/net/wireless.
     *
     * @param root the folder standing for the pad's root
     * @throws IOException if the port is taken or the file can't be written
     */
    public WpadDaemon(File root) throws IOException
    {
        this.root = root;
        socket = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
        writeWireless(0);
    }

    /**
     * Writes this process's pid to &lt;pad root&gt;/var/run/wpad.pid.
     */
    public void writePid() throws IOException
    {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        write(new File(root, "var/run/wpad.pid"), (at > 0 ? name.substring(0, at) : name) + "\n");
    }

    /**
     * Answers requests until {@link #close()}.
     */
    public void serve() throws IOException
    {
        byte[] data = new byte[MAX_REPLY];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                socket.receive(packet);
                String request = new String(data, 0, packet.getLength(), "US-ASCII");
                String reply = answer(request);
                if (reply == null && closed) {
                    return;
                }
                System.err.println("wpad: " + brief(request) + " -> "
                    + (reply == null ? "(not known, no reply)" : brief(reply)));
                if (reply != null) {
                    byte[] bytes = reply.getBytes("US-ASCII");
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (closed) {
                    return;
                }
                throw e;
            }
        }
    }

    /**
     * Stops serving: frees the port, removes wlan0 from /proc/net/wireless (the card is out) and
     * the pid file.
     */
    public synchronized void close()
    {
        closed = true;
        socket.close();
        current = null;
        try {
            write(new File(root, "proc/net/wireless"), HEADER);
        } catch (IOException e) {
            System.err.println("wpad: " + e);
        }
        new File(root, "var/run/wpad.pid").delete();
    }

    /**
     * The reply to one request, or null for a request this daemon doesn't know.
     */
    synchronized String answer(String request) throws IOException
    {
        if (closed) {
            return null;
        } else if (request.startsWith("ATTACH")) {
            if (current == null) {
                return "STATUS\nwpa_state=DISCONNECTED\n";
            }
            // bssid= before ssid=: WiFiControl takes the last "ssid=" in the message.
            return "STATUS\nwpa_state=COMPLETED\nbssid=" + current.bssid + "\nssid=" + current.essid
                + "\ntype=" + current.type() + "\nseqid=" + lastSeqid + "\n";
        } else if (request.startsWith("RQSCAN")) {
            String essid = request.length() > 7 ? request.substring(7) : null;
            StringBuffer reply = new StringBuffer("RQSCAN\n");
            List networks = readNetworks();
            for (int i = 0; i < networks.size(); i++) {
                Network net = (Network) networks.get(i);
                String line = net.bssid + "\t" + net.frequency() + "\t" + net.signal + "\t"
                    + net.flags() + "\t" + net.essid + "\n";
                if ((essid == null || essid.equals(net.essid))
                    && reply.length() + line.length() <= MAX_REPLY) {
                    reply.append(line);
                }
            }
            return reply.length() > 7 ? reply.toString() : "RQSCAN\nNo APs found\n";
        } else if (request.startsWith("ASSOCIATE")) {
            return associate(request.split("\n", -1));
        } else if (request.startsWith("DISCONNECT")) {
            drop();
            return "DISCONNECTED seqid=" + lastSeqid;
        }
        return null;
    }

    /**
     * ASSOCIATE, seqid, essid, then an empty line or APSCAN, and the security line
     * (WEPO:, WEPS:, WPA: or WPA2: and the key, quoted when it isn't hex) when there is a key.
     */
    private String associate(String[] lines) throws IOException
    {
        if (lines.length < 3 || !lines[1].matches("[0-9]{6}")) {
            return "FAIL";
        }
        String seqid = lines[1];
        String keyLine = null;
        for (int i = 3; i < lines.length; i++) {
            if (lines[i].length() > 0 && !lines[i].equals("APSCAN")) {
                keyLine = lines[i];
            }
        }
        drop();
        lastSeqid = seqid;
        Network net = null;
        List networks = readNetworks();
        for (int i = 0; i < networks.size() && net == null; i++) {
            if (((Network) networks.get(i)).essid.equals(lines[2].trim())) {
                net = (Network) networks.get(i);
            }
        }
        if (net == null) {
            return "AUTH_TIMEOUT seqid=" + seqid;
        }
        if (!net.accepts(keyLine)) {
            return "FAIL seqid=" + seqid;
        }
        current = net;
        writeWireless(net.signal);
        return "ASSOCIATED\nseqid=" + seqid + "\nbssid=" + net.bssid + "\nessid=" + net.essid
            + "\ntype=" + net.type();
    }

    /**
     * Ends the current association: wlan0 stays, with no link.
     */
    private void drop() throws IOException
    {
        if (current != null) {
            current = null;
            writeWireless(0);
        }
    }

    /**
     * The networks in &lt;pad root&gt;/etc/wpad/networks; none when the file is missing.
     */
    private List readNetworks() throws IOException
    {
        List networks = new ArrayList();
        File file = new File(root, "etc/wpad/networks");
        if (!file.exists()) {
            System.err.println("wpad: no " + file);
            return networks;
        }
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                    continue;
                }
                try {
                    networks.add(new Network(line));
                } catch (IllegalArgumentException e) {
                    System.err.println("wpad: skipped " + e.getMessage());
                }
            }
        } finally {
            in.close();
        }
        return networks;
    }

    /**
     * Writes /proc/net/wireless with a wlan0 row of the given link quality, in the kernel's
     * columns (the quality sits at characters 14 to 16).
     */
    private void writeWireless(int quality) throws IOException
    {
        String row = " wlan0: 0000  " + column(quality) + ".  " + column(quality == 0 ? 0 : quality - 100)
            + ".  " + column(quality == 0 ? 0 : -95) + ".  "
            + "     0      0      0      0      0        0\n";
        write(new File(root, "proc/net/wireless"), HEADER + row);
    }

    /**
     * Writes a file whole, through a temporary file, so a reader never sees half of it.
     */
    private static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        Writer out = new FileWriter(tmp);
        try {
            out.write(text);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("can't write " + file);
        }
    }

    /**
     * A number right-aligned in three characters.
     */
    private static String column(int value)
    {
        String text = "  " + value;
        return text.substring(text.length() - 3);
    }

    /**
     * The first three lines of a message on one line, for the log (an ASSOCIATE's key is left out).
     */
    private static String brief(String message)
    {
        String[] lines = message.split("\n");
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length && i < 3; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }

    /**
     * Serves the pad root given as the only argument until the process is killed.
     *
     * @param args the folder standing for the pad's root
     */
    public static void main(String[] args)
    {
        if (args.length != 1) {
            System.err.println("usage: java wpad.WpadDaemon <pad root>");
            System.exit(2);
        }
        try {
            final WpadDaemon daemon = new WpadDaemon(new File(args[0]));
            daemon.writePid();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run()
                {
                    daemon.close();
                }
            });
            daemon.serve();
        } catch (IOException e) {
            System.err.println("wpad: " + e);
            System.exit(1);
        }
    }
}
