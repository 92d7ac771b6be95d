package com.pelnono.platform.program;

import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.server.LocalServer;
import com.pelnono.script.Bridge;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * Pad mode, on a Keeper of its own failsafe run (PAD=true, pad.root on the stand-in pad root of
 * stubs/, the stand-in libraries on java.library.path): the pad's Setup, and the Wi-Fi page on
 * the stand-ins of the Wi-Fi daemon (wpad), DHCP (pump) and NetConfig. Needs a display.
 */
public class KeeperPadIT extends TestCase
{
    private AbstractPepperProgram binder;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.padBinderAfterSetup();
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/data/Settings/Network?sectionId=data/Settings&isPage=true");
        // the page shown may be this one, which loads again
        KeeperRun.waitForPages(binder);
        KeeperRun.waitForText(binder, "Networks:");
        KeeperRun.clickText(binder, "Scan");
        for (int i = 0; i < 100 && networks().indexOf("Office WPA") < 0; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A scan lists the networks in range; an open one connects and gets an address; a WEP one
     * wants a key of the right length; each network connected to is saved.
     */
    public void testTheWiFiPageScansAndConnects() throws Exception
    {
        assertTrue(networks(), networks().indexOf("Open Cafe,") >= 0);
        assertTrue(networks().indexOf("Home WEP") >= 0);

        show("Open Cafe");
        connect();
        waitForSaved("Open Cafe", true);
        for (int i = 0; i < 100 && js("value('wifiAddress')").length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(js("value('wifiAddress')"), js("value('wifiAddress')").length() > 0);

        show("Home WEP");
        KeeperRun.type(binder, "wifiKey", "abc");
        connect();
        waitForField("wifiError", "A WEP key has 5 or 13 characters");
        KeeperRun.type(binder, "wifiKey", "abcde");
        connect();
        waitForSaved("Home WEP", true);
    }

    /**
     * A network added by hand is saved, the shown one deleted, and Clear all asks first; Wi-Fi
     * and auto-connect turn off and on, the tray's menu following, and the choice is saved; the
     * pad goes off line with Wi-Fi and on line again when connected.
     */
    public void testNetworksAreAddedDeletedAndClearedAndTheSwitchesKept() throws Exception
    {
        add("Garden");
        add("Patio");
        show("Garden");
        KeeperRun.clickText(binder, "Delete");
        waitForSaved("Garden", false);
        waitForSaved("Patio", true);

        KeeperRun.clickText(binder, "Clear all");
        Window ask = KeeperRun.window("<html><p>Forget all saved networks?</p></html>");
        KeeperRun.click(KeeperRun.find(ask, "OK"));
        waitForSaved("essid", false);

        // on line: the Binder's local server runs; with Wi-Fi off the pad is off line and it stops
        show("Open Cafe");
        connect();
        waitForOnline(true);
        String power = js("value('wifiPower')");
        JPopupMenu tray = KeeperRun.gsp().getSystemTray().getSystemTrayObject("WIFI").getMenu();
        assertNotNull(KeeperRun.find(tray, power));
        switchWiFi(power);
        for (int i = 0; i < 300 && KeeperRun.find(tray, js("value('wifiPower')")) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(js("value('wifiPower')"), KeeperRun.find(tray, js("value('wifiPower')")));
        waitForOnline(false);
        switchWiFi(js("value('wifiPower')"));
        assertEquals(power, js("value('wifiPower')"));

        KeeperRun.clickText(binder, "Auto-connect on/off");
        waitForSaved("enabled=\"false\"", true);
        KeeperRun.clickText(binder, "Auto-connect on/off");

        // online again, for the tests after this one
        show("Open Cafe");
        connect();
        waitForSaved("Open Cafe", true);
        waitForOnline(true);
    }

    /**
     * Waits for the network monitor to see the pad on line or off line, and the Binder's local
     * server to follow it (NetServiceHelper).
     */
    static void waitForOnline(boolean online) throws Exception
    {
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        LocalServer server = ClientManager.getInstance().getLocalServer();
        for (int i = 0; i < 150 && (monitor.isOnline() != online || server.isRunning() != online); i++) {
            Thread.sleep(100);
        }
        assertEquals(online, monitor.isOnline());
        assertEquals(online, server.isRunning());
    }

    /**
     * Waits for the update checks the Keeper makes by itself, at its start and on coming on line
     * (the first run's), to end; either may wait for the user's OK. The pad is given its time to
     * come on line first: the check on line has begun before the monitor reports it (its listeners
     * run first).
     */
    static void waitForTheUpdateChecksOfItsStart() throws Exception
    {
        for (int i = 0; i < 150 && !NetworkMonitor.getInstance().isOnline(); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 300 && CheckPackageUpdatesAction.isUpdateinProgress(); i++) {
            Window[] all = Window.getWindows();
            for (int w = 0; w < all.length; w++) {
                if (all[w].isShowing() && KeeperRun.find(all[w], "OptionPane.label") != null) {
                    KeeperRun.answer("OK");
                }
            }
            Thread.sleep(100);
        }
        assertFalse(CheckPackageUpdatesAction.isUpdateinProgress());
    }

    /**
     * The tray's Wi-Fi menu connects to a network in range, asking for the key it has none of;
     * a key of the wrong length is refused with its message.
     */
    public void testTheTrayMenuConnectsAskingForTheKey() throws Exception
    {
        JPopupMenu tray = KeeperRun.gsp().getSystemTray().getSystemTrayObject("WIFI").getMenu();
        // a click while a search or connection is under way is let go: the user clicks again
        for (int tries = 0; tries < 5 && keyDialog() == null; tries++) {
            idle();
            // a search builds the menu again: the item shown now
            final AbstractButton office = (AbstractButton) KeeperRun.find(tray, "Office WPA");
            // the item's action waits for the key dialog, so the click doesn't wait for it
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    office.doClick();
                }
            });
            for (int i = 0; i < 30 && keyDialog() == null; i++) {
                Thread.sleep(100);
            }
        }
        Window dialog = KeeperRun.window("Key:");
        final JTextField key = (JTextField) KeeperRun.find(dialog, "JTextField");
        type(key, "short");
        KeeperRun.click(KeeperRun.find(dialog, "Connect"));
        assertNotNull(KeeperRun.find(dialog, "A WPA key has 8 to 63 characters."));
        type(key, "sesame-street");
        KeeperRun.click(KeeperRun.find(dialog, "Connect"));
        waitForSaved("Office WPA", true);
    }

