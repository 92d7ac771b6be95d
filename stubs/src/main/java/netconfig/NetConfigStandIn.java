/*
 * Stand-in for the work behind libnetconfig, the pad's native network library used by
 * com.pelnono.platform.wifi.NetConfig. The stand-in library (stubs/src/main/c/netconfig.c) hands
 * each native method to call() here. Nothing on this machine is changed: an interface's settings
 * are kept as one file a setting under <pad root>/var/lib/netconfig/<interface>/ (address,
 * netmask, broadcast, hwaddr, up, powersave), so wlan0, which this machine lacks, exists for the
 * pad code with the address the pump stand-in or a static configuration gave it. An interface
 * without such a folder is reported from this machine (java.net.NetworkInterface). A gateway set
 * goes to <pad root>/proc/net/route, which NetConfig reads.
 */
package netconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * The plain work of libnetconfig on a folder standing for the pad's root (system property
 * pad.root). Run as a program, <code>lease &lt;pad root&gt; &lt;interface&gt;</code> gives the
 * interface this machine's first IPv4 address (127.0.0.1 when there is none), its gateway and DNS,
 * as a DHCP client would, and <code>release &lt;pad root&gt; &lt;interface&gt;</code> takes them
 * away; the pump stand-in runs it.
 */
public class NetConfigStandIn
{
    /** What an address reads as when there is none. */
    private static final String NO_ADDRESS = "0.0.0.0";

    /** What a hardware address reads as when there is none. */
    private static final String NO_HW_ADDRESS = "00:00:00:00:00:00";

    /** The header line of /proc/net/route. */
    private static final String ROUTE_HEADER =
            "Iface\tDestination\tGateway\tFlags\tRefCnt\tUse\tMetric\tMask\tMTU\tWindow\tIRTT";

