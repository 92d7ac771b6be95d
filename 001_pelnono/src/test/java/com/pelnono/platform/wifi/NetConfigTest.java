package com.pelnono.platform.wifi;

import com.pelnono.platform.util.Env;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * NetConfig on the stand-in libnetconfig (stubs/target/native, on java.library.path) with a pad
 * root in the test's working folder: wlan0, which this machine lacks, keeps what is set; other
 * interfaces are this machine's.
 */
public class NetConfigTest extends TestCase {

    /**
     * NetConfig reads the route and resolv.conf paths once, so every test uses this one root.
     */
    private static final File ROOT = new File("padroot-netconfig").getAbsoluteFile();

    protected void setUp() throws IOException {
        System.setProperty(Env.PAD_ROOT_PROPERTY, ROOT.getPath());
        new File(ROOT, "etc").mkdirs();
        new FileWriter(new File(ROOT, "etc/resolv.conf")).close();
        new File(ROOT, "proc/net/route").delete();
    }

    protected void tearDown() {
        System.clearProperty(Env.PAD_ROOT_PROPERTY);
    }

    /**
     * A static configuration of wlan0 reads back: address, netmask, broadcast, the gateway from
     * the pad root's route table and the name servers and domains from its resolv.conf; a cleared
     * address reads 0.0.0.0.
     */
    public void testConfigureWlan0ReadsBack() {
        NetConfig nc = NetConfig.getInstance();
        assertNull(nc.configureNetwork(new NetParams("10.1.2.3", "255.255.255.0",
                "10.1.2.53", "10.1.2.1", "example.org", "10.1.2.255")));
        assertEquals("10.1.2.3", nc.getIPAddress());
        assertEquals("255.255.255.0", nc.getNetmask());
        assertEquals("10.1.2.255", nc.getBroadcastAddress());
        assertEquals("10.1.2.1", NetConfig.getDefaultGateway());
        assertEquals("10.1.2.53", NetConfig.getNameservers());
        assertEquals("example.org", NetConfig.getSearchDomains());
        nc.clearAddress();
        assertEquals("0.0.0.0", nc.getAddress());
    }
}
