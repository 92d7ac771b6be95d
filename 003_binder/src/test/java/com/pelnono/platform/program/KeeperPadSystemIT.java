package com.pelnono.platform.program;

import com.pelnono.script.Bridge;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * Pad mode, on the Keeper of the pad failsafe run: the Date and Time and System pages, the debug
 * menu's Reset and the logs export, the check for updates, on the stand-in tools of the pad root.
 * Needs a display.
 */
public class KeeperPadSystemIT extends TestCase
{
    private AbstractPepperProgram binder;

    private File root = new File(System.getProperty("pad.root"));

    protected void setUp() throws Exception
    {
        binder = KeeperRun.padBinderAfterSetup();
    }

    /**
     * The time zone set on the page goes to the pad's tool, and the tray clock and the page
     * follow it; a date and time typed are set with the pad's tool, and the network time is
     * asked of the time server setting.
     */
    public void testTheClockFollowsTheTimeZoneSet() throws Exception
    {
        show("Date", "Time zone:");
        for (int i = 0; i < 30 && js("value('zone')").indexOf("Tokyo") < 0; i++) {
            KeeperRun.clickText(binder, "Next zone");
        }
        KeeperRun.clickText(binder, "Set time zone");
        waitForFile("etc/timezone", "Asia/Tokyo");
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // the tray shows the time every 2 s: Tokyo's time now, as a minute may turn meanwhile
        String tokyo = null;
        String shown = null;
        for (int i = 0; i < 50
            && !(tokyo = " " + format.format(new Date())).equals(shown = tray()); i++) {
            Thread.sleep(100);
        }
        assertEquals(tokyo, shown);

        KeeperRun.clickText(binder, "Change");
        KeeperRun.type(binder, "date", "1/2/2027");
        KeeperRun.type(binder, "time", "3:04 AM");
        KeeperRun.clickText(binder, "Set");
        waitForFile("var/lib/peppertime", "1/2/2027 3:04 AM");

        new File(root, "var/lib/rdate").delete();
        KeeperRun.clickText(binder, "Get network time");
        waitForFile("var/lib/rdate", "localhost");
    }

