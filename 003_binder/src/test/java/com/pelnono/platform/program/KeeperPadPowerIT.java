package com.pelnono.platform.program;

import com.pelnono.guiutils.SystemTrayObject;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * Pad mode, power and battery, on the Keeper of the pad's failsafe run (see KeeperPadIT): the
 * Power page sets the dim and sleep times in the pad root's etc/pad-sleep.conf and tells the
 * pad-sleep daemon to read it again (READCONFIG over UDP to 127.0.0.1:3889; this test listens
 * there in the daemon's place), and sets Wi-Fi power save; the reference counts of players
 * that keep the pad awake (NetPlaylist) reach the daemon as SLEEPOFF/SLEEPON and DIMOFF/DIMON;
 * the battery's tray menu shows what the gas gauge (the pad root's proc/gasgauge) says, and a
 * battery at 5 % or less opens the low-battery dialog, which mains power closes. Needs a
 * display.
 */
public class KeeperPadPowerIT extends TestCase
{
    /** The battery is polled every 10 s; a change shows within this many ms. */
    private static final int GAUGE_WAIT = 30000;

    private static final String LOW_BATTERY = "The battery is low. Plug in the power adapter.";

    /** What the pad-sleep daemon's port received, in order. */
    private static final List received = new ArrayList();

    private static DatagramSocket daemon = null;

    private static byte[] sleepConf = null;

    private static byte[] gauge = null;

    private AbstractPepperProgram binder;

    protected void setUp() throws Exception
    {
        if (daemon == null) {
            listen();
            sleepConf = Files.readAllBytes(padFile("etc/pad-sleep.conf").toPath());
            gauge = Files.readAllBytes(padFile("proc/gasgauge").toPath());
        }
        binder = KeeperRun.padBinderAfterSetup();
        synchronized (received) {
            received.clear();
        }
    }

    protected void tearDown() throws Exception
    {
        // the stand-in pad root as the build made it, for the tests after this one
        write("etc/pad-sleep.conf", new String(sleepConf, "UTF-8"));
        write("proc/gasgauge", new String(gauge, "UTF-8"));
    }

    /**
     * The battery's tray menu opens the Power page, which shows the times of pad-sleep.conf; a
     * click on a choice rewrites the file and tells the daemon, and Wi-Fi power save is saved
     * with the page and shown again when the page is.
     */
    public void testThePowerPageSetsTheDimAndSleepTimes() throws Exception
    {
        JPopupMenu menu = openBatteryMenu();
        KeeperRun.click(KeeperRun.find(menu, "Power Settings"));
        hide(menu);
        KeeperRun.waitFor(binder, "data/Settings");
        KeeperRun.waitForText(binder, "Dim the screen after:");
        // as the stand-in pad root has it: dim_time=60, auto-sleep_time=300
        waitForField("powerDim", "1 minute");
        waitForField("powerSleep", "5 minutes");
        waitForField("powerWiFi", "Off");

        KeeperRun.clickText(binder, "Dim the screen after:", "5 minutes");
        waitForField("powerDim", "5 minutes");
        assertEquals("300", sleepConf().getProperty("dim_time"));
        assertEquals("300", sleepConf().getProperty("auto-sleep_time"));
        waitForReceived(new String[] {"READCONFIG"});

        KeeperRun.clickText(binder, "Sleep after:", "20 minutes");
        waitForField("powerSleep", "20 minutes");
        assertEquals("1200", sleepConf().getProperty("auto-sleep_time"));
        assertEquals("300", sleepConf().getProperty("dim_time"));
        waitForReceived(new String[] {"READCONFIG", "READCONFIG"});

        KeeperRun.clickText(binder, "Sleep after:", "Never");
        waitForField("powerSleep", "Never");
        assertEquals("0", sleepConf().getProperty("auto-sleep_time"));
        KeeperRun.clickText(binder, "Dim the screen after:", "30 seconds");
        waitForField("powerDim", "30 seconds");
        assertEquals("30", sleepConf().getProperty("dim_time"));
        waitForReceived(new String[] {"READCONFIG", "READCONFIG", "READCONFIG", "READCONFIG"});

        KeeperRun.clickText(binder, "Wi-Fi power save:", "On");
        waitForField("powerWiFi", "On");
        waitForSaved("<wifiPowerSave>enabled</wifiPowerSave>");
        // Back saves the page and shows its section; the page shows the saved choice again
        KeeperRun.clickText(binder, "Back");
        KeeperRun.waitForText(binder, "Sync Password");
        showPowerPage();
        waitForField("powerWiFi", "On");
        waitForField("powerSleep", "Never");
        waitForSaved("<wifiPowerSave>enabled</wifiPowerSave>");
        KeeperRun.clickText(binder, "Wi-Fi power save:", "Off");
        waitForField("powerWiFi", "Off");
        waitForSaved("<wifiPowerSave>disabled</wifiPowerSave>");
    }

