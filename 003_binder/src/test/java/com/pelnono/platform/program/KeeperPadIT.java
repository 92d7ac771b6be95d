package com.pelnono.platform.program;

import com.pelnono.script.Bridge;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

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
        binder = KeeperRun.binder();
        if (!KeeperRun.prefsFile(binder).exists()) {
            // a pad's first run sets up its Wi-Fi too
            KeeperRun.waitForText(binder, "Network");
        }
        binder = KeeperRun.binderAfterSetup();
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/data/Settings/Network?sectionId=data/Settings&isPage=true");
        KeeperRun.waitForText(binder, "Networks:");
        KeeperRun.clickText(binder, "Scan");
        for (int i = 0; i < 100 && js("String(nets)").indexOf("Office WPA") < 0; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A scan lists the networks in range; an open one connects and gets an address; a WEP one
     * wants a key of the right length; each network connected to is saved.
     */
    public void testTheWiFiPageScansAndConnects() throws Exception
    {
        assertTrue(js("String(nets)"), js("String(nets)").indexOf("Open Cafe") >= 0);
        assertTrue(js("String(nets)").indexOf("Home WEP") >= 0);

        show("Open Cafe");
        KeeperRun.clickText(binder, "Connect");
        waitForSaved("Open Cafe");
        for (int i = 0; i < 100 && js("value('wifiAddress')").length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(js("value('wifiAddress')"), js("value('wifiAddress')").length() > 0);

        show("Home WEP");
        KeeperRun.type(binder, "wifiKey", "abc");
        KeeperRun.clickText(binder, "Connect");
        waitForField("wifiError", "A WEP key has 5 or 13 characters");
        KeeperRun.type(binder, "wifiKey", "abcde");
        KeeperRun.clickText(binder, "Connect");
        waitForSaved("Home WEP");
    }

    /**
     * A network added by hand is saved, the shown one deleted, and Clear all asks first; Wi-Fi
     * and auto-connect turn off and on, the tray's menu following, and the choice is saved.
     */
    public void testNetworksAreAddedDeletedAndClearedAndTheSwitchesKept() throws Exception
    {
        KeeperRun.clickText(binder, "Add a network");
        Window dialog = KeeperRun.window("Network name:");
        final JTextField essid = (JTextField) KeeperRun.find(dialog, "JTextField");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                essid.setText("Garden");
            }
        });
        KeeperRun.click(KeeperRun.find(dialog, "Connect"));
        waitForSaved("Garden");

        show("Open Cafe");
        KeeperRun.clickText(binder, "Connect");
        waitForSaved("Open Cafe");
        KeeperRun.clickText(binder, "Delete");
        for (int i = 0; i < 50 && saved().indexOf("Open Cafe") >= 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(saved(), saved().indexOf("Open Cafe") < 0);

        KeeperRun.clickText(binder, "Clear all");
        Window ask = KeeperRun.window("Forget all saved networks?");
        KeeperRun.click(KeeperRun.find(ask, "OK"));
        for (int i = 0; i < 50 && saved().indexOf("essid") >= 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(saved(), saved().indexOf("essid") < 0);

        String power = js("value('wifiPower')");
        KeeperRun.clickText(binder, "Wi-Fi on/off");
        waitForFieldChange("wifiPower", power);
        KeeperRun.clickText(binder, "Wi-Fi on/off");
        waitForField("wifiPower", power);

        KeeperRun.clickText(binder, "Auto-connect on/off");
        for (int i = 0; i < 50 && saved().indexOf("enabled=\"false\"") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(saved(), saved().indexOf("enabled=\"false\"") > 0);
        KeeperRun.clickText(binder, "Auto-connect on/off");
    }

    /**
     * Shows a network of the list on the page, with Next as the user does.
     */
    private void show(String essid) throws Exception
    {
        for (int i = 0; i < 5 && !essid.equals(js("String(nets[shown])")); i++) {
            KeeperRun.clickText(binder, "Next");
            Thread.sleep(500);
        }
        assertEquals(essid, js("String(nets[shown])"));
        waitForField("wifiNetwork", essid);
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
        for (int i = 0; i < 100 && !js("value('" + name + "')").startsWith(start); i++) {
            Thread.sleep(100);
        }
        assertTrue(js("value('" + name + "')"), js("value('" + name + "')").startsWith(start));
    }

    private void waitForFieldChange(String name, String from) throws Exception
    {
        for (int i = 0; i < 100 && js("value('" + name + "')").equals(from); i++) {
            Thread.sleep(100);
        }
        assertFalse(from, js("value('" + name + "')").equals(from));
    }

    /**
     * @return the saved Wi-Fi page, as it lands on disk
     */
    private String saved() throws Exception
    {
        File page = new File(binder.getBaseDirPath(), "data/Settings/Network.xml");
        return page.exists() ? java.net.URLDecoder.decode(new String(Files.readAllBytes(page.toPath())), "UTF-8") : "";
    }

    private void waitForSaved(String essid) throws Exception
    {
        for (int i = 0; i < 200 && saved().indexOf(essid) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(saved(), saved().indexOf(essid) > 0);
    }
}
