package com.pelnono.platform.program;

import com.pelnono.script.Bridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * Pad mode, on the Keeper of the pad failsafe run (-Dbluecove.stack=emulator): the Bluetooth page
 * looks for a keyboard, connects it and switches the radio, on the stand-in keyboard of stubs/
 * and the pad root's btpower and hidd. Needs a display.
 */
public class KeeperPadBluetoothIT extends TestCase
{
    private final File root = new File(System.getProperty("pad.root"));

    private AbstractPepperProgram binder;

    /**
     * With no keyboard about, a scan (which turns the radio on first) finds none; with the
     * stand-in keyboard it finds it by name, connects to its address, and the radio goes off.
     */
    public void testAKeyboardIsFoundConnectedAndTheRadioSwitched() throws Exception
    {
        binder = KeeperRun.padBinderAfterSetup();
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/data/Settings/Bluetooth?sectionId=data/Settings&isPage=true");
        KeeperRun.waitForText(binder, "Look for a keyboard");
        KeeperRun.clickText(binder, "Look for a keyboard");
        waitForStatus(binder.getMessage("Bluetooth.Status.NoBluetooth"));
        assertTrue(new File(root, "var/run/btpower").exists());

        Process keyboard = new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "btkeyboard.KeyboardDevice"}).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(keyboard.getInputStream()));
            String address = out.readLine();
            while (!address.startsWith("keyboard ")) {
                address = out.readLine();
            }
            address = address.substring("keyboard ".length());
            KeeperRun.clickText(binder, "Look for a keyboard");
            for (int i = 0; i < 300 && field("keyboard").length() == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals("EmuDevice" + address, field("keyboard"));

            KeeperRun.clickText(binder, "Connect");
            waitForStatus(binder.getMessage("Bluetooth.Status.ConnectionSuccess"));
            assertEquals(address.replaceAll("(..)(?!$)", "$1:"),
                new String(Files.readAllBytes(new File(root, "var/run/hidd").toPath())).trim());
        } finally {
            keyboard.destroy();
        }

        KeeperRun.clickText(binder, "Bluetooth on/off");
        for (int i = 0; i < 50 && new File(root, "var/run/btpower").exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(new File(root, "var/run/btpower").exists());
        assertEquals(binder.getMessage("PageBar.Bluetooth.Enable"), field("btPower"));
    }

    private String field(String name)
    {
        return String.valueOf(binder.getBrowserContainer().getActiveView().getJSObject()
            .eval("document.getElementsByName('" + name + "').item(0).value"));
    }

    private void waitForStatus(String text) throws Exception
    {
        for (int i = 0; i < 300 && !text.equals(KeeperRun.gsp().getProgressBar().getString()); i++) {
            Thread.sleep(100);
        }
        assertEquals(text, KeeperRun.gsp().getProgressBar().getString());
    }
}
