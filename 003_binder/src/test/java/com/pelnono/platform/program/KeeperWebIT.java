/*
 * Drives the running Keeper through web browsing against a local HTTP server that serves files
 * written into target/site, then checks each outcome where the Keeper stores it: the section XML
 * on disk, the serialized history file, the Downloads folder, the progress bar text or the browser
 * preferences. setUp writes the site and starts its server. tearDown stops the server, quits the
 * WebBrowser if a test launched it, shows the Binder's package page and deletes installed
 * programs, so each test starts with the Binder alone. Most waits are loops of 100 ms steps with a
 * bound, left as soon as their condition holds, and followed by an assertion that fails once the
 * bound runs out.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.browser.GlobalHistory;
import com.pelnono.guiutils.mozilla.PrefHelper;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.actions.CommonActionMgr;
import com.pelnono.platform.program.actions.DownloadTargetAction;
import com.pelnono.platform.program.actions.OpenLinkAction;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * Web browsing on the running Keeper (KeeperRun): pages of a web server on this machine
 * (KeeperRun.Site on target/site) in the Binder's Web section and in the WebBrowser package 004
 * builds, as a user opens, keeps, downloads and clears them. Needs a display.
 */
public class KeeperWebIT extends TestCase
{
    /**
     * Package id under which ProcessMgr finds the launched WebBrowser; browser() returns null
     * while it is not running.
     */
    private static final String ID = "WebBrowser-1";

    private static final File SITE = new File("target/site");

    private AbstractPepperProgram binder;

