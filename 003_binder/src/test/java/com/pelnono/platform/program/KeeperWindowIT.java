/*
 * Drives the running Keeper's own window through its named commands and Swing controls, one
 * behaviour per test, and checks what the user would see. setUp takes the binder after setup and
 * opens the Programs section until its page shows "installed", so every test starts there;
 * tearDown closes the windows again. Actions go through perform and answer, which hand the command
 * to KeeperRun with the binder, or are done on the event thread with invokeAndWait. Results are
 * then polled in 100 ms steps up to a bound, and a final assert gives the failure message.
 */
package com.pelnono.platform.program;

import com.pelnono.script.Bridge;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import junit.framework.TestCase;

/**
 * The Binder window's own controls, used on the running Keeper (KeeperRun) after setup: the
 * search box, the View and Edit menus, the toolbar, the section tab popup, full screen, page
 * properties, the re-run of setup and the debug menu. Needs a display.
 */
public class KeeperWindowIT extends TestCase
{
    /**
     * Set anew in each setUp and passed by every helper to KeeperRun, so all commands act on the
     * same program.
     */
    private AbstractPepperProgram binder;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.binderAfterSetup();
        // showTab waits for earlier pages before clicking, so the tab click is not lost to a page
        // still loading from setup.
        showTab("Programs", "data/package");
        KeeperRun.waitForText(binder, "installed");
    }

    protected void tearDown() throws Exception
    {
        KeeperRun.closeWindows();
    }

    public void testSearchBoxFindsTextOnThePageOrSaysNotFound() throws Exception
    {
        // This test expects scope 0 to search the page itself. The web test sets 1 and puts 0
        // back, because the scope stays set for later tests.
        KeeperRun.gsp().setSearchScope(0);
        search("installed");
        // Polls at most 50 times 100 ms, about 5 s. The assert below then reports the selection
        // actually found.
        for (int i = 0; i < 50 && !"installed".equals(KeeperRun.pane(binder).getSelectedText()); i++) {
            Thread.sleep(100);
        }
        assertEquals("installed", KeeperRun.pane(binder).getSelectedText());

        search("zebra");
        // A missing word is reported in the progress bar text rather than by a selection, so that
        // text is polled instead.
        for (int i = 0; i < 50
            && !"Text not found.".equals(KeeperRun.gsp().getProgressBar().getString()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Text not found.", KeeperRun.gsp().getProgressBar().getString());
    }

    public void testWebSearchScopeShowsTheEnginesSearchPage() throws Exception
    {
        KeeperRun.gsp().setSearchScope(1);
        try {
            showTab("Settings", "data/Settings");
            // Makes a web section, passing "web" as the command's parameter, then waits until it
            // is the current section before searching.
            perform("NewSection", "web");
            for (int i = 0; i < 50 && !binder.getCurrentSection().isWebSection(); i++) {
                Thread.sleep(100);
            }
            search("pepper pad");
            // this machine has no internet: the stand-in shows why the page didn't load
            KeeperRun.waitForText(binder, "http://www.google.com/search?q=pepper+pad");
        } finally {
            // Restored in finally so a failure here cannot leave the web scope or the extra
            // section for the next test.
            KeeperRun.gsp().setSearchScope(0);
            perform("DeleteSection", "false");
        }
    }

    public void testViewMenuHidesAndShowsItsBars() throws Exception
    {
        Container frame = KeeperRun.gsp().getMainFrame();
        // Parallel arrays: toggles[i] must hide and show bars[i], so both must keep the same
        // order.
        String[] toggles = { "ToggleNavbar", "ToggleTabs", "ToggleFlags", "ToggleMedia" };
        Component[] bars = { KeeperRun.gsp().getURLField(), KeeperRun.find(frame, "PepperTabPanel"),
            KeeperRun.find(frame, "FlagPanel"), KeeperRun.find(frame, "Previous Song") };
        for (int i = 0; i < toggles.length; i++) {
            assertTrue(toggles[i], bars[i].isShowing());
            // Each toggle runs twice, so the bar is showing again before the next pair is checked.
            perform(toggles[i], null);
            assertFalse(toggles[i], bars[i].isShowing());
            perform(toggles[i], null);
            assertTrue(toggles[i], bars[i].isShowing());
        }
    }

    public void testEditMenuPastesIntoTheSearchFieldItLeft() throws Exception
    {
        final JTextField field = KeeperRun.gsp().getSearchField();
        final JComponent editButton =
            (JComponent) KeeperRun.find(KeeperRun.gsp().getMainFrame(), "Edit");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
            new StringSelection("hello world"), null);
        // the user clicks into the field, then on the Edit button, which takes the focus
        focus(field);
        focus(editButton);
        // The Edit button is passed as the command's source. The text is expected in the search
        // field, not in the button that holds the focus.
        perform("paste-from-clipboard", editButton);
        assertEquals("hello world", field.getText());
    }

    public void testFindInPageSelectsTheText() throws Exception
    {
        // invokeLater keeps the test thread free while the action opens its Find dialog, which
        // KeeperRun.window then looks for.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                binder.getAction("FindInPage").actionPerformed(
                    new ActionEvent(binder, ActionEvent.ACTION_PERFORMED, "FindInPage"));
            }
        });
        Window dialog = KeeperRun.window("Find");
        final JTextField field = (JTextField) KeeperRun.find(dialog, "JTextField");
        final AbstractButton find = (AbstractButton) KeeperRun.find(dialog, "Find");
        // Text and click go in one event-thread step, so the Find button always sees the new text.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText("Sections");
                find.doClick();
            }
        });
        for (int i = 0; i < 50 && !"Sections".equals(KeeperRun.pane(binder).getSelectedText()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Sections", KeeperRun.pane(binder).getSelectedText());
        ((AbstractButton) KeeperRun.find(dialog, "Cancel")).doClick();
    }

    public void testToolbarGoesBackAndForward() throws Exception
    {
        showTab("Settings", "data/Settings");
        perform("ShowTabContents", null);
        KeeperRun.clickText(binder, "Personal");
        KeeperRun.waitForText(binder, "mailAddress");
        // Back and Forward are checked against texts of the two pages just visited, so the history
        // must hold exactly these steps.
        perform("Back", null);
        KeeperRun.waitForText(binder, "Run the setup again");
        perform("Forward", null);
        KeeperRun.waitForText(binder, "mailAddress");
        // this machine has no printer: the print service says so in a dialog
        answer("Print", "OK");
    }

    public void testTabPopupMakesRenamesMovesAndDeletesASection() throws Exception
    {
        Container frame = KeeperRun.gsp().getMainFrame();
        // The new section is expected to take the reply as its name and to become the current
        // section.
        answer("NewSection", "Recipes");
        waitForComponent(frame, "Recipes");
        assertEquals("Recipes", binder.getCurrentSection().getName());

        answer("RenameSection", "Cooking");
        waitForComponent(frame, "Cooking");
        // After the rename, no component may still show the old name.
        assertNull(KeeperRun.find(frame, "Recipes"));

        // A later tab has a larger x, so "down" is checked as a move to the right.
        int before = KeeperRun.find(frame, "Cooking").getX();
        perform("MoveSectionDown", null);
        assertTrue(KeeperRun.find(frame, "Cooking").getX() > before);

        answer("DeleteSection", "Yes");
        // Deletion is polled, up to 5 s, until no component shows the name.
        for (int i = 0; i < 50 && KeeperRun.find(frame, "Cooking") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(KeeperRun.find(frame, "Cooking"));
    }

    public void testFullScreenHidesAndShowsThePanels() throws Exception
    {
        Component url = KeeperRun.gsp().getURLField();
        perform("ToggleFullScreen", null);
        assertFalse(url.isShowing());
        // The second toggle must bring back exactly what the first hid.
        perform("ToggleFullScreen", null);
        assertTrue(url.isShowing());
    }

    public void testPagePropertyOffThePadIsEmpty() throws Exception
    {
        // Run off the pad, the property reads as the empty string, not null.
        assertEquals("", Bridge.getPackage(binder.getPackageId()).getProperty("BTPowerText"));
    }

    public void testSectionKeysStepThroughPagesAndBackToTheTabContents() throws Exception
    {
        showTab("Settings", "data/Settings");
        perform("ShowTabContents", null);
        KeeperRun.waitForText(binder, "Run the setup again");
        KeeperRun.clickText(binder, "Personal");
        KeeperRun.waitForText(binder, "mailAddress");
        perform("NextPage", null);
        KeeperRun.waitForText(binder, "incomingServer");
        perform("PrevPage", null);
        // After PrevPage the page is expected to show "user / mailAddress", not only
        // "mailAddress".
        KeeperRun.waitForText(binder, "user / mailAddress");
        perform("ShowTabContents", null);
        KeeperRun.waitForText(binder, "Run the setup again");
    }

    public void testSetupRunsAgainFromTheSettingsPage() throws Exception
    {
        showTab("Settings", "data/Settings");
        perform("ShowTabContents", null);
        KeeperRun.clickText(binder, "Run the setup again");
        // Setup runs again as the data/Setup section, and finishing it returns to the package
        // section of setUp.
        KeeperRun.waitFor(binder, "data/Setup");
        KeeperRun.clickText(binder, "Finish setup");
        KeeperRun.waitFor(binder, "data/package");
        KeeperRun.waitForText(binder, "installed");
    }

    public void testDebugMenuItemsOpenTheirWindows() throws Exception
    {
        Container frame = KeeperRun.gsp().getMainFrame();
        // The Debug menu exists only while debug mode is on, so the toggle is checked both ways.
        assertNull(KeeperRun.find(frame, "Debug"));
        perform("ToggleDebugMode", null);
        assertNotNull(KeeperRun.find(frame, "Debug"));
        perform("ToggleDebugMode", null);
        assertNull(KeeperRun.find(frame, "Debug"));

        perform("ViewSource", null);
        Window source = KeeperRun.window("JRexCanvas");
        assertContains(source, "JEditorPane", "Packages.com.pelnono.script.Bridge");
        source.dispose();

        perform("ShowLog", null);
        Window log = KeeperRun.window("Close");
        assertContains(log, "JTextArea", "Pepper Keeper log session started.");
        ((AbstractButton) KeeperRun.find(log, "Close")).doClick();

        // Pings the local loopback address. The property stays set in this JVM after the test.
        System.setProperty("networkinfo.ping.address", "127.0.0.1");
        perform("ShowNetworkInfo", null);
        Window info = KeeperRun.window("Close");
        assertContains(info, "JTextArea", "ping -c 5 -w 15 127.0.0.1");
        // a second window, opened while the first runs, keeps its output and its log to itself
        Thread.sleep(1000);
        perform("ShowNetworkInfo", null);
        Window second = null;
        // Looks for up to 10 s for another showing window with a Close button. The log window was
        // closed above, so only a second network window fits.
        for (int i = 0; i < 100 && second == null; i++) {
            Thread.sleep(100);
            Window[] all = Window.getWindows();
            for (int w = 0; w < all.length; w++) {
                if (all[w] != info && all[w].isShowing() && KeeperRun.find(all[w], "Close") != null) {
                    second = all[w];
                }
            }
        }
        ((AbstractButton) KeeperRun.find(info, "Close")).doClick();
        // The second window must still finish with its saved-to note after the first one is
        // closed.
        assertContains(second, "JTextArea", "\n\n*** Output is saved to");
        String shown = ((JTextComponent) KeeperRun.find(second, "JTextArea")).getText();
        // Equal first and last index means the heading appears at most once, so the first window's
        // output was not added here. With no heading both are -1 and the check still holds.
        assertEquals(shown.indexOf("/sbin/ifconfig :"), shown.lastIndexOf("/sbin/ifconfig :"));
        assertEquals(shown.indexOf("www.vendor.example :"), shown.lastIndexOf("www.vendor.example :"));
        // The path lies between "saved to " (9 chars) and " ***". For example, "saved to
        // /tmp/a.out ***" gives /tmp/a.out.
        File logFile = new File(shown.substring(shown.indexOf("saved to ") + 9, shown.indexOf(" ***")));
        // The text shown before the first blank line, the one that starts the note, plus that
        // blank line. The saved file must end with it.
        String end = shown.substring(0, shown.indexOf("\n\n")) + "\n\n";
        String saved = "";
        // the worker closes the file just after the text area is given the last line
        for (int i = 0; i < 50 && !saved.endsWith(end); i++) {
            Thread.sleep(100);
            saved = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
        }
        assertTrue(saved, saved.endsWith(end));
        // Greater than 0, not at least 0, so the statistics must follow other text in the file.
        assertTrue(saved, saved.indexOf("127.0.0.1 ping statistics") > 0);
        ((AbstractButton) KeeperRun.find(second, "Close")).doClick();
    }

    /**
     * Gives a component the focus as the user's click does, once its window can take it.
     */
    private void focus(final JComponent component) throws Exception
    {
        // Retries for up to 200 times 100 ms, about 20 s, since the window may not take the focus
        // at once.
        for (int i = 0; i < 200 && !component.isFocusOwner(); i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // a click there brings its window to the front first
                    SwingUtilities.getWindowAncestor(component).toFront();
                    component.requestFocus();
                }
            });
            Thread.sleep(100);
        }
        // Names the showing windows in the failure message, to show which one kept the focus.
        String shown = "";
        Window[] all = Window.getWindows();
        for (int i = 0; i < all.length; i++) {
            shown += all[i].isShowing() ? " " + all[i].getClass().getName() : "";
        }
        assertTrue("windows showing:" + shown, component.isFocusOwner());
    }

    /**
     * Clicks a section's tab once the pages asked for before have loaded, and waits until its
     * pages have loaded too, as the user waits for a page before the next click.
     */
    private void showTab(String tab, String sectionId) throws Exception
    {
        // Waits for pending pages before the click, as the user waits before clicking.
        KeeperRun.waitForPages(binder);
        final AbstractButton button =
            (AbstractButton) KeeperRun.find(KeeperRun.gsp().getMainFrame(), tab);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        // Waits for the section, then for its pages, then checks the section again, so the test
        // only goes on once both hold after loading.
        KeeperRun.waitFor(binder, sectionId);
        KeeperRun.waitForPages(binder);
        KeeperRun.waitFor(binder, sectionId);
    }

    /**
     * Types a text into the search box and presses Enter.
     */
    private void search(final String text) throws Exception
    {
        final JTextField field = KeeperRun.gsp().getSearchField();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText(text);
                // Only a KEY_RELEASED Enter is sent, straight to the field. The search is expected
                // to start on that event alone.
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
    }

    /**
     * The second argument is a source component (the Edit button) or a command parameter ("web",
     * "false"), or null.
     */
    private void perform(String command, Object sourceOrParam) throws Exception
    {
        KeeperRun.perform(binder, command, sourceOrParam);
    }

    private void answer(String command, String reply) throws Exception
    {
        KeeperRun.answer(binder, command, reply);
    }

    private void waitForComponent(Container in, String text) throws Exception
    {
        // Polls up to 100 times 100 ms, about 10 s, for a component showing the text.
        for (int i = 0; i < 100 && KeeperRun.find(in, text) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("no " + text, KeeperRun.find(in, text));
    }

    private void assertContains(Window window, String textClass, String text) throws Exception
    {
        JTextComponent area = null;
        // Finds the text component again on each try, because it may appear after the window does.
        // Gives up after about 20 s and reports the last text seen, or null.
        for (int i = 0; i < 200; i++) {
            area = (JTextComponent) KeeperRun.find(window, textClass);
            if (area != null && area.getText().indexOf(text) >= 0) {
                return;
            }
            Thread.sleep(100);
        }
        fail(text + " not in " + (area == null ? null : area.getText()));
    }
}