    /**
     * With no system update on offer (pup has none), Check for updates goes on to the programs'
     * check, and a second click checks again.
     */
    public void testCheckForUpdatesWithNoSystemUpdateChecksTheProgramsEachTime() throws Exception
    {
        // on line, for the programs' check
        KeeperPadIT.waitForOnline(true);
        KeeperPadIT.waitForTheUpdateChecksOfItsStart();
        File log = new File(root, "var/log/pup.log");
        log.delete();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                binder.showPage("data/package", "data/package");
            }
        });
        KeeperRun.waitFor(binder, "data/package");
        for (int i = 0; i < 2; i++) {
            KeeperRun.clickText(binder, "Check for updates");
            KeeperRun.click(KeeperRun.find(KeeperRun.window("All programs are up to date."), "OK"));
        }
        assertEquals("pup -c\npup -c\n", new String(Files.readAllBytes(log.toPath())));
    }

    /**
     * The System page shows the pad root's processor, memory and serial number (the Registration
     * page its serial number too); it recalibrates the touchscreen and exports the logs, the
     * pad's with the Keeper's, in Logs/pepperlogs.zip.
     */
    public void testTheSystemPageShowsThePadAndExportsTheLogs() throws Exception
    {
        show("System", "Serial number:");
        for (int i = 0; i < 50 && js("value('serial')").length() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("stand-in processor", js("value('cpu')"));
        assertEquals("STANDIN-0001", js("value('serial')"));
        // total from the pad root's proc/cmdline (mem=128m), used as total less this machine's
        // free memory (the stand-in free prints this machine's rows)
        String[] memory = js("value('memory')").split(", ");
        assertEquals("128 MB", memory[0]);
        long free = freeKiB() * 1024;
        long shownFree = (128L << 20) - NumberFormat.getInstance().parse(memory[1]).longValue();
        assertTrue(memory[1] + " for " + free, Math.abs(shownFree - free) < free / 10);
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/data/Setup/Registration?sectionId=data/Setup&isPage=true");
        KeeperRun.waitForText(binder, "Send registration");
        ready("submitRegistration");
        String serial = "document.getElementsByName('serial').item(0).value";
        for (int i = 0; i < 50 && !js(serial).equals("STANDIN-0001"); i++) {
            Thread.sleep(100);
        }
        assertEquals("STANDIN-0001", js(serial));
        show("System", "Serial number:");

        File calibrated = new File(root, "var/log/recalibrate.log");
        long before = calibrated.length();
        KeeperRun.clickText(binder, "Recalibrate the touchscreen");
        for (int i = 0; i < 50 && calibrated.length() == before; i++) {
            Thread.sleep(100);
        }
        assertTrue(calibrated.length() > before);

        File zip = new File(ClientManager.getInstance().getPepperHome(), "Logs/pepperlogs.zip");
        zip.delete();
        KeeperRun.clickText(binder, "Export logs");
        KeeperRun.click(KeeperRun.find(KeeperRun.window("Cancel"), "Cancel"));
        ZipFile logs = new ZipFile(zip);
        String names = "";
        for (java.util.Enumeration e = logs.entries(); e.hasMoreElements(); ) {
            names += e.nextElement() + ",";
        }
        logs.close();
        // the Keeper's logs, then the pad's
        assertTrue(names, names.indexOf(".log,") < names.indexOf("wpad.log,"));
    }

    /**
     * The debug menu's Reset asks first: No leaves the pad as it is, Yes runs the pad's tool.
     */
    public void testResetRunsItsToolAfterTheConfirm() throws Exception
    {
        File reset = new File(root, "var/log/reset.log");
        long before = reset.length();
        reset(false);
        assertEquals(before, reset.length());
        reset(true);
        for (int i = 0; i < 50 && reset.length() == before; i++) {
            Thread.sleep(100);
        }
        assertTrue(reset.length() > before);
    }

    /**
     * @return the free memory of this machine, from the "Mem:" row of free -k
     */
    private static long freeKiB() throws Exception
    {
        Process free = new ProcessBuilder(new String[] {"free", "-k"}).start();
        String rows = new String(free.getInputStream().readAllBytes(), "UTF-8");
        free.waitFor();
        return Long.parseLong(rows.substring(rows.indexOf("Mem:") + 4).trim().split("\\s+")[2]);
    }

    private void reset(boolean yes) throws Exception
    {
        // the confirm is modal, so the action is not waited for
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                binder.getAction("Reset").actionPerformed(null);
            }
        });
        String prompt = binder.getMessage("ResetAction.Prompt");
        KeeperRun.click(KeeperRun.find(KeeperRun.window(prompt), yes ? "Yes" : "No"));
    }

    private void show(String page, String text) throws Exception
    {
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/data/Settings/" + page + "?sectionId=data/Settings&isPage=true");
        KeeperRun.waitForText(binder, text);
        ready("nextZone");
    }

    /**
     * Waits for the shown page's script to define a function.
     */
    private void ready(String function) throws Exception
    {
        for (int i = 0; i < 50 && !"function".equals(script("typeof " + function)); i++) {
            Thread.sleep(100);
        }
    }

    private String script(String script) throws Exception
    {
        try {
            return js(script);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private String tray()
    {
        return KeeperRun.gsp().getSystemTray().getSystemTrayObject("TimeLabel").getButton().getText();
    }

    private String js(String script) throws Exception
    {
        // the page's script is there once it has loaded
        for (int i = 0; i < 50 && binder.getBrowserContainer().getActiveView().getJSObject() == null; i++) {
            Thread.sleep(100);
        }
        Object value = binder.getBrowserContainer().getActiveView().getJSObject().eval(script);
        return String.valueOf(value);
    }

    private void waitForFile(String path, String text) throws Exception
    {
        File file = new File(root, path);
        String found = "";
        for (int i = 0; i < 50 && !found.equals(text); i++) {
            Thread.sleep(100);
            found = file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : "";
        }
        assertEquals(text, found);
    }
}
