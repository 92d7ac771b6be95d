/*
 * Drives the Binder of a running Keeper through its own page links and dialogs, with KeeperRun
 * clicking text, typing into fields and answering prompts. It then checks the results: sections
 * made, renamed, moved and deleted; page order; the Deleted section; the sync password; and page
 * data saved through the package's bridge. setUp starts every test on the Settings section's own
 * page, where "Delete section" shows, and tearDown closes the windows. Clicks take effect
 * asynchronously, so most checks poll every 100 ms for up to 50 tries before asserting. Tests that
 * make sections leave them current and call deleteSection at the end.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.Page;
import com.pelnono.script.Bridge;

import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import org.jdom.Document;

/**
 * The user's sections and pages, made and changed with the links of the Binder's pages on the
 * running Keeper (KeeperRun), and their data saved. Needs a display.
 */
public class KeeperUserPagesIT extends TestCase
{
    /**
     * Field names for KeeperRun.type, matched by index with the three texts each password test
     * gives: current, new, confirmation.
     */
    private static final String[] PASSWORDS = {"current", "newPassword", "confirm"};

    /**
     * Set in setUp and read by every test and helper; all waits and lookups go through it.
     */
    private AbstractPepperProgram binder;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.binderAfterSetup();
        // Needs binder set first; later tests rely on the "Delete section" link this page shows.
        showSection("data/Settings");
    }

    protected void tearDown() throws Exception
    {
        KeeperRun.closeWindows();
    }

    public void testSectionsAreMadeRenamedMovedAndDeletedFromTheSectionPage() throws Exception
    {
        // Settings is built in: the page's delete link is refused
        KeeperRun.clickText(binder, "Delete section");
        // The refusal comes back as the dialog's text, and the section must still exist
        // afterwards.
        assertEquals("The section Settings cannot be deleted.", KeeperRun.answer("OK"));
        assertNotNull(binder.getSection("data/Settings"));

        KeeperRun.clickText(binder, "New section");
        KeeperRun.answer("Recipes");
        waitForName("Recipes");
        // Kept so the loop below can tell when the selection has moved off the renamed tab.
        int index = tabIndex();
        KeeperRun.clickText(binder, "Rename section");
        KeeperRun.answer("Cooking");
        waitForName("Cooking");
        KeeperRun.clickText(binder, "Move section left");
        // no tab is selected while the tab moves
        for (int i = 0; i < 50 && (tabIndex() == index || tabIndex() < 0); i++) {
            Thread.sleep(100);
        }
        // One place left, e.g. from tab 3 to tab 2.
        assertEquals(index - 1, tabIndex());
        // Read before deleting, because afterwards another section is current.
        String id = binder.getCurrentSectionId();
        KeeperRun.clickText(binder, "Delete section");
        KeeperRun.answer("Yes");
        for (int i = 0; i < 50 && binder.getSection(id) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(binder.getSection(id));
    }

    public void testNewPagesKeepTheirTextAndAreSortedAndReordered() throws Exception
    {
        String section = newSection("Recipes");
        newPage("Pancakes", "Flour, milk, eggs");
        newPage("Waffles", "Batter and a hot iron");
        newPage("Crepes", "Thin and sweet");
        // Pages keep the order in which they were made.
        assertOrder("Pancakes", "Waffles", "Crepes");
        assertEquals("Batter and a hot iron", text(section, "Waffles"));

        KeeperRun.clickText(binder, "Sort by title");
        // Sorting by title is alphabetical: C, P, W.
        assertOrder("Crepes", "Pancakes", "Waffles");
        // Waffles goes from third to second place.
        KeeperRun.clickText(binder, "Waffles", "up");
        assertOrder("Crepes", "Waffles", "Pancakes");
        // Crepes goes from first to second place.
        KeeperRun.clickText(binder, "Crepes", "down");
        assertOrder("Waffles", "Crepes", "Pancakes");
        // the checked page to a position that the user types
        check(2);
        // With the order Waffles, Crepes, Pancakes, box 2 is Pancakes; typing 1 puts it first.
        KeeperRun.clickText(binder, "Put checked pages at");
        KeeperRun.answer("1");
        assertOrder("Pancakes", "Waffles", "Crepes");
        deleteSection();
    }

    public void testDeletedPagesGoToDeletedUntilItIsEmptied() throws Exception
    {
        newSection("Notes");
        newPage("Bread", "From the baker");
        newPage("Jam", "Strawberry");
        // Box 0 is Bread, the first page made.
        check(0);
        KeeperRun.clickText(binder, "Delete checked pages");
        // pageId returns null once Bread is gone from the current section's page list.
        for (int i = 0; i < 50 && pageId("Bread") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(pageId("Bread"));
        // from the page itself
        KeeperRun.clickText(binder, "Jam");
        KeeperRun.waitForText(binder, "Delete page");
        KeeperRun.clickText(binder, "Delete page");
        // The section page shows again after the delete.
        KeeperRun.waitForText(binder, "Delete section");
        showSection("data/Deleted");
        KeeperRun.waitForText(binder, "Bread");
        KeeperRun.waitForText(binder, "Jam");
        // Bread, Jam and one page already in Deleted: 2 + 1 = 3.
        assertEquals(3, binder.getSection("data/Deleted").getPages().size());

        KeeperRun.clickText(binder, "Empty Deleted");
        for (int i = 0; i < 50 && binder.getSection("data/Deleted").getPages().size() > 1; i++) {
            Thread.sleep(100);
        }
        // Emptying keeps that one page, so the count falls from 3 to 1.
        assertEquals(1, binder.getSection("data/Deleted").getPages().size());
        // The Notes id was not kept, so it is looked up by name to return there and delete it.
        showSection(newSectionId("Notes"));
        deleteSection();
    }

    public void testCheckedPagesMoveToTheSectionChosen() throws Exception
    {
        String target = newSection("Later");
        // Made second, so Now is current when the page is made in it.
        String source = newSection("Now");
        newPage("Call", "The plumber");
        // Kept because pageId only searches the current section, and the page leaves it.
        String call = pageId("Call");
        check(0);
        KeeperRun.clickText(binder, "Move checked pages");
        KeeperRun.answer("Later");
        for (int i = 0; i < 50 && pageId("Call") != null; i++) {
            Thread.sleep(100);
        }
        // After the move, the page's section is the one named in the answer.
        assertEquals(target, binder.getSectionForPage(call).getId());
        // Deletes the current section, Now, then shows Later and deletes it too.
        deleteSection();
        showSection(target);
        deleteSection();
        assertNull(binder.getSection(source));
    }

    public void testClonePageIsRefusedWithoutNewPagesLeft() throws Exception
    {
        newSection("Copies");
        newPage("Original", "Once");
        KeeperRun.clickText(binder, "Original");
        KeeperRun.waitForText(binder, "Clone page");
        KeeperRun.clickText(binder, "Clone page");
        assertEquals("No new pages are left in this program.", KeeperRun.answer("OK"));
        // The refusal matches the count: no new pages are left.
        assertEquals(0, binder.getNewPagesLeft());
        // Returns to the section page so deleteSection can find its link.
        KeeperRun.clickText(binder, "Back");
        KeeperRun.waitForText(binder, "Delete section");
        deleteSection();
    }

    public void testSyncPasswordChangesOnlyWithTheCurrentOne() throws Exception
    {
        KeeperRun.clickText(binder, "Sync Password");
        KeeperRun.waitForText(binder, "Current password");
        // The wrong current password with a matching new pair isolates the current-password check.
        type(PASSWORDS, new String[] {"wrong", "secret", "secret"});
        KeeperRun.clickText(binder, "Change password");
        assertEquals("The current password is wrong.", KeeperRun.answer("OK"));
        // The stored password stays empty after the refusal.
        assertEquals("", syncPassword());

        // An empty current password matches the empty stored one.
        type(PASSWORDS, new String[] {"", "secret", "secret"});
        KeeperRun.clickText(binder, "Change password");
        assertEquals("The sync password was changed.", KeeperRun.answer("OK"));
        // The stored value is neither empty nor the typed text.
        assertFalse(syncPassword().length() == 0 || syncPassword().equals("secret"));
        KeeperRun.clickText(binder, "Back");
    }

    public void testPageScriptUpdatesAndSavesPageValues() throws Exception
    {
        // the Setup section's Mail page: the Binder saves it through its script, changeSettings,
        // which hands the path and value pairs to ChangeMailSettings
        KeeperRun.clickText(binder, "Run the setup again");
        // waitFor takes the section id that the Binder shows.
        KeeperRun.waitFor(binder, "data/Setup");
        KeeperRun.clickText(binder, "Mail");
        KeeperRun.waitForText(binder, "emailAccount");
        // The field is named by its data path in the page.
        type(new String[] {"/page/user/emailAccount/fullName"}, new String[] {"Ann Lee"});
        KeeperRun.clickText(binder, "Finish setup");
        // Finishing the setup shows the Programs section.
        KeeperRun.waitFor(binder, "data/package");
        KeeperRun.waitForText(binder, "installed");
        // The Setup section's Mail page holds what was typed on it.
        Document mail = binder.getPage("data/Setup/Mail", "data/Setup").getPageData();
        assertEquals("Ann Lee", mail.getRootElement().getChild("user").getChild("emailAccount")
            .getChildText("fullName"));
        // a value under a password path is stored roasted
        Bridge bridge = Bridge.getPackage(binder.getPackageId());
        // Each call passes one path and value pair.
        bridge.syncAction("ChangeMailSettings",
            new String[] {"/page/user/emailAccount/fullName", "pw"});
        bridge.syncAction("ChangeMailSettings",
            new String[] {"/page/user/emailAccount/password", "pw"});
        // The fullName path keeps the value as given.
        assertEquals("pw", mail.getRootElement().getChild("user").getChild("emailAccount")
            .getChildText("fullName"));
        String roasted = mail.getRootElement().getChild("user").getChild("emailAccount")
            .getChildText("password");
        assertFalse(roasted == null || roasted.equals("pw"));

        // saveValue writes the page on its own thread and flags it for the next save
        Page personal = binder.getPage("data/Settings/User", "data/Settings");
        // Loaded first so getPageData below reads the page's data.
        personal.load();
        bridge.saveValue("data/Settings/User", "data/Settings", "Bo Day", "/page/user/fullName");
        // Polls until the page is flagged for the next save, up to about 5 seconds.
        for (int i = 0; i < 50 && !personal.getForceAutoSave(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Bo Day",
            personal.getPageData().getRootElement().getChild("user").getChildText("fullName"));
    }

    public void testTheLastPageVisitedShowsWhenTheBinderShowsItsContent() throws Exception
    {
        // A pepper: URL naming the Mail page and, in its query, its section.
        binder.setLastPageVisited("pepper://" + binder.getPackageId()
            + "/data/Settings/Mail?sectionId=data/Settings");
        KeeperRun.clickText(binder, "Run the setup again");
        KeeperRun.waitFor(binder, "data/Setup");
        KeeperRun.clickText(binder, "Finish setup");
        // Text from the Mail page shows that the remembered page opened.
        KeeperRun.waitForText(binder, "incomingServer");
        assertEquals("data/Settings/Mail", binder.getCurrentPage().getId());
        // savePrefs keeps the page shown for the next start
        binder.savePrefs(true);
        String prefs = new String(Files.readAllBytes(KeeperRun.prefsFile(binder).toPath()), "UTF-8");
        // The entry follows the package id, so its index is above 0; the message shows the whole
        // file.
        assertTrue(prefs, prefs.indexOf("/data/Settings/Mail?sectionId=data/Settings</lastPage>") > 0);
    }

    /**
     * Clicks the section's tab, then shows its own page (ShowTabContents).
     */
    private void showSection(String sectionId) throws Exception
    {
        // The tab's button is found in the main frame by the section's name.
        final AbstractButton tab = (AbstractButton) KeeperRun.find(
            KeeperRun.gsp().getMainFrame(), binder.getSection(sectionId).getName());
        // invokeAndWait runs the click on the event thread and returns only after it, so the wait
        // below sees its result.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                tab.doClick();
            }
        });
        // Any page of the section carries sectionId= in its URL.
        waitForURL("sectionId=" + sectionId);
        // The section's own page has the path /id? (e.g. /data/Settings?). Another page of the
        // section means ShowTabContents must open the section page.
        if (url().indexOf("/" + sectionId + "?") < 0) {
            KeeperRun.perform(binder, "ShowTabContents", null);
            waitForURL("/" + sectionId + "?");
        }
        // Ends on the section page, which every caller expects.
        KeeperRun.waitForText(binder, "Delete section");
    }

    private String url()
    {
        WebBrowserView view = binder.getBrowserContainer().getActiveView();
        // Empty instead of null, so indexOf calls never see null.
        return view == null || view.getCurrentURL() == null ? "" : view.getCurrentURL();
    }

    private void waitForURL(String part) throws Exception
    {
        // Up to 100 tries, about 10 seconds; the assertion message is the URL seen.
        for (int i = 0; i < 100 && url().indexOf(part) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(url(), url().indexOf(part) >= 0);
    }

    /**
     * Makes a section with the section page's link and shows it.
     *
     * @return its id
     */
    private String newSection(String name) throws Exception
    {
        KeeperRun.clickText(binder, "New section");
        KeeperRun.answer(name);
        // Waits until the new section is current, so its id is read below.
        waitForName(name);
        KeeperRun.waitForText(binder, "Delete section");
        return binder.getCurrentSectionId();
    }

    private String newSectionId(String name)
    {
        return binder.getSectionByName(name).getId();
    }

    private void waitForName(String name) throws Exception
    {
        for (int i = 0; i < 50 && !name.equals(binder.getCurrentSectionName()); i++) {
            Thread.sleep(100);
        }
        // Fails with the name that is current after about 5 seconds.
        assertEquals(name, binder.getCurrentSectionName());
    }

    private int tabIndex()
    {
        // A negative index means no tab is selected.
        return ((TabbedSectionMgr) binder.getSectionMgr()).getSelectedIndex();
    }

    private void deleteSection() throws Exception
    {
        // The current section is the one deleted.
        String id = binder.getCurrentSectionId();
        KeeperRun.clickText(binder, "Delete section");
        KeeperRun.answer("Yes");
        for (int i = 0; i < 50 && binder.getSection(id) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(binder.getSection(id));
    }

    /**
     * Makes a page with the section page's link, types its title and text, and goes back.
     */
    private void newPage(String title, String text) throws Exception
    {
        KeeperRun.clickText(binder, "New page");
        // "Delete page" shows once the new page is open.
        KeeperRun.waitForText(binder, "Delete page");
        // The title and text fields are named by their data paths.
        type(new String[] {"/page/title", "/page/text"}, new String[] {title, text});
        KeeperRun.clickText(binder, "Back");
        // The title on the section page shows that the page was saved into its list.
        KeeperRun.waitForText(binder, title);
    }

    private void type(String[] names, String[] texts) throws Exception
    {
        // Runs over texts, so names needs at least as many entries.
        for (int i = 0; i < texts.length; i++) {
            KeeperRun.type(binder, names[i], texts[i]);
        }
    }

    private void check(final int index) throws Exception
    {
        List shown = KeeperRun.checkBoxes(binder);
        // Polls until the box at index exists, refreshing the list each time.
        for (int i = 0; i < 50 && shown.size() <= index; i++) {
            Thread.sleep(100);
            shown = KeeperRun.checkBoxes(binder);
        }
        // A final copy for the anonymous Runnable.
        final List boxes = shown;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JCheckBox) boxes.get(index)).doClick();
            }
        });
    }

    private void assertOrder(String first, String second, String third) throws Exception
    {
        String order = "";
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            // Reads the whole text of the pane on each try.
            String shown = KeeperRun.pane(binder).getDocument().getText(0,
                KeeperRun.pane(binder).getDocument().getLength());
            int a = shown.indexOf(first);
            int b = shown.indexOf(second);
            int c = shown.indexOf(third);
            // a >= 0 with a < b < c means all three titles are present and in order, e.g. 0 < 9 <
            // 18.
            if (a >= 0 && a < b && b < c) {
                return;
            }
            // The last text is kept for the failure message.
            order = shown;
        }
        fail("not in the order " + first + ", " + second + ", " + third + ": " + order);
    }

    /**
     * @return the id of the current section's page with a title
     */
    private String pageId(String title) throws Exception
    {
        // The section page's data lists one page element per page, with an id attribute and a
        // title child.
        List pages = binder.getCurrentSection().getSectionPage().getPageData().getRootElement()
            .getChildren("page");
        for (int i = 0; i < pages.size(); i++) {
            org.jdom.Element page = (org.jdom.Element) pages.get(i);
            if (title.equals(page.getChildText("title"))) {
                return page.getAttributeValue("id");
            }
        }
        // Null when no page has the title; the tests' wait loops use this to mean the page is
        // gone.
        return null;
    }

    private String text(String sectionId, String title) throws Exception
    {
        // The page must be in the current section, because pageId only looks there.
        Page page = binder.getPage(pageId(title), sectionId);
        page.load();
        return page.getPageData().getRootElement().getChildText("text");
    }

    private String syncPassword()
    {
        // The Settings Sync page keeps the password under user.
        return binder.getPage("data/Settings/Sync").getPageData().getRootElement()
            .getChild("user").getChildText("password");
    }
}