    private Window keyDialog()
    {
        Window[] all = Window.getWindows();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isShowing() && KeeperRun.find(all[i], "Key:") != null) {
                return all[i];
            }
        }
        return null;
    }

    private void type(final JTextField field, final String text) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }

    /**
     * Adds a network by its name with the page's dialog.
     */
    private void add(final String essid) throws Exception
    {
        idle();
        KeeperRun.clickText(binder, "Add a network");
        Window dialog = KeeperRun.window("Network name:");
        type((JTextField) KeeperRun.find(dialog, "JTextField"), essid);
        KeeperRun.click(KeeperRun.find(dialog, "Connect"));
        waitForSaved(essid, true);
    }

    /**
     * Clicks Connect once no connection is under way (its progress window with Stop).
     */
    private void connect() throws Exception
    {
        idle();
        KeeperRun.clickText(binder, "Connect");
    }

    private void idle() throws Exception
    {
        for (int i = 0; i < 300 && busy(); i++) {
            Thread.sleep(100);
        }
        assertFalse("still connecting", busy());
    }

    private boolean busy()
    {
        Window[] all = Window.getWindows();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isShowing() && all[i] != KeeperRun.gsp().getMainFrame()
                && KeeperRun.find(all[i], "Stop") != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a network of the list on the page, with Next as the user does.
     */
    private void show(String essid) throws Exception
    {
        // the list the page holds may be older than the helper's (a new scan lists it again)
        for (int tries = 0; tries < 3 && !js("value('wifiNetwork')").startsWith(essid); tries++) {
            if (tries > 0) {
                KeeperRun.clickText(binder, "Scan");
                Thread.sleep(2000);
            }
            for (int i = 0; i < 5 && !essid.equals(js("String(nets[shown])")); i++) {
                KeeperRun.clickText(binder, "Next");
                Thread.sleep(500);
            }
            for (int i = 0; i < 50 && !js("value('wifiNetwork')").startsWith(essid); i++) {
                Thread.sleep(100);
            }
        }
        waitForField("wifiNetwork", essid);
    }

    /**
     * @return the networks the page lists, each followed by a comma
     */
    private String networks() throws Exception
    {
        // the page's script may not have run yet
        return js("var s = ''; for (var i = 0; typeof nets != 'undefined' && i < nets.length; i++) {"
            + " s += nets[i] + ','; } s");
    }

    /**
     * @return what the page script gives for a text
     */
    private String js(String script) throws Exception
    {
        Object value = binder.getBrowserContainer().getActiveView().getJSObject().eval(script);
        return String.valueOf(value);
    }

    private void waitForField(String name, String start) throws Exception
    {
        for (int i = 0; i < 300 && !js("value('" + name + "')").startsWith(start); i++) {
            Thread.sleep(100);
        }
        assertTrue(js("value('" + name + "')"), js("value('" + name + "')").startsWith(start));
    }

    /**
     * Clicks Wi-Fi on/off until its text changes from the one given: PowerAction lets a click go
     * while a connection's thread is still alive, and the user clicks again.
     */
    private void switchWiFi(String from) throws Exception
    {
        for (int tries = 0; tries < 5 && js("value('wifiPower')").equals(from); tries++) {
            idle();
            KeeperRun.clickText(binder, "Wi-Fi on/off");
            for (int i = 0; i < 50 && js("value('wifiPower')").equals(from); i++) {
                Thread.sleep(100);
            }
        }
        assertFalse(from, js("value('wifiPower')").equals(from));
    }

    /**
     * @return the saved Wi-Fi page, as it lands on disk
     */
    private String saved() throws Exception
    {
        File page = new File(binder.getBaseDirPath(), "data/Settings/Network.xml");
        return page.exists() ? java.net.URLDecoder.decode(new String(Files.readAllBytes(page.toPath())), "UTF-8") : "";
    }

    /**
     * Waits until a text is in the saved Wi-Fi page, or is not.
     */
    private void waitForSaved(String text, boolean present) throws Exception
    {
        String saved = saved();
        // the page may be read while it is written
        for (int i = 0; i < 200 && (saved.indexOf(text) > 0 != present || saved.length() == 0); i++) {
            Thread.sleep(100);
            saved = saved();
        }
        assertEquals(saved, present, saved.indexOf(text) > 0);
    }
}
