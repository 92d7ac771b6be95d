/*
 * Installs, launches and removes the WebBrowser package on a running Keeper, driving the Binder's
 * Programs page (data/package), pepper: URLs, dialogs and the flag panel through KeeperRun. It
 * then checks the Keeper home and the listing XML files. launch waits for the process with ID and
 * for its first page, and quit sends PackageQuit and waits for the process to end; tests quit
 * before deleting, moving or updating the program. tearDown stops any update site, removes
 * pup.conf, quits a running program and deletes installed programs. Waits poll every 100 ms for 50
 * to 200 tries.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.PepperTabPanel;
import com.pelnono.platform.launch.KeeperUpdateDialog;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.actions.ShowPepperPageAction;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.ServerProperties;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * Programs as packages on the running Keeper (KeeperRun): the WebBrowser package 004 builds
 * (../004_webbrowser/target/package) installed, launched, switched to by its flag, renamed, quit
 * and deleted, as the Binder's pages and window do it. Needs a display.
 */
public class KeeperUserProgramsIT extends TestCase
{
    /**
     * The package's process id, also the name of its folder in the Keeper home (see installed()).
     */
    private static final String ID = "WebBrowser-1";

    /**
     * Relative, so the tests must run from the 003_binder folder.
     */
    private static final File PACKAGE = new File("../004_webbrowser/target/package");

    private AbstractPepperProgram binder;