    /**
     * Does one native call of NetConfig.
     * 
     * @param netConfig the NetConfig instance for the getters (its setter receives the value),
     *        else null
     * @param op the native method's name
     * @param ifname the interface
     * @param arg the value to set ("true" or "false" for setInterfaceStatus), a WiFiPowerSave for
     *        the power-save calls, or "pid sig" for kill
     * @return null on success, else the error message
     */
    public static String call(final Object netConfig, final String op, final String ifname,
            final Object arg)
    {
        return (String) AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                try
                {
                    return doCall(netConfig, op, ifname, arg);
                }
                catch (Exception e)
                {
                    return ifname + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        });
    }

    private static String doCall(Object netConfig, String op, String ifname, Object arg)
            throws Exception
    {
        if (op.equals("initIDs"))
        {
            return null;
        }
        if (op.startsWith("nGet"))
        {
            // nGetAddress -> setting "address", handed to NetConfig.setAddress
            String name = op.substring(4);
            String value = get(ifname, name.toLowerCase());
            Method m = netConfig.getClass().getDeclaredMethod("set" + name, new Class[] { String.class });
            m.setAccessible(true);
            m.invoke(netConfig, new Object[] { value });
            return null;
        }
        if (op.equals("nSetGateway"))
        {
            setGateway(ifname, (String) arg);
            return null;
        }
        if (op.startsWith("nSet"))
        {
            set(ifname, op.substring(4).toLowerCase(), (String) arg);
            return null;
        }
        if (op.equals("setInterfaceStatus"))
        {
            set(ifname, "up", "true".equals(arg) ? "1" : "0");
            return null;
        }
        if (op.equals("setWiFiPowerSave"))
        {
            String[] getters = { "isEnabled", "getMulticast", "getPeriod", "getTimeout" };
            StringBuffer value = new StringBuffer();
            for (int i = 0; i < getters.length; i++)
            {
                value.append(arg.getClass().getMethod(getters[i], new Class[0]).invoke(arg, new Object[0]));
                value.append(i < getters.length - 1 ? " " : "");
            }
            set(ifname, "powersave", value.toString());
            return null;
        }
        if (op.equals("getWiFiPowerSave"))
        {
            String[] values = read(ifname, "powersave", "false false -1 -1").split(" ");
            arg.getClass().getMethod("setEnabled", new Class[] { boolean.class }).invoke(arg,
                    new Object[] { Boolean.valueOf(values[0]) });
            arg.getClass().getMethod("setMulticast", new Class[] { boolean.class }).invoke(arg,
                    new Object[] { Boolean.valueOf(values[1]) });
            arg.getClass().getMethod("setPeriod", new Class[] { int.class }).invoke(arg,
                    new Object[] { Integer.valueOf(values[2]) });
            arg.getClass().getMethod("setTimeout", new Class[] { int.class }).invoke(arg,
                    new Object[] { Integer.valueOf(values[3]) });
            return null;
        }
        if (op.equals("kill"))
        {
            String[] pidSig = ((String) arg).split(" ");
            Process p = Runtime.getRuntime().exec(new String[] { "kill", "-" + pidSig[1], pidSig[0] });
            return p.waitFor() == 0 ? null : "kill " + arg + " failed";
        }
        return "not known here: " + op;
    }

    /**
     * The pad root (system property pad.root), or "" for none.
     */
    private static String root()
    {
        return System.getProperty("pad.root", "");
    }

    /**
     * The folder holding an interface's settings.
     */
    private static File dir(String ifname)
    {
        return new File(root() + "/var/lib/netconfig/" + ifname);
    }

    /**
     * Reads one setting of an interface: from its folder if it has one, else from this machine.
     * 
     * @param ifname the interface
     * @param name address, netmask, broadcast or hwaddress
     * @return the value ("0.0.0.0" for none)
     * @throws IOException when there is no such interface
     */
    public static String get(String ifname, String name) throws IOException
    {
        if (name.equals("hwaddress"))
        {
            name = "hwaddr";
        }
        String none = name.equals("hwaddr") ? NO_HW_ADDRESS : NO_ADDRESS;
        if (dir(ifname).isDirectory())
        {
            return read(ifname, name, none);
        }
        NetworkInterface ni = NetworkInterface.getByName(ifname);
        if (ni == null)
        {
            throw new IOException("No such device");
        }
        if (name.equals("hwaddr"))
        {
            byte[] hw = ni.getHardwareAddress();
            if (hw == null || hw.length == 0)
            {
                return none;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hw.length; i++)
            {
                String b = Integer.toHexString(hw[i] & 0xff).toUpperCase();
                sb.append(i > 0 ? ":" : "").append(b.length() < 2 ? "0" : "").append(b);
            }
            return sb.toString();
        }
        InterfaceAddress ia = ipv4(ni);
        if (ia == null)
        {
            return none;
        }
        if (name.equals("address"))
        {
            return ia.getAddress().getHostAddress();
        }
        if (name.equals("netmask"))
        {
            return netmask(ia.getNetworkPrefixLength());
        }
        return ia.getBroadcast() == null ? none : ia.getBroadcast().getHostAddress();
    }

    /**
     * An interface's first IPv4 address, or null.
     */
    private static InterfaceAddress ipv4(NetworkInterface ni)
    {
        List list = ni.getInterfaceAddresses();
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            InterfaceAddress ia = (InterfaceAddress) it.next();
            if (ia.getAddress() instanceof Inet4Address)
            {
                return ia;
            }
        }
        return null;
    }

    /**
     * The dotted netmask of a prefix length, e.g. 24 gives 255.255.255.0.
     */
    private static String netmask(int prefix)
    {
        long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        return (mask >> 24) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "."
                + (mask & 0xff);
    }

    private static String read(String ifname, String name, String none) throws IOException
    {
        File f = new File(dir(ifname), name);
        if (!f.exists())
        {
            return none;
        }
        BufferedReader in = new BufferedReader(new FileReader(f));
        try
        {
            String line = in.readLine();
            return line == null || line.trim().length() == 0 ? none : line.trim();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Records one setting of an interface under the pad root.
     * 
     * @throws IOException when there is no pad root or the file can't be written
     */
    public static void set(String ifname, String name, String value) throws IOException
    {
        if (root().length() == 0)
        {
            throw new IOException("no pad root (pad.root), nothing set");
        }
        File d = dir(ifname);
        d.mkdirs();
        FileWriter w = new FileWriter(new File(d, name));
        try
        {
            w.write(value == null ? "" : value);
            w.write("\n");
        }
        finally
        {
            w.close();
        }
    }

    /**
     * Replaces the interface's routes in <pad root>/proc/net/route by one default route through
     * the gateway (none for an empty or 0.0.0.0 gateway).
     */
    private static void setGateway(String ifname, String gateway) throws IOException
    {
        if (root().length() == 0)
        {
            throw new IOException("no pad root (pad.root), nothing set");
        }
        File route = new File(root() + "/proc/net/route");
        List lines = new ArrayList();
        lines.add(ROUTE_HEADER);
        if (route.exists())
        {
            BufferedReader in = new BufferedReader(new FileReader(route));
            String line;
            in.readLine();
            while ((line = in.readLine()) != null)
            {
                if (!line.startsWith(ifname + "\t"))
                {
                    lines.add(line);
                }
            }
            in.close();
        }
        if (gateway != null && gateway.trim().length() > 0 && !gateway.trim().equals(NO_ADDRESS))
        {
            byte[] b = InetAddress.getByName(gateway.trim()).getAddress();
            StringBuffer hex = new StringBuffer();
            for (int i = b.length - 1; i >= 0; i--)
            {
                String h = Integer.toHexString(b[i] & 0xff).toUpperCase();
                hex.append(h.length() < 2 ? "0" : "").append(h);
            }
            lines.add(ifname + "\t00000000\t" + hex + "\t0003\t0\t0\t0\t00000000\t0\t0\t0");
        }
        route.getParentFile().mkdirs();
        FileWriter w = new FileWriter(route);
        for (Iterator it = lines.iterator(); it.hasNext();)
        {
            w.write(it.next() + "\n");
        }
        w.close();
    }

    /**
     * This machine's default gateway from /proc/net/route, or null.
     */
    private static String machineGateway() throws IOException
    {
        File route = new File("/proc/net/route");
        if (!route.exists())
        {
            return null;
        }
        BufferedReader in = new BufferedReader(new FileReader(route));
        String line;
        String result = null;
        while (result == null && (line = in.readLine()) != null)
        {
            String[] cols = line.trim().split("\\s+");
            if (cols.length > 2 && cols[1].equals("00000000") && cols[2].length() == 8)
            {
                long gw = Long.parseLong(cols[2], 16);
                result = (gw & 0xff) + "." + ((gw >> 8) & 0xff) + "." + ((gw >> 16) & 0xff) + "."
                        + ((gw >> 24) & 0xff);
            }
        }
        in.close();
        return result;
    }

    /**
     * Run by the pump stand-in: <code>lease|release &lt;pad root&gt; &lt;interface&gt;</code>.
     * lease also writes this machine's name servers to &lt;pad root&gt;/etc/resolv.conf.
     * 
     * @param args the arguments
     * @throws Exception when a file can't be written
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3 || !(args[0].equals("lease") || args[0].equals("release")))
        {
            System.err.println("usage: lease|release <pad root> <interface>");
            System.exit(2);
        }
        System.setProperty("pad.root", args[1]);
        String ifname = args[2];
        if (args[0].equals("release"))
        {
            set(ifname, "address", NO_ADDRESS);
            setGateway(ifname, null);
            return;
        }
        String address = "127.0.0.1";
        String netmask = "255.0.0.0";
        String broadcast = "127.255.255.255";
        for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();)
        {
            NetworkInterface ni = (NetworkInterface) e.nextElement();
            InterfaceAddress ia = ipv4(ni);
            if (ni.isUp() && !ni.isLoopback() && ia != null)
            {
                address = ia.getAddress().getHostAddress();
                netmask = netmask(ia.getNetworkPrefixLength());
                broadcast = ia.getBroadcast() == null ? NO_ADDRESS : ia.getBroadcast().getHostAddress();
                break;
            }
        }
        set(ifname, "address", address);
        set(ifname, "netmask", netmask);
        set(ifname, "broadcast", broadcast);
        set(ifname, "up", "1");
        setGateway(ifname, machineGateway());
        File resolv = new File("/etc/resolv.conf");
        FileWriter w = new FileWriter(args[1] + "/etc/resolv.conf");
        w.write("; written by the pump stand-in from this machine's /etc/resolv.conf\n");
        if (resolv.exists())
        {
            BufferedReader in = new BufferedReader(new FileReader(resolv));
            String line;
            while ((line = in.readLine()) != null)
            {
                if (line.startsWith("nameserver") || line.startsWith("search"))
                {
                    w.write(line + "\n");
                }
            }
            in.close();
        }
        w.close();
    }
}