    /**
     * A song that starts from stopped keeps the pad from sleeping (NetPlaylist's SLEEPOFF) until
     * the last claim is released (SLEEPON); the dimming claims are counted the same way.
     */
    public void testTheClaimsToStayAwakeReachTheSleepDaemon() throws Exception
    {
        NetPlaylist playlist = ClientManager.getInstance().getNetPlaylist();
        assertEquals("stopped", 2, playlist.getState());
        assertFalse(KeeperRun.gsp().getPowerSleepOff());
        playlist.setState(0);
        waitForReceived(new String[] {"SLEEPOFF"});
        assertTrue(KeeperRun.gsp().getPowerSleepOff());
        // a second player claims too, and the song stops: the pad stays awake for the other
        KeeperRun.gsp().powerSleepOff(true);
        playlist.setState(2);
        Thread.sleep(1000);
        assertReceived(new String[] {"SLEEPOFF"});
        assertTrue(KeeperRun.gsp().getPowerSleepOff());
        KeeperRun.gsp().powerSleepOff(false);
        waitForReceived(new String[] {"SLEEPOFF", "SLEEPON"});
        assertFalse(KeeperRun.gsp().getPowerSleepOff());

        KeeperRun.gsp().powerSaveOff(true);
        KeeperRun.gsp().powerSaveOff(true);
        waitForReceived(new String[] {"SLEEPOFF", "SLEEPON", "DIMOFF"});
        assertTrue(KeeperRun.gsp().getPowerSaveOff());
        KeeperRun.gsp().powerSaveOff(false);
        Thread.sleep(1000);
        assertReceived(new String[] {"SLEEPOFF", "SLEEPON", "DIMOFF"});
        KeeperRun.gsp().powerSaveOff(false);
        waitForReceived(new String[] {"SLEEPOFF", "SLEEPON", "DIMOFF", "DIMON"});
        assertFalse(KeeperRun.gsp().getPowerSaveOff());
    }

    /**
     * The battery's tray menu shows the gauge's percent and time; at 4 % on battery the
     * low-battery dialog opens, and mains power (ACIN 1) closes it; a full battery shows as
     * charged once the gauge can be read.
     */
    public void testTheBatteryTrayAndTheLowBatteryDialog() throws Exception
    {
        // the stand-in gauge: charging, 80 %, 30 minutes until charged
        JPopupMenu menu = openBatteryMenu();
        assertTrue(menu.isVisible());
        assertNotNull(KeeperRun.find(menu, "80%"));
        assertNotNull(KeeperRun.find(menu, "0:30 until charged"));
        hide(menu);

        write("proc/gasgauge", "VALID:1\nSTATE:0\nACIN:0\nPCTCHARGED:4\nRUNTIME:12\nTIMETOFULL:0\n");
        Window dialog = waitForWindow(LOW_BATTERY, true);
        assertNotNull(KeeperRun.find(dialog, "OK"));
        assertEquals("Low Battery", ((java.awt.Dialog) dialog).getTitle());
        // the menu's items follow on the event thread, after the dialog
        waitForItem(menu, "4%");
        waitForItem(menu, "0:12 remaining");

        write("proc/gasgauge", "VALID:1\nSTATE:1\nACIN:1\nPCTCHARGED:5\nRUNTIME:12\nTIMETOFULL:95\n");
        waitForWindow(LOW_BATTERY, false);
        waitForItem(menu, "1:35 until charged");
        waitForItem(menu, "5%");

        // a full battery the gauge first can't read, then reads, shows as charged
        write("proc/gasgauge", "VALID:0\nSTATE:2\nACIN:1\nPCTCHARGED:100\nRUNTIME:0\nTIMETOFULL:0\n");
        waitForItem(menu, "Checking the battery...");
        write("proc/gasgauge", "VALID:1\nSTATE:2\nACIN:1\nPCTCHARGED:100\nRUNTIME:0\nTIMETOFULL:0\n");
        waitForItem(menu, "Fully charged");
    }

