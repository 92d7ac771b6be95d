/*
 * Runs the wpad daemon in this process on a thread of its own, with the sample networks file
 * copied into wpad-root, and drives the WiFiControl singleton against it. The test registers
 * itself as a WiFiConnectionListener: the callbacks record the latest event through fired(), and
 * waitFor() blocks on the same monitor until one arrives. tearDown removes the listener and
 * disconnects before closing the daemon, so the shared singleton carries no listener or
 * association into the next test.
 */
package com.pelnono.platform.wifi;

import com.pelnono.platform.util.FileUtils;

import java.io.File;

import junit.framework.TestCase;

import wpad.WpadDaemon;

/**
 * WiFiControl against the stand-in wpad daemon (stubs/), run in this process on a pad root in
 * target/test-run holding the sample networks of stubs/pad-root: "Open Cafe" (open, quality 62),
 * "Home WEP" (key abcde) and "Office WPA" (passphrase sesame-street).
 */
public class WiFiControlTest extends TestCase implements WiFiConnectionListener
{
    private final File root = new File("wpad-root");
    private final WiFiControl wifi = WiFiControl.getInstance();
    private WpadDaemon daemon;
    private String eventName;
    private WiFiEvent event;

    protected void setUp() throws Exception
    {
        // Each setUp copies the sample networks file in before the daemon starts on that root.
        FileUtils.copyFile(new File("../../../stubs/pad-root/etc/wpad/networks"),
            new File(root, "etc/wpad/networks"), false);
        // the port of the daemon the test before closed may take a moment to come free
        for (int i = 0; daemon == null; i++) {
            try {
                daemon = new WpadDaemon(root);
            } catch (java.net.BindException e) {
                // After 50 retries, about five seconds of 100 ms sleeps, the BindException is
                // rethrown and the test fails in setUp.
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        daemon.writePid();
        new Thread("wpad") {
            public void run()
            {
                try {
                    // serve runs on its own thread so that scan and associate calls from the test
                    // can reach the daemon. An exception there is only printed, and the test then
                    // fails on its own assertions.
                    daemon.serve();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        wifi.addWiFiListener(this);
    }

    protected void tearDown() throws Exception
    {
        wifi.removeWiFiListener(this);
        wifi.disconnect();
        daemon.close();
    }

    public void testScanConnectDisconnect() throws Exception
    {
        // A scan with a null name returns all three sample networks, in the order Open Cafe, Home
        // WEP, Office WPA. Naming one returns just that network.
        AccessPoint[] aps = wifi.scan(null, 5);
        assertEquals(3, aps.length);
        assertEquals("Open Cafe", aps[0].getESSID());
        assertTrue(aps[0].isOpen());
        assertEquals("00:16:01:0A:00:01", aps[0].getBSSID());
        assertEquals(62, aps[0].getSignalStrength());
        assertTrue(aps[1].isWEP());
        assertEquals("wpa", aps[2].securityToString());
        assertEquals("Home WEP", wifi.scan("Home WEP", 5)[0].getESSID());

        // associate returns ASSOCIATING at once, and the connect event arrives later through the
        // listener, so getState is checked only after waitFor.
        assertEquals(AccessPoint.ASSOCIATING, wifi.associate(aps[0]));
        assertEquals("Open Cafe", waitFor("connect").getAccessPoint().getESSID());
        assertEquals(AccessPoint.ASSOCIATED, wifi.getState());

        // Associating with a second network while connected to the first is allowed and brings a
        // fresh connect event.
        aps[1].setKey("abcde");
        wifi.associate(aps[1]);
        assertEquals("wep", waitFor("connect").getAccessPoint().securityToString());
        assertEquals("Home WEP", wifi.getESSID());

        wifi.disconnect();
        assertEquals(AccessPoint.DISCONNECTED, wifi.getState());
    }

    public void testWrongKeyAndUnknownNetwork() throws Exception
    {
        AccessPoint[] aps = wifi.scan(null, 5);
        // abcdf differs from the network's key, so association ends in connectFailed and the state
        // falls back to DISCONNECTED.
        aps[1].setKey("abcdf");
        wifi.associate(aps[1]);
        waitFor("connectFailed");
        assertEquals(AccessPoint.DISCONNECTED, wifi.getState());

        aps[2].setKey("open-sesame");
        wifi.associate(aps[2]);
        waitFor("connectFailed");

        // An ESSID that no scan reported ends in a timeout event rather than connectFailed.
        wifi.associate(new AccessPoint("Nowhere"));
        waitFor("timeout");
        assertEquals(AccessPoint.DISCONNECTED, wifi.getState());
    }

    /**
     * Waits up to 5 s in 500 ms slices. If no event came, eventName is still null and assertEquals
     * fails, naming the expected event. Clearing eventName makes the next waitFor wait for a new
     * event. Only the latest event is kept, so two events fired before one read leave just the
     * second.
     */
    private synchronized WiFiEvent waitFor(String name) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        while (eventName == null && System.currentTimeMillis() < end) {
            wait(500);
        }
        assertEquals(name, eventName);
        WiFiEvent result = event;
        eventName = null;
        return result;
    }

    /**
     * Called from the listener callbacks on whatever thread delivers them, and synchronized with
     * waitFor on this test object. notifyAll wakes the waiting test.
     */
    private synchronized void fired(String name, WiFiEvent e)
    {
        eventName = name;
        event = e;
        notifyAll();
    }

    /**
     * Scan results are not recorded, so they never overwrite an event a test is waiting for.
     */
    public void scanResults(WiFiEvent e)
    {
    }

    public void connect(WiFiEvent e)
    {
        fired("connect", e);
    }

    public void connectFailed(WiFiEvent e)
    {
        fired("connectFailed", e);
    }

    public void disconnect(WiFiEvent e)
    {
        fired("disconnect", e);
    }

    public void timeout(WiFiEvent e)
    {
        fired("timeout", e);
    }
}