    /**
     * The update site a test starts; null when none runs, and tearDown stops it.
     */
    private KeeperRun.Site updates;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.binderAfterSetup();
    }

    /**
     * Quits the program and deletes what the test installed, with the Programs page's action.
     */
    protected void tearDown() throws Exception
    {
        KeeperRun.closeWindows();
        if (updates != null) {
            // Stopped here too, so a failed test leaves no server running.
            updates.server.stop(0);
        }
        // Null deletes pup.conf and reloads the server properties, so the next test starts with no
        // update server.
        pointAtUpdateServer(null);
        // quit asserts that the process ends, so it is called only when one runs.
        if (ProcessMgr.getInstance().getProcess(ID) != null) {
            quit();
        }
        // deletePrograms works on the Programs page, which must show first.
        showPage("data/package");
        KeeperRun.deletePrograms(binder);
    }

    public void testAProgramLaunchesFromItsDescriptorAndSwitchesByItsFlag() throws Exception
    {
        launch(ppld());
        assertTrue(KeeperRun.gsp().isActiveFlag(ID));
        // The descriptor is kept in the install folder.
        assertTrue(new File(installed(), "package.ppld").exists());

        // the Binder's flag, then the program's
        clickFlag(0);
        waitForVisible(binder);
        // The Binder's Programs page lists the program.
        KeeperRun.waitForText(binder, "WebBrowser");
        clickFlag(1);
        waitForVisible(program());

        // renamed from its own page: the Programs page and the flag follow
        KeeperRun.clickText(program(), "Rename this program");
        KeeperRun.answer("Surfer");
        // The new name reaches both the package attribute and the flag title.
        assertEquals("Surfer", KeeperRun.gsp().getPackageAttr(ID, "name"));
        assertEquals("Surfer", flagName(1));

        quit();
        assertFalse(KeeperRun.gsp().isActiveFlag(ID));
        // With the program gone, the Binder shows again.
        waitForVisible(binder);
    }

    public void testAPackageListInstallsAndKeepsWhatFailedForARetry() throws Exception
    {
        // Two lines: the real descriptor's URL and a URL whose file does not exist.
        File list = new File("target/programs.pkglist");
        FileWriter out = new FileWriter(list);
        out.write(ppld() + "\n" + new File(PACKAGE, "missing.ppld").toURI() + "\n");
        out.close();
        // Programs is the one section for programs: no prompt for it
        ClientManager.getInstance().processInputFile(list);
        // Where the entry that failed is kept for a retry.
        File retry = new File(home(), "PendingInstalls/RetryList.pkglist");
        // The list copied under Installed marks the end of the run, waited for up to 10 seconds.
        for (int i = 0; i < 100 && !new File(home(), "Installed/programs.pkglist").exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(home(), "Installed/programs.pkglist").exists());
        // The failed entry is kept in the retry list, after its path, so its index is above 0.
        assertTrue(read(retry).indexOf("missing.ppld") > 0);
        assertTrue(new File(installed(), "webbrowser.jar").exists());
        KeeperRun.waitForText(binder, "WebBrowser");
        // Removed so no later start retries it.
        retry.delete();
    }

    public void testDeleteRemovesAProgramFromTheHomeAndThePage() throws Exception
    {
        launch(ppld());
        // Quit first, so it can be deleted.
        quit();
        KeeperRun.perform(binder, "Refresh", null);
        KeeperRun.waitForText(binder, "Delete");
        // Clicks "Delete" in the row that shows "Browse the web".
        KeeperRun.clickText(binder, "Browse the web", "Delete");
        KeeperRun.answer("Yes");
        for (int i = 0; i < 50 && installed().exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(installed().exists());
        // The listing no longer names the package id.
        assertEquals(-1, read(new File(binder.getBaseDirPath(), "data/package.xml"))
            .indexOf("packageId=\"" + ID + "\""));
    }

    public void testAProgramNeedingANewerKeeperIsRefused() throws Exception
    {
        File newer = new File("target/newer");
        FileUtils.wipedir(newer);
        newer.mkdirs();
        // The package's files without its descriptor, which is written below with a changed text.
        String[] files = {"webbrowser.jar", "design.zip", "data.zip"};
        for (int i = 0; i < files.length; i++) {
            FileUtils.copyFile(new File(PACKAGE, files[i]), new File(newer, files[i]));
        }
        // Puts a requiredKeeperVersion element just before packageVersion.
        String ppld = read(new File(PACKAGE, "package.ppld")).replace("<packageVersion>",
            "<requiredKeeperVersion>99.0.0</requiredKeeperVersion><packageVersion>");
        FileWriter out = new FileWriter(new File(newer, "package.ppld"));
        out.write(ppld);
        out.close();
        KeeperRun.gsp().showWebPage(binder, "pepper://Binder/data/package?ppld="
            + new File(newer, "package.ppld").toURI(), null);
        // Cancel closes the refusal, whose text mentions the newer Keeper, and nothing is
        // launched.
        assertTrue(KeeperRun.answer("Cancel").indexOf("newer Keeper") >= 0);
        assertNull(ProcessMgr.getInstance().getProcess(ID));
    }

    public void testAProgramMovesToASectionAndBack() throws Exception
    {
        launch(ppld());
        quit();
        // Makes a Games section through the NewSection prompt.
        KeeperRun.answer(binder, "NewSection", "Games");
        String games = binder.getSectionByName("Games").getId();
        showPage("data/package");
        KeeperRun.clickText(binder, "Browse the web", "Move");
        KeeperRun.answer("Games");
        // The program's entry moves into the Games section's own XML file.
        assertTrue(read(new File(binder.getBaseDirPath(), games + ".xml"))
            .indexOf("packageId=\"" + ID + "\"") > 0);

        // from the Games section's page back to Programs, then the empty section goes
        showPage(games);
        KeeperRun.clickText(binder, "WebBrowser", "Move");
        KeeperRun.answer("Programs");
        // "Delete section" shows on the Games page after the move.
        KeeperRun.waitForText(binder, "Delete section");
        assertEquals(-1, read(new File(binder.getBaseDirPath(), games + ".xml"))
            .indexOf("packageId=\"" + ID + "\""));
        KeeperRun.perform(binder, "DeleteSection", "false");
        // Ends on the Programs page, as tearDown's deletePrograms needs.
        showPage("data/package");
    }

    private void showPage(final String sectionId) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Each section's own page has the section's id, so it is passed twice.
                binder.showPage(sectionId, sectionId);
            }
        });
        KeeperRun.waitFor(binder, sectionId);
    }

    public void testASkinpackInstallsIntoTheProgramAndIsListed() throws Exception
    {
        launch(ppld());
        File skinpack = new File("target/skinpack-browser-blue.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(skinpack));
        // Only directory entries; the skin's name comes from design/skins/blue/.
        zip.putNextEntry(new ZipEntry("design/skins/"));
        zip.putNextEntry(new ZipEntry("design/skins/blue/"));
        zip.close();
        KeeperRun.clickText(program(), "Add a skin");
        // The chooser is looked up in the window that holds it.
        final JFileChooser chooser = (JFileChooser) KeeperRun.find(KeeperRun.window("JFileChooser"),
            "JFileChooser");
        final File chosen = skinpack.getAbsoluteFile();
        // Selecting and approving on the event thread chooses the file as a user would.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(chosen);
                chooser.approveSelection();
            }
        });
        // The pack is copied into the program's folder under its own name.
        File copied = new File(installed(), skinpack.getName());
        // the pack is listed once its copy is whole
        for (int i = 0; i < 50 && SkinInfo.readSkinInfo(program()).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(copied.exists());
        // The listed skin's name is its folder name.
        assertEquals("blue", ((SkinInfo) SkinInfo.readSkinInfo(program()).get(0)).getName());
    }

    public void testASuiteInstallsItsProgramsWithNewIds() throws Exception
    {
        // a list the Keeper can't read fails, and the suite stays for the next start
        File suite = writeSuite("${PEPPER_HOME}suite/browser/package.ppld\n\n");
        try {
            ClientManager.getInstance().processSuiteInstalls();
            fail("a blank line is no package's address");
        } catch (IOException e) {
            assertTrue(suite.exists());
        }
        // Rewritten with one line, so the install goes on.
        writeSuite("${PEPPER_HOME}suite/browser/package.ppld\n");
        ClientManager.getInstance().processSuiteInstalls();
        String listing = "";
        // Polls up to 10 seconds for any WebBrowser- entry in the Programs listing.
        for (int i = 0; i < 100 && listing.indexOf("packageId=\"WebBrowser-") < 0; i++) {
            Thread.sleep(100);
            listing = read(new File(binder.getBaseDirPath(), "data/package.xml"));
        }
        int at = listing.indexOf("packageId=\"WebBrowser-");
        assertTrue(listing, at > 0);
        // 11 skips packageId=" (9 letters, = and the quote); the id runs to the next quote, e.g.
        // WebBrowser-2.
        String id = listing.substring(at + 11, listing.indexOf('"', at + 11));
        // The suite's program gets a new id, not WebBrowser-1.
        assertFalse(ID.equals(id));
        assertTrue(new File(home(), id + "/webbrowser.jar").exists());
        // A finished install removes suite.zip.
        assertFalse(suite.exists());
    }

    /**
     * Writes suite.zip into the Keeper's home: the browser program's files and the given list.
     */
    private File writeSuite(String list) throws Exception
    {
        File suite = new File(home(), "suite.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(suite));
        zip.putNextEntry(new ZipEntry("suite/"));
        zip.putNextEntry(new ZipEntry("suite/browser/"));
        // The list sits at the suite's top level, and its lines address the files under
        // suite/browser/.
        zip.putNextEntry(new ZipEntry("suite/pepper-suite-all.pkglist"));
        // Written right after its entry, so the bytes belong to the list.
        zip.write(list.getBytes("UTF-8"));
        String[] files = {"package.ppld", "webbrowser.jar", "design.zip", "data.zip"};
        for (int i = 0; i < files.length; i++) {
            zip.putNextEntry(new ZipEntry("suite/browser/" + files[i]));
            zip.write(Files.readAllBytes(new File(PACKAGE, files[i]).toPath()));
        }
        zip.close();
        return suite;
    }

    public void testALaunchRefreshesTheFilesTheSourceHasNewer() throws Exception
    {
        File source = new File("target/source");
        FileUtils.wipedir(source);
        FileUtils.copyFile(PACKAGE, source, true);
        // The descriptor's URL in the copy, which this test changes.
        String ppld = new File(source, "package.ppld").getAbsoluteFile().toURI().toString();
        launch(ppld);
        quit();
        // an installed program's files are refreshed at its launch in debug mode
        System.setProperty("pepper.debug", "true");
        File jar = new File(source, "webbrowser.jar");
        // Three bytes more give the source jar a length the installed copy lacks.
        Files.write(jar.toPath(), new byte[] {1, 2, 3}, StandardOpenOption.APPEND);
        // A modification time a minute ahead makes the source newer than the installed file.
        jar.setLastModified(System.currentTimeMillis() + 60000);
        try {
            launch(ppld);
        } finally {
            System.setProperty("pepper.debug", "false");
        }
        // Equal lengths show that the jar was copied again at the launch.
        assertEquals(jar.length(), new File(installed(), "webbrowser.jar").length());
    }

    public void testAProgramNotRunningLaunchesToShowAPage() throws Exception
    {
        launch(ppld());
        quit();
        // Package id, page name, page id and section id, sent with the Binder as the event's
        // source.
        new ShowPepperPageAction(ID, "Downloads", "data/Downloads", "data/Downloads")
            .actionPerformed(new ActionEvent(binder, ActionEvent.ACTION_PERFORMED, "Downloads"));
        // program() is null until the process starts; waits up to 20 seconds.
        for (int i = 0; i < 200 && program() == null; i++) {
            Thread.sleep(100);
        }
        waitForVisible(program());
        KeeperRun.waitFor(program(), "data/Downloads");
    }

    public void testCheckForUpdatesReportsAServerItCannotReach() throws Exception
    {
        // Kept in updates so tearDown stops it if the test fails.
        String address = (updates = new KeeperRun.Site(new File("target/updates"))).host();
        showPage("data/package");
        // no pup.conf: no server is asked
        KeeperRun.clickText(binder, "Check for updates");
        assertTrue(KeeperRun.answer("OK").startsWith("Could not reach the update server"));
        // With no pup.conf, the site gets no request.
        assertEquals(0, updates.requests);

        // The site is stopped before pup.conf names it, so the named server can't be reached.
        updates.server.stop(0);
        // Null so tearDown doesn't stop it twice.
        updates = null;
        pointAtUpdateServer(address);
        KeeperRun.clickText(binder, "Check for updates");
        assertTrue(KeeperRun.answer("OK").startsWith("Could not reach the update server"));
    }

    public void testAnUpdateReplacesTheProgramAndKeepsTheSectionsAdded() throws Exception
    {
        launch(ppld());
        // A section the user added, which the update must keep.
        KeeperRun.answer(program(), "NewSection", "Notes");
        quit();
        publishVersion2();
        pointAtUpdateServer((updates = new KeeperRun.Site(new File("target/updates"))).host());
        showPage("data/package");
        KeeperRun.clickText(binder, "Check for updates");
        // Clicks Update in the window named after the program.
        KeeperRun.click(KeeperRun.find(KeeperRun.window("WebBrowser"), "Update"));
        File list = new File(installed(), "data/package.xml");
        // The installed listing gets data/Help once the new data is in.
        for (int i = 0; i < 100 && read(list).indexOf("data/Help") < 0; i++) {
            Thread.sleep(100);
        }
        // The installed descriptor now has version 2.0.
        assertTrue(read(new File(installed(), "package.ppld")).indexOf(">2.0<") > 0);
        // The Notes section survives the update.
        assertTrue(read(list).indexOf("\"Notes\"") > 0);

        // the new section shows at the next launch, from the new data.zip
        launch(ppld());
        KeeperRun.clickText(program(), "Help");
        KeeperRun.waitForText(program(), "news");
        quit();

        // a second check finds nothing
        showPage("data/package");
        KeeperRun.clickText(binder, "Check for updates");
        KeeperRun.click(KeeperRun.find(KeeperRun.window("All programs are up to date."), "OK"));
    }

    public void testTheKeeperUpdateNoticeOpensTheUpdaterPage() throws Exception
    {
        launch(ppld());
        quit();
        // invokeLater returns at once, so this thread can go on to find and click the dialog's
        // button.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new KeeperUpdateDialog(KeeperRun.gsp().getMainFrame()).setVisible(true);
            }
        });
        KeeperRun.click(KeeperRun.find(KeeperRun.window("Update"), "Update"));
        // The button opens a page in the browser program, which may need up to 20 seconds to
        // start.
        for (int i = 0; i < 200 && program() == null; i++) {
            Thread.sleep(100);
        }
        // the browser package shows it; this machine can't load it
        KeeperRun.waitForText(program(), "http://www.vendor.example/updater");
    }

    /**
     * Version 2 of the WebBrowser in target/updates, where the update server keeps it: its data
     * lists a new section, Help.
     */
    private void publishVersion2() throws Exception
    {
        File updates = new File("target/updates");
        FileUtils.wipedir(updates);
        // The folder pup.conf's APPDIRPREFIX (updates) leads to, under the update info's version.
        File dir = new File(updates, "updates/1.0.0/packages/browser");
        dir.mkdirs();
        FileUtils.copyFile(new File(PACKAGE, "webbrowser.jar"), new File(dir, "webbrowser.jar"));
        FileUtils.copyFile(new File(PACKAGE, "design.zip"), new File(dir, "design.zip"));
        // Only the version text changes.
        write(new File(dir, "package.ppld"), read(new File(PACKAGE, "package.ppld"))
            .replace("<packageVersion>1.0<", "<packageVersion>2.0<"));
        write(new File(updates, "updates/1.0.0/UpdateInfo.xml"),
            "<updateInfo><version>1.0.0</version><updaters/></updateInfo>");
        ZipInputStream in = new ZipInputStream(new FileInputStream(new File(PACKAGE, "data.zip")));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "data.zip")));
        // Every entry is read as UTF-8 text. Those with a packageList closing tag get the Help
        // section added; others are copied unchanged.
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            String text = new String(in.readAllBytes(), "UTF-8").replace("</packageList>",
                "<section id=\"data/Help\" name=\"Help\" type=\"default\"/></packageList>");
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(text.getBytes("UTF-8"));
        }
        // The Help section's page, whose news text the update test waits for.
        out.putNextEntry(new ZipEntry("data/Help.xml"));
        out.write(("<pageFile><header><pkgName>WebBrowser</pkgName><pkgVersion>2.0</pkgVersion>"
            + "<template>design/browser.xsl</template></header><body><section id=\"data/Help\""
            + " name=\"Help\" type=\"default\"><news>New in version 2</news></section></body>"
            + "</pageFile>").getBytes("UTF-8"));
        out.close();
        // The output is closed before the input; the files are separate.
        in.close();
    }

    /**
     * Names the update server in the home's pup.conf, or removes the file for null.
     */
    private void pointAtUpdateServer(String address) throws Exception
    {
        File conf = new File(home(), "pup.conf");
        if (address == null) {
            conf.delete();
        } else {
            // APPDIRPREFIX matches the top folder publishVersion2 writes.
            write(conf, "APPSERVER=" + address + "\nAPPDIRPREFIX=updates\n");
        }
        // Reloaded so the Keeper uses the new file, or its absence, at once.
        ServerProperties.loadProperties(true);
    }

    private String ppld()
    {
        // A file: URL of the built descriptor.
        return new File(PACKAGE, "package.ppld").getAbsoluteFile().toURI().toString();
    }

    /**
     * Launches (and installs) a package through a pepper: link in the URL bar.
     */
    private void launch(final String ppld) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The Binder's Programs page with a ppld query installs and launches the package.
                KeeperRun.gsp().showWebPage(binder, "pepper://Binder/data/package?ppld=" + ppld,
                    null);
            }
        });
        // Up to 20 seconds for the process to appear.
        for (int i = 0; i < 200 && ProcessMgr.getInstance().getProcess(ID) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("not launched", ProcessMgr.getInstance().getProcess(ID));
        waitForVisible(program());
        // its first page, whose script takes the program's bridge when it is shown: a quit before
        // that would leave the page a bridge with no program, which the next launch's page gets
        KeeperRun.waitForText(program(), "Rename this program");
    }

    /**
     * Quits the visible program, as its close box does (PackageQuit).
     */
    private void quit() throws Exception
    {
        // Sent to the visible program, so it must still exist.
        KeeperRun.perform(program(), "PackageQuit", null);
        // Up to 10 seconds for the process to end.
        for (int i = 0; i < 100 && ProcessMgr.getInstance().getProcess(ID) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(ProcessMgr.getInstance().getProcess(ID));
    }

    private AbstractPepperProgram program()
    {
        // Null while the package isn't running; the tests poll for that.
        return ProcessMgr.getInstance().getPackage(ID);
    }

    private void waitForVisible(AbstractPepperProgram program) throws Exception
    {
        // Compared by identity, as assertSame below does.
        for (int i = 0; i < 100 && KeeperRun.gsp().getVisibleProgram() != program; i++) {
            Thread.sleep(100);
        }
        assertSame(program, KeeperRun.gsp().getVisibleProgram());
    }

    private PepperTabPanel flags()
    {
        // The flag panel is found in the main frame by name.
        return (PepperTabPanel) KeeperRun.find(KeeperRun.gsp().getMainFrame(), "FlagPanel");
    }

    private void clickFlag(final int index) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // On the event thread, like a click by the user.
                flags().getTabButton(index).doClick();
            }
        });
    }

    private String flagName(int index)
    {
        return flags().getTabInfo(index).getTitle();
    }

    private File home()
    {
        return new File(ClientManager.getInstance().getPepperHome());
    }

    private File installed()
    {
        // The program's install folder, named by its id.
        return new File(home(), ID);
    }

    private static String read(File file) throws Exception
    {
        // Whole files are read as UTF-8 for the indexOf checks.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception
    {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
