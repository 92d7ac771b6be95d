package com.pelnono.platform.program;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * A pad2 (PAD2=true, pad.root on the stand-in pad root of stubs/), on a Keeper of its own: "Check
 * for updates" on the Programs page offers the pad's system update, which the stand-in of pup
 * (usr/bin/pup under the pad root) reports and applies once var/lib/pup/available names it,
 * recording it in var/lib/pup/installed.
 * Needs a display.
 */
public class KeeperPadUpdateIT extends TestCase
{
    private static final String RPM = "pepper-update-1.1-1.rpm";

    private AbstractPepperProgram binder;

    private File lib = new File(System.getProperty("pad.root"), "var/lib/pup");

    protected void setUp() throws Exception
    {
        binder = KeeperRun.padBinderAfterSetup();
        // a check of the Keeper's own would let the test's clicks go
        KeeperPadIT.waitForTheUpdateChecksOfItsStart();
        lib.mkdirs();
        new File(lib, "installed").delete();
        write(new File(lib, "available"), RPM + "\n");
    }

    protected void tearDown() throws Exception
    {
        new File(lib, "rc-c").delete();
        new File(lib, "rc-u").delete();
        new File(lib, "available").delete();
        write(new File(System.getProperty("pad.root"), "proc/ac"), "1\n");
    }

    /**
     * The check lists the stand-in's update (its size); Update applies it.
     */
    public void testThePadUpdateIsListedAndApplied() throws Exception
    {
        Window dialog = checkForUpdates();
        assertEquals("A system update of 1 MB is available.",
            ((JLabel) KeeperRun.find(dialog, "JLabel")).getText());
        KeeperRun.click(KeeperRun.find(dialog, "Update"));
        assertEquals("The system update is complete.", KeeperRun.answer("OK"));
        assertEquals(RPM + "\n", read(new File(lib, "installed")));
    }

    /**
     * The tool failing: a check that can't sync, an install that fails; and no update on battery.
     */
    public void testThePadUpdateFailures() throws Exception
    {
        write(new File(lib, "rc-c"), "6\n");
        showPrograms();
        KeeperRun.clickText(binder, "Check for updates");
        assertTrue(KeeperRun.answer("OK").startsWith("Could not reach the update server"));
        new File(lib, "rc-c").delete();

        write(new File(lib, "rc-u"), "7\n");
        KeeperRun.click(KeeperRun.find(checkForUpdates(), "Update"));
        assertEquals("The system update could not be installed.", KeeperRun.answer("OK"));

        write(new File(System.getProperty("pad.root"), "proc/ac"), "0\n");
        KeeperRun.click(KeeperRun.find(checkForUpdates(), "Update"));
        assertTrue(KeeperRun.answer("OK").startsWith("Plug in the power adapter"));
        assertFalse(new File(lib, "installed").exists());
    }

    /**
     * Clicks "Check for updates" on the Programs page and waits for the pad update dialog.
     */
    private Window checkForUpdates() throws Exception
    {
        showPrograms();
        KeeperRun.clickText(binder, "Check for updates");
        return KeeperRun.window("Later");
    }

    private void showPrograms() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                binder.showPage("data/package", "data/package");
            }
        });
        KeeperRun.waitFor(binder, "data/package");
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception
    {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