    /**
     * Besides serving SITE, its server field is extended by tests with their own contexts (/slow,
     * /cookie) and stopped in tearDown.
     */
    private KeeperRun.Site site;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.binderAfterSetup();
        SITE.mkdirs();
        write(new File(SITE, "index.html"), "<html><head><title>First page</title></head><body>"
            + "<p>The quick brown fox.</p><p><a href=\"second.html\">Second page</a></p></body></html>");
        write(new File(SITE, "second.html"),
            "<html><head><title>Second page</title></head><body><p>Back to the fox.</p></body></html>");
        write(new File(SITE, "notes.txt"), "notes to download\n");
        // The icon's bytes are plain text; the bookmark test only waits for a file name containing
        // .ico to show up in data/Web.
        write(new File(SITE, "favicon.ico"), "icon");
        site = new KeeperRun.Site(SITE);
    }

    /**
     * Stops the server, quits the WebBrowser and deletes what the test installed.
     */
    protected void tearDown() throws Exception
    {
        KeeperRun.closeWindows();
        site.server.stop(0);
        // Quitting is followed by up to 100 × 100 ms = 10 s of waiting for ProcessMgr to drop the
        // package.
        if (browser() != null) {
            KeeperRun.perform(browser(), "PackageQuit", null);
            for (int i = 0; i < 100 && browser() != null; i++) {
                Thread.sleep(100);
            }
        }
        showPage(binder, "data/package");
        // Waiting for the page's text means it has rendered before deletePrograms runs on it.
        KeeperRun.waitForText(binder, "Check for updates");
        KeeperRun.deletePrograms(binder);
    }

    public void testAnAddressOpensInTheWebSectionAndTheHistoryMoves() throws Exception
    {
        KeeperRun.showWeb(binder);
        openIndex();
        KeeperRun.clickText(binder, "Second page");
        KeeperRun.waitForText(binder, "Back to the fox");
        KeeperRun.perform(binder, "Back", null);
        KeeperRun.waitForText(binder, "quick brown fox");

        // a page that is slow to come is stopped, and the one shown stays
        site.server.createContext("/slow", new HttpHandler() {
            // The response is held back 2000 ms; the test stops the load after 500 ms and then
            // waits 2500 ms, so 3000 ms have passed, by which time the slow page would have
            // arrived had Stop not cancelled it.
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                byte[] body = "<html><body>Slow page</body></html>".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        // The first page is still shown here, and it must still be shown once the slow load is
        // stopped.
        KeeperRun.address(site.url("slow"));
        Thread.sleep(500);
        KeeperRun.perform(binder, "Stop", null);
        Thread.sleep(2500);
        KeeperRun.waitForText(binder, "quick brown fox");
    }

    public void testAPageIsKeptAsABookmarkWithItsIconAndAsAClipping() throws Exception
    {
        KeeperRun.showWeb(binder);
        openIndex();
        File section = new File(binder.getBaseDirPath(), "data/Web.xml");

        // a Keep dialog the user closes keeps nothing
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // invokeLater returns at once, so the test thread can go on to find the dialog
                // with KeeperRun.window while the action runs on the event thread.
                binder.getAction("KeepBookmark").actionPerformed(
                    new ActionEvent(binder, ActionEvent.ACTION_PERFORMED, "KeepBookmark"));
            }
        });
        final Window closed = KeeperRun.window("KeepPanel");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
            }
        });
        // The Keeper gets 2 s to write anything it would. read returns "" for a missing file, so
        // the check also passes when Web.xml was never written.
        Thread.sleep(2000);
        assertEquals(-1, read(section).indexOf("type=\"web-bookmark\""));

        keep("KeepBookmark");
        File web = new File(binder.getBaseDirPath(), "data/Web");
        // listing returns "" while data/Web does not exist, so the loop keeps waiting, for up to 5
        // s.
        for (int i = 0; i < 50 && listing(web).indexOf(".ico") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(listing(web), listing(web).indexOf(".ico") > 0);
        assertTrue(read(section).indexOf(site.url("index.html")) > 0);

        // the selected text is kept as a clipping page
        final JEditorPane pane = KeeperRun.pane(binder);
        // The page text starts "The quick brown fox.", so the selection runs from "quick" up to
        // the first "fox" without including it, which gives "quick brown ". The clipping therefore
        // has to contain "quick brown" and no "fox".
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    String text = pane.getDocument().getText(0, pane.getDocument().getLength());
                    pane.select(text.indexOf("quick"), text.indexOf("fox"));
                } catch (Exception e) {
                    fail(e.toString());
                }
            }
        });
        keep("KeepClipping");
        for (int i = 0; i < 50 && read(section).indexOf("<htmlFile>") < 0; i++) {
            Thread.sleep(100);
        }
        String kept = read(section);
        // If no <htmlFile> tag is found, indexOf gives -1 and at becomes 9. That is not greater
        // than the tag's length of 10, so the assertion below catches the missing tag.
        int at = kept.indexOf("<htmlFile>") + "<htmlFile>".length();
        assertTrue(kept, at > "<htmlFile>".length());
        // The tag's text, up to the next '<', is the clipping file's path relative to the Binder's
        // base directory.
        String clip = read(new File(binder.getBaseDirPath(), kept.substring(at, kept.indexOf('<', at))));
        assertTrue(clip, clip.indexOf("quick brown") > 0);
        assertEquals(-1, clip.indexOf("fox"));
    }

    public void testTheWebSectionsHistoryIsDeletedByHostThenAll() throws Exception
    {
        KeeperRun.showWeb(binder);
        openIndex();
        File section = new File(binder.getBaseDirPath(), "data/Web.xml");
        // Opening the local page adds a localhost host entry to Web.xml; the loop waits up to 5 s
        // for it before it is deleted.
        for (int i = 0; i < 50 && read(section).indexOf("<host id=\"localhost\"") < 0; i++) {
            Thread.sleep(100);
        }
        KeeperRun.showWeb(binder);
        KeeperRun.clickText(binder, "localhost", "Delete");
        for (int i = 0; i < 50 && read(section).indexOf("<host id=\"localhost\"") >= 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, read(section).indexOf("<host id=\"localhost\""));
        KeeperRun.clickText(binder, "Delete all history");
        // Deleting all history must remove every webSession element, not just the host entries.
        for (int i = 0; i < 50 && read(section).indexOf("<webSession") >= 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, read(section).indexOf("<webSession"));
    }

    public void testALinkOpensInANewTab() throws Exception
    {
        KeeperRun.showWeb(binder);
        // The new tab has to add exactly one web section to this count.
        int before = binder.getSectionMgr().findWebSections().size();
        final OpenLinkAction newTab =
            (OpenLinkAction) CommonActionMgr.getInstance().getAction("OpenLinkNewTab");
        // perform passes no URL, so the shared OpenLinkNewTab action is given its target first.
        newTab.setURL(site.url("second.html"));
        KeeperRun.perform(binder, "OpenLinkNewTab", null);
        KeeperRun.waitForText(binder, "Back to the fox");
        assertEquals(before + 1, binder.getSectionMgr().findWebSections().size());
        // Up to 5 s is allowed for the new tab to become the current section, so that
        // DeleteSection removes it and not data/Web.
        for (int i = 0; i < 50 && "data/Web".equals(binder.getCurrentSectionId()); i++) {
            Thread.sleep(100);
        }
        KeeperRun.perform(binder, "DeleteSection", "false");
        KeeperRun.waitFor(binder, "data/Web");
    }

    public void testClearHistoryEmptiesItForGood() throws Exception
    {
        KeeperRun.showWeb(binder);
        openIndex();
        // Opening the page must have put at least one entry in the global history before it is
        // cleared.
        assertFalse(GlobalHistory.getInstance().getMostRecentList().isEmpty());
        KeeperRun.perform(binder, "ClearHistory", null);
        assertTrue(GlobalHistory.getInstance().getMostRecentList().isEmpty());
        // what the next start reads
        ObjectInputStream saved = new ObjectInputStream(new FileInputStream(
            new File(ClientManager.getInstance().getPepperHome(), "history.ser")));
        assertTrue(((List) saved.readObject()).isEmpty());
        assertTrue(((List) saved.readObject()).isEmpty());
        saved.close();
    }

    public void testADownloadIsListedOpenedAndDeleted() throws Exception
    {
        launchBrowser();
        final DownloadTargetAction download =
            (DownloadTargetAction) CommonActionMgr.getInstance().getAction("Download");
        download.setTargetURL(site.url("notes.txt"));
        // invokeLater leaves the test thread free to answer the message dialog that the download
        // raises.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                download.actionPerformed(new ActionEvent(browser(), ActionEvent.ACTION_PERFORMED,
                    "Download"));
            }
        });
        // no program takes text: it stays in the Downloads folder
        assertTrue(KeeperRun.answer("OK").indexOf("No installed program opens this file") >= 0);
        // The file lands in the test user's Downloads folder with exactly the served content.
        File file = new File("target/it-user/Downloads/notes.txt");
        assertEquals("notes to download\n", read(file));
        showPage(browser(), "data/Downloads");
        KeeperRun.waitForText(browser(), "notes.txt");
        KeeperRun.clickText(browser(), "Open");
        // The status text shows the opened file's absolute path after some leading text, hence > 0
        // in the assertion.
        for (int i = 0; i < 50 && status().indexOf(file.getAbsolutePath()) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(status(), status().indexOf(file.getAbsolutePath()) > 0);
        KeeperRun.clickText(browser(), "Delete");
        File list = new File(browser().getBaseDirPath(), "data/Downloads.xml");
        // Deleting the entry must remove every download element from Downloads.xml; read gives ""
        // if the file is missing.
        for (int i = 0; i < 50 && read(list).indexOf("<download ") >= 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, read(list).indexOf("<download "));
    }

    public void testCookiesAreSentUntilCleared() throws Exception
    {
        site.server.createContext("/cookie", new HttpHandler() {
            // The first request has no Cookie header: the handler sets visit=1 and echoes "Cookie:
            // null". A Refresh then sends it back and shows "Cookie: visit=1". After ClearCookies,
            // the next Refresh again arrives without one and shows null.
            public void handle(HttpExchange exchange) throws IOException {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (cookie == null) {
                    exchange.getResponseHeaders().add("Set-Cookie", "visit=1; Path=/");
                }
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                byte[] body = ("<html><body>Cookie: " + cookie + "</body></html>").getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        launchBrowser();
        KeeperRun.address(site.url("cookie"));
        KeeperRun.waitForText(browser(), "Cookie: null");
        // the browser had no web section: the address opened in one it made, which it shows
        for (int i = 0; i < 50 && !browser().getCurrentSection().isWebSection(); i++) {
            Thread.sleep(100);
        }
        assertTrue(browser().getCurrentSection().isWebSection());
        KeeperRun.perform(browser(), "Refresh", null);
        KeeperRun.waitForText(browser(), "Cookie: visit=1");
        KeeperRun.perform(browser(), "ClearCookies", null);
        KeeperRun.perform(browser(), "Refresh", null);
        KeeperRun.waitForText(browser(), "Cookie: null");
    }

    public void testSavedSettingsReachTheBrowsersPreferencesAndProxyOpensAWindow()
        throws Exception
    {
        launchBrowser();
        showPage(browser(), "data/Settings");
        KeeperRun.waitForText(browser(), "historyexpiredays");
        // Typing alone changes nothing; the value only reaches PrefHelper once the page is left
        // and saved.
        KeeperRun.type(browser(), "/section/historyexpiredays", "30");
        // leaving the page for another tab saves it
        final AbstractButton tab =
            (AbstractButton) KeeperRun.find(KeeperRun.gsp().getMainFrame(), "Downloads");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                tab.doClick();
            }
        });
        // Waits up to 5 s for the saved 30 days to reach the browser preferences.
        for (int i = 0; i < 50 && PrefHelper.getInstance().getHistoryExpireDays() != 30; i++) {
            Thread.sleep(100);
        }
        assertEquals(30, PrefHelper.getInstance().getHistoryExpireDays());
        // The Downloads page text confirms that the tab click actually switched pages.
        KeeperRun.waitForText(browser(), "Delete all");

        showPage(browser(), "data/Settings");
        KeeperRun.clickText(browser(), "Proxy settings");
        // The proxy settings window is found by its name and disposed, so it does not stay open
        // after the test.
        KeeperRun.window("JRexCanvas").dispose();
    }

    /**
     * Runs a Keep action from its key and answers its dialog with OK.
     */
    private void keep(final String command) throws Exception
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                binder.getAction(command).actionPerformed(
                    new ActionEvent(binder, ActionEvent.ACTION_PERFORMED, command));
            }
        });
        // KeeperRun.window waits for the dialog opened by the invokeLater above before its OK
        // button is looked up.
        final AbstractButton ok =
            (AbstractButton) KeeperRun.find(KeeperRun.window("KeepPanel"), "OK");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ok.doClick();
            }
        });
    }

    /**
     * Installs and launches the WebBrowser through a pepper: link in the URL bar, typed again
     * where a late rendering of the page shown before put its own address in the bar.
     */
    private void launchBrowser() throws Exception
    {
        // At most two attempts, each waiting up to 10 s. A second attempt is made only while the
        // WebBrowser is still not running.
        for (int tries = 0; tries < 2 && browser() == null; tries++) {
            KeeperRun.address("pepper://Binder/data/package?ppld="
                + new File("../004_webbrowser/target/package/package.ppld").getAbsoluteFile().toURI());
            // While browser() is null, the visible program differs from it, so the loop keeps
            // waiting rather than ending early.
            for (int i = 0; i < 100 && KeeperRun.gsp().getVisibleProgram() != browser(); i++) {
                Thread.sleep(100);
            }
        }
        assertNotNull("not launched", browser());
    }

    /**
     * Types the first page's address and waits for it, typing it again where a late rendering of
     * the Web section's page took its place.
     */
    private void openIndex() throws Exception
    {
        // Up to three typings, each polled for up to 5 s; the pane text is read directly so that a
        // miss just retries.
        for (int tries = 0; tries < 3; tries++) {
            KeeperRun.address(site.url("index.html"));
            for (int i = 0; i < 50; i++) {
                JEditorPane pane = KeeperRun.pane(binder);
                if (pane.getDocument().getText(0, pane.getDocument().getLength())
                    .indexOf("quick brown fox") >= 0) {
                    return;
                }
                Thread.sleep(100);
            }
        }
        // Reached only when no attempt showed the text; this gives one last wait and the helper's
        // own failure.
        KeeperRun.waitForText(binder, "quick brown fox");
    }

    private AbstractPepperProgram browser()
    {
        return ProcessMgr.getInstance().getPackage(ID);
    }

    private void showPage(final AbstractPepperProgram program, final String sectionId)
        throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                program.showPage(sectionId, sectionId);
            }
        });
        KeeperRun.waitFor(program, sectionId);
    }

    private String status()
    {
        // String.valueOf turns a null progress string into "null", so callers can use indexOf on
        // it.
        return String.valueOf(KeeperRun.gsp().getProgressBar().getString());
    }

    private static String listing(File dir)
    {
        String[] names = dir.list();
        // dir.list() is null when the directory does not exist, which becomes "" for the polling
        // loops.
        return names == null ? "" : String.join(" ", names);
    }

    private static String read(File file) throws Exception
    {
        // A missing file reads as "", so loops can poll for files the Keeper has not written yet.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    private static void write(File file, String text) throws Exception
    {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
