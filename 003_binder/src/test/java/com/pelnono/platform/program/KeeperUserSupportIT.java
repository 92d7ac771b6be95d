package com.pelnono.platform.program;

import com.pelnono.platform.util.FileUtils;
import com.pelnono.script.Bridge;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import junit.framework.TestCase;

import postbox.PostReceiver;

/**
 * The registration of the Setup and the Support page's report, posted to the post receiver of
 * stubs/ that the test starts on this machine (the settings registration.url and support.url
 * point at it). Needs a display.
 */
public class KeeperUserSupportIT extends TestCase
{
    private static final File POSTS = new File("target/posts");

    private AbstractPepperProgram binder;

    private HttpServer receiver;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.binderAfterSetup();
        FileUtils.wipedir(POSTS);
        receiver = PostReceiver.start(0, POSTS);
        String server = "http://localhost:" + receiver.getAddress().getPort();
        System.setProperty("registration.url", server + "/app/RegistrationFormServlet");
        System.setProperty("support.url", server + "/App/SupportFormServlet");
    }

    protected void tearDown() throws Exception
    {
        KeeperRun.closeWindows();
        receiver.stop(0);
    }

    /**
     * The setup's Registration page posts its values as text, then goes away.
     */
    public void testARegistrationIsPostedAndItsPageRemoved() throws Exception
    {
        KeeperRun.perform(binder, "SetupHelper", null);
        show("data/Setup/Registration", "data/Setup", "Send registration");
        KeeperRun.type(binder, "/page/user/fullName", "Ann Pepper");
        KeeperRun.type(binder, "/page/user/mailAddress", "ann@example.com");
        KeeperRun.clickText(binder, "Send registration");
        File body = new File(POSTS, "post-1/body.txt");
        for (int i = 0; i < 50 && binder.getPage("data/Setup/Registration", "data/Setup") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(binder.getPage("data/Setup/Registration", "data/Setup"));
        String sent = new String(Files.readAllBytes(body.toPath()), "UTF-8");
        assertTrue(sent, sent.indexOf("/page/user/fullName: Ann Pepper") >= 0);
        assertTrue(sent, sent.indexOf("/page/user/mailAddress: ann@example.com") >= 0);
        KeeperRun.perform(binder, "SetupComplete", null);
        KeeperRun.waitFor(binder, "data/package");
    }

    /**
     * The report sends the mail account's name and address with the message, and the three
     * newest logs of the Keeper; with the receiver stopped, the user is told it couldn't be sent.
     */
    public void testAReportIsPostedWithTheNewestLogsOrItsFailureShown() throws Exception
    {
        File logs = new File(ClientManager.getInstance().getPepperHome(), "Logs");
        for (int i = 0; i < 4; i++) {
            File log = new File(logs, "old-" + i + ".log");
            Files.write(log.toPath(), ("log " + i).getBytes());
            log.setLastModified(System.currentTimeMillis() + (i - 10) * 60000L);
        }
        // the mail account's name, typed on its page and saved by Back
        show("data/Settings/Mail", "data/Settings", "Test settings");
        KeeperRun.type(binder, "/page/user/emailAccount/fullName", "Bob Pepper");
        KeeperRun.clickText(binder, "Back");
        KeeperRun.waitForText(binder, "Run the setup again");
        show("data/Settings/Support", "data/Settings", "Send report");
        KeeperRun.type(binder, "/page/report/message", "The music bar stops.");
        KeeperRun.clickText(binder, "Send report");
        String received = binder.getMessage("Help.Status.ReceivedReport");
        for (int i = 0; i < 50 && !received.equals(KeeperRun.gsp().getProgressBar().getString()); i++) {
            Thread.sleep(100);
        }
        String sent = new String(Files.readAllBytes(new File(POSTS, "post-1/userInfo.txt").toPath()),
            "UTF-8");
        assertTrue(sent, sent.indexOf("Report Type:  Problem") >= 0);
        assertTrue(sent, sent.indexOf("Name:  Bob Pepper") >= 0);
        assertTrue(sent, sent.indexOf("The music bar stops.") >= 0);
        // three logs, the newest: the Keeper's own and the test's newer ones
        String sentFiles = Arrays.asList(new File(POSTS, "post-1").list()).toString();
        assertEquals(sentFiles, 3, sentFiles.split("\\.log").length - 1);
        assertTrue(sentFiles, sentFiles.indexOf("old-3.log") > 0 && sentFiles.indexOf("old-1.log") < 0);

        receiver.stop(0);
        KeeperRun.clickText(binder, "Send report");
        assertEquals(binder.getMessage("Help.Message.UnableToConnect"), KeeperRun.answer("OK"));
    }

    private void show(String page, String section, String text) throws Exception
    {
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/" + page + "?sectionId=" + section + "&isPage=true");
        KeeperRun.waitForText(binder, text);
    }
}