    private static void waitForItem(JPopupMenu menu, String text) throws Exception
    {
        for (int i = 0; i < GAUGE_WAIT / 100 && KeeperRun.find(menu, text) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(items(menu), KeeperRun.find(menu, text));
    }

    /**
     * Listens on the pad-sleep daemon's port, as the daemon does.
     */
    private static void listen() throws Exception
    {
        daemon = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3889));
        Thread t = new Thread("pad-sleep daemon stand-in") {
            public void run() {
                byte[] buf = new byte[256];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        daemon.receive(packet);
                    } catch (Exception e) {
                        return;
                    }
                    synchronized (received) {
                        received.add(new String(packet.getData(), 0, packet.getLength()));
                        received.notifyAll();
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void waitForReceived(String[] expected) throws Exception
    {
        synchronized (received) {
            long end = System.currentTimeMillis() + 10000;
            while (received.size() < expected.length && System.currentTimeMillis() < end) {
                received.wait(500);
            }
        }
        assertReceived(expected);
    }

    private void assertReceived(String[] expected)
    {
        synchronized (received) {
            assertEquals(java.util.Arrays.asList(expected).toString(), received.toString());
        }
    }

    private static File padFile(String path)
    {
        return new File(System.getProperty("pad.root"), path);
    }

    /**
     * Writes a file of the pad root whole at once (the Keeper may read it at any time).
     */
    private static void write(String path, String text) throws Exception
    {
        File file = padFile(path);
        File part = new File(file.getPath() + ".part");
        Files.write(part.toPath(), text.getBytes("UTF-8"));
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.ATOMIC_MOVE);
    }

    private java.util.Properties sleepConf() throws Exception
    {
        java.util.Properties props = new java.util.Properties();
        java.io.InputStream in = new java.io.FileInputStream(padFile("etc/pad-sleep.conf"));
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }

    private SystemTrayObject battery() throws Exception
    {
        SystemTrayObject battery = null;
        for (int i = 0; i < 100 && battery == null; i++) {
            battery = KeeperRun.gsp().getSystemTray().getSystemTrayObject("battery");
            Thread.sleep(battery == null ? 100 : 0);
        }
        assertNotNull("no battery in the tray", battery);
        return battery;
    }

    /**
     * Clicks the battery's tray icon, as the user does, once the gauge has been read.
     *
     * @return its menu, showing
     */
    private JPopupMenu openBatteryMenu() throws Exception
    {
        final SystemTrayObject battery = battery();
        final JPopupMenu menu = battery.getMenu();
        for (int i = 0; i < GAUGE_WAIT / 100 && KeeperRun.find(menu, "Calculating...") != null; i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JButton button = battery.getButton();
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
            }
        });
        for (int i = 0; i < 50 && !menu.isVisible(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the battery's menu didn't open", menu.isVisible());
        return menu;
    }

    /**
     * @return the texts of a menu's items
     */
    private static String items(JPopupMenu menu)
    {
        List texts = new ArrayList();
        for (int i = 0; i < menu.getComponentCount(); i++) {
            if (menu.getComponent(i) instanceof JMenuItem) {
                texts.add(((JMenuItem) menu.getComponent(i)).getText());
            }
        }
        return texts.toString();
    }

    private void hide(final JPopupMenu menu) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                menu.setVisible(false);
            }
        });
    }

    /**
     * Shows the Power page with its link on the Settings section's page.
     */
    private void showPowerPage() throws Exception
    {
        KeeperRun.clickText(binder, "Sync Password", "Power");
        KeeperRun.waitForText(binder, "Dim the screen after:");
    }

    /**
     * Waits for a window other than the main frame holding a text to show, or to go.
     */
    private Window waitForWindow(String text, boolean showing) throws Exception
    {
        Window found = null;
        for (int i = 0; i < GAUGE_WAIT / 100; i++) {
            found = null;
            Window[] all = Window.getWindows();
            for (int w = 0; w < all.length; w++) {
                if (all[w].isShowing() && all[w] != KeeperRun.gsp().getMainFrame()
                    && KeeperRun.find(all[w], text) != null) {
                    found = all[w];
                }
            }
            if ((found != null) == showing) {
                return found;
            }
            Thread.sleep(100);
        }
        fail((showing ? "no window with " : "still a window with ") + text);
        return null;
    }

    /**
     * @return what the page script gives for a text
     */
    private String js(String script) throws Exception
    {
        Object value = binder.getBrowserContainer().getActiveView().getJSObject().eval(script);
        return String.valueOf(value);
    }

    private void waitForField(String name, String text) throws Exception
    {
        // the page's script may not have run yet
        String field = "typeof value == 'undefined' ? '' : value('" + name + "')";
        for (int i = 0; i < 100 && !js(field).equals(text); i++) {
            Thread.sleep(100);
        }
        assertEquals(text, js("value('" + name + "')"));
    }

    /**
     * Waits until a text is in the saved Power page.
     */
    private void waitForSaved(String text) throws Exception
    {
        File page = new File(binder.getBaseDirPath(), "data/Settings/Power.xml");
        String saved = "";
        for (int i = 0; i < 100; i++) {
            saved = page.exists() ? new String(Files.readAllBytes(page.toPath()), "UTF-8") : "";
            if (saved.indexOf(text) >= 0) {
                return;
            }
            Thread.sleep(100);
        }
        fail("no " + text + " in the saved page: " + saved);
    }
}
