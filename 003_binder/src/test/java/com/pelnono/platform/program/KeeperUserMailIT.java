/*
 * Checks mailing, mail account settings and blog posting through the running Binder's pages. setUp
 * writes a trust store for GreenMail's certificate and starts GreenMail on dynamic SMTP, SMTPS and
 * POP3 ports with authentication off. It then types a POP3/SMTP account into the Mail settings
 * page. Tests reach pages with show(), which fires the package's ShowPage action, and act through
 * KeeperRun helpers. They then check what GreenMail received, what the blog handler wrote under
 * target/blog, or what dialogs and the progress bar report. Waits poll at 100 ms, and tearDown
 * closes windows and stops the mail server.
 */
package com.pelnono.platform.program;

import blogserver.BlogServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelnono.component.MailSettingsPanel;
import com.pelnono.guiutils.MailImageDialog;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.platform.program.actions.MailAttachmentsAction;
import com.pelnono.script.Bridge;

import jakarta.mail.internet.MimeMessage;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import org.apache.xmlrpc.WebServer;

/**
 * Mail and blog posts from the running Keeper (KeeperRun) through the Binder's pages: a mail
 * server of this machine (GreenMail on free ports: SMTP, SMTPS, POP3), the blog stand-in of
 * stubs/ on xmlrpc's WebServer. Needs a display.
 */
public class KeeperUserMailIT extends TestCase
{
    /**
     * The Binder that KeeperRun set up; its package id and current page drive show() and
     * newPage().
     */
    private AbstractPepperProgram binder;

    private GreenMail mail;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.binderAfterSetup();
        // Runs before any SMTPS connection, because the JVM reads the trustStore properties when
        // it first builds its default SSL context.
        trustMailServer();
        // dynamicPort lets each protocol take a free port. The actual ports are read back after
        // start.
        mail = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTP.dynamicPort(),
            ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.POP3.dynamicPort()});
        // With authentication off, any user name and password are accepted.
        mail.getManagers().getUserManager().setAuthRequired(false);
        mail.start();
        // Ports are known only after start, so the account is entered here.
        settings("pop3", mail.getPop3().getPort(), "smtp", mail.getSmtp().getPort());
    }

    protected void tearDown() throws Exception
    {
        // Closes windows so a dialog left open by a failed test cannot answer the next test's
        // expectations.
        KeeperRun.closeWindows();
        mail.stop();
    }

    public void testTestSettingsReportsTheServersThenAWrongPort() throws Exception
    {
        show("data/Settings", "data/Settings/Mail");
        KeeperRun.clickText(binder, "Test settings");
        // The dialog's text, as KeeperRun.answer returns it after pressing OK.
        assertEquals("The mail settings work.", KeeperRun.answer("OK"));

        // freePort returns a port whose socket is already closed, so nothing listens there and the
        // connection test fails.
        KeeperRun.type(binder, "/page/user/emailAccount/incomingServer/port",
            String.valueOf(freePort()));
        KeeperRun.clickText(binder, "Test settings");
        assertEquals("Could not connect to the mail server.", KeeperRun.answer("OK"));
    }

    public void testAPageIsMailedAndAKnownAddressIsCompletedThenSentOverSmtps()
        throws Exception
    {
        // Keeps the page id so the page can be shown again after the account changes.
        String page = newPage("New page", "Delete page");
        mailPage("bob@pepper.test, carol@pepper.test", "Our trip", "See you at the station");
        // GreenMail stores one copy per recipient, so two addresses give two messages.
        received(2);
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Our trip", sent.getSubject());
        // Each copy still names both recipients.
        assertEquals(2, sent.getAllRecipients().length);
        // indexOf > 0 relies on the text not starting the body.
        assertTrue(GreenMailUtil.getBody(sent).indexOf("See you at the station") > 0);

        // the page shows the date it was sent
        KeeperRun.waitForText(binder, "date");

        // an account whose outgoing server is smtps (its own mail.smtps.* keys)
        settings("pop3", mail.getPop3().getPort(), "smtps", mail.getSmtps().getPort());
        show("data/Settings", page);
        KeeperRun.waitForText(binder, "Complete");
        // A partial address, which Complete expands. The loop polls the field for up to five
        // seconds.
        KeeperRun.type(binder, "mailTo", "car");
        KeeperRun.clickText(binder, "Complete");
        for (int i = 0; i < 50 && value("mailTo").indexOf("carol@pepper.test") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(value("mailTo"), value("mailTo").indexOf("carol@pepper.test") >= 0);
        KeeperRun.clickText(binder, "Send");
        // The third message is the single copy sent to carol.
        received(3);
        String to = "";
        // Joins each message's To headers, ending each with ';'. The leading ';' added below lets
        // the check match one whole entry. The first two messages name both addresses, so only a
        // message addressed to carol alone matches.
        for (int i = 0; i < 3; i++) {
            to += mail.getReceivedMessages()[i].getHeader("To", ",") + ";";
        }
        assertTrue(to, (";" + to).indexOf(";carol@pepper.test;") >= 0);
    }

    public void testPhotosAreMailedAndAClosedDialogSendsNothing() throws Exception
    {
        File photo = new File("target/beach.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        Vector resolutions = new Vector();
        // Offers one resolution, 640 by 480, which is the only choice the dialog can use.
        resolutions.add(new MailImageDialog.Resolution(new Dimension(640, 480), "Full Size",
            true, true));
        // Built directly with the Binder's package id and one photo in photo mode.
        final MailAttachmentsAction action = new MailAttachmentsAction(binder.getPackageId(),
            Collections.singletonList(photo), MailAttachmentsAction.PHOTO_MODE, resolutions);
        action.actionPerformed(new ActionEvent(binder, ActionEvent.ACTION_PERFORMED, "Mail"));
        Window dialog = KeeperRun.window("MailPanel");
        setText((JTextField) KeeperRun.find(dialog, "JTextField"), "dan@pepper.test");
        KeeperRun.click(KeeperRun.find(dialog, "Send"));
        // One recipient gives one message.
        received(1);
        assertEquals("Picture mailed to dan@pepper.test.", KeeperRun.answer("OK"));
        assertTrue(GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0])
            .indexOf("filename=beach.jpg") > 0);

        // Second run: the dialog is closed on the event thread with WINDOW_CLOSING instead of
        // Send.
        action.actionPerformed(new ActionEvent(binder, ActionEvent.ACTION_PERFORMED, "Mail"));
        final Window closed = KeeperRun.window("MailPanel");
        setText((JTextField) KeeperRun.find(closed, "JTextField"), "dan@pepper.test");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
            }
        });
        // No event marks a mail that is never sent, so the test waits a fixed two seconds and then
        // expects the count to stay at one.
        Thread.sleep(2000);
        assertEquals(1, mail.getReceivedMessages().length);
    }

    public void testMailSettingsPanelListsAddsSavesAndDeletesAnAccount() throws Exception
    {
        // Works on a copy under target so saves leave the packaged settings page untouched.
        File page = new File("target/Mail.xml");
        Files.copy(new File("src/main/package/data/Settings/Mail.xml").toPath(), page.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        MailSettingsPanel.main(new String[] {page.getPath()});
        Window window = KeeperRun.window("MailSettingsPanel");
        final JList list = (JList) KeeperRun.find(window, "JList");
        // The copied page lists two accounts, the first named Mail.
        assertEquals(2, list.getModel().getSize());
        assertEquals("Mail", list.getModel().getElementAt(0).toString());

        setText((JTextField) KeeperRun.find(window, "JTextField"), "Work");
        KeeperRun.click(KeeperRun.find(window, "Save"));
        // saved with the account type and authentication the form shows
        String work = read(page).substring(read(page).indexOf("<accountName>Work</accountName>"));
        assertTrue(work, work.indexOf("<type>pop3</type>") > 0 && work.indexOf("<auth>none") > 0);

        // a new account not saved yet stays out of the file
        KeeperRun.click(KeeperRun.find(window, "New"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                list.setSelectedIndex(0);
            }
        });
        KeeperRun.click(KeeperRun.find(window, "Delete"));
        assertEquals(-1, read(page).indexOf("<accountName>Mail</accountName>"));
        assertEquals(-1, read(page).indexOf("Untitled"));
        assertTrue(read(page).indexOf("<accountName>Work</accountName>") > 0);

        // a save that can't read the settings page fails, and the account keeps the name it had
        assertTrue(page.delete());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if ("Work".equals(list.getModel().getElementAt(i).toString())) {
                        list.setSelectedIndex(i);
                    }
                }
            }
        });
        // Keeps the account object itself, so the name check after the failed save inspects the
        // same account.
        Object account = list.getSelectedValue();
        assertEquals("Work", account.toString());
        setText((JTextField) KeeperRun.find(window, "JTextField"), "Home");
        KeeperRun.click(KeeperRun.find(window, "Save"));
        assertEquals("Work", account.toString());
        window.dispose();
    }

    public void testABlogEntryIsPostedAndAStoppedBlogReportsTheError() throws Exception
    {
        File posts = new File("target/blog");
        int port = freePort();
        // xmlrpc's WebServer on a free port. The "metaWeblog" handler receives the metaWeblog.*
        // calls, and BlogServer writes each post as a properties file under target/blog.
        WebServer blog = new WebServer(port);
        blog.addHandler("metaWeblog", new BlogServer(posts));
        blog.start();
        show("data/Settings", "data/Settings/Blog");
        KeeperRun.waitForText(binder, "blogURL");
        // The page's blog settings are typed in and saved with Back before the entry page is used.
        KeeperRun.type(binder, "/page/blog/blogURL", "http://localhost:" + port + "/RPC2");
        KeeperRun.type(binder, "/page/blog/blogID", "1");
        KeeperRun.type(binder, "/page/blog/userName", "ann");
        KeeperRun.type(binder, "/page/blog/password", "pw");
        KeeperRun.clickText(binder, "Back");
        KeeperRun.waitForText(binder, "New blog entry");

        newPage("New blog entry", "Post to blog");
        KeeperRun.type(binder, "title", "First post");
        KeeperRun.type(binder, "/page/entryData", "Hello from the pad");
        KeeperRun.clickText(binder, "Post to blog");
        // The first post's file; the loop waits up to five seconds for it to appear.
        File post = new File(posts, "post-1.properties");
        for (int i = 0; i < 50 && !post.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(read(post), read(post).indexOf("title=First post") >= 0);
        assertTrue(read(post).indexOf("description=Hello from the pad") >= 0);

        // the server stops listening at its next accept timeout
        blog.shutdown();
        // Connects until the connection is refused, up to about ten seconds, so the second post
        // meets a server that is really gone.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", port).close();
                Thread.sleep(100);
            } catch (IOException e) {
                break;
            }
        }
        KeeperRun.clickText(binder, "Post to blog");
        // The failure is reported as the progress bar's text, polled for up to five seconds.
        for (int i = 0; i < 50 && !"Publishing to the blog failed.".equals(status()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Publishing to the blog failed.", status());
    }

    /**
     * Enters an account on the Binder's Mail settings page, as the user types it.
     */
    private void settings(String in, int inPort, String out, int outPort) throws Exception
    {
        show("data/Settings", "data/Settings/Mail");
        KeeperRun.waitForText(binder, "Test settings");
        // Field ids are paths under the page's emailAccount element.
        String account = "/page/user/emailAccount/";
        String[][] fields = {{"fullName", "Ann User"}, {"mailAddress", "ann@pepper.test"},
            {"incomingServer/type", in}, {"incomingServer/host", "127.0.0.1"},
            {"incomingServer/port", String.valueOf(inPort)},
            {"incomingServer/username", "ann@pepper.test"}, {"incomingServer/password", "secret"},
            {"outgoingServer/type", out}, {"outgoingServer/host", "127.0.0.1"},
            {"outgoingServer/port", String.valueOf(outPort)}};
        for (int i = 0; i < fields.length; i++) {
            KeeperRun.type(binder, account + fields[i][0], fields[i][1]);
        }
        // Back saves the page
        KeeperRun.clickText(binder, "Back");
        // The Settings section's text confirms the save returned to that page.
        KeeperRun.waitForText(binder, "New blog entry");
    }

    /**
     * Makes a page in Settings with a link of the section page.
     *
     * @return its id
     */
    private String newPage(String link, String shown) throws Exception
    {
        // Both ids are the Settings section, whose links start new pages.
        show("data/Settings", "data/Settings");
        KeeperRun.waitForText(binder, "New blog entry");
        KeeperRun.clickText(binder, link);
        KeeperRun.waitForText(binder, shown);
        return binder.getCurrentPage().getId();
    }

    private void mailPage(String to, String subject, String message) throws Exception
    {
        KeeperRun.type(binder, "mailTo", to);
        KeeperRun.type(binder, "mailSubject", subject);
        KeeperRun.type(binder, "composetext", message);
        KeeperRun.clickText(binder, "Send");
    }

    /**
     * Shows a page as its link does.
     */
    private void show(String sectionId, String pageId) throws Exception
    {
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/" + pageId + "?sectionId=" + sectionId + "&isPage=true");
        // Waits up to ten seconds for the page to become current but does not assert it, so a page
        // that never appears fails at the next step.
        for (int i = 0; i < 100 && !pageId.equals(binder.getCurrentPage().getId()); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Waits until the mail server holds a number of messages (one for each recipient).
     */
    private void received(int count) throws Exception
    {
        // Polls up to ten seconds, then asserts the exact count, so extra messages fail too.
        for (int i = 0; i < 100 && mail.getReceivedMessages().length < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, mail.getReceivedMessages().length);
    }

    private String value(String id)
    {
        // String.valueOf turns a missing value into "null" rather than throwing.
        return String.valueOf(((MozillaBrowserView) binder.getBrowserContainer().getActiveView())
            .getElementManager().getValue(id));
    }

    private String status()
    {
        return String.valueOf(KeeperRun.gsp().getProgressBar().getString());
    }

    private static void setText(final JTextField field, final String text) throws Exception
    {
        // Sets the text on the event thread and waits for it, so the following click sees the new
        // text.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }

    private static int freePort() throws Exception
    {
        // Port 0 lets the system pick a free port. The socket is closed at once so the caller can
        // bind it or, in the wrong-port test, find nothing listening.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static String read(File file) throws Exception
    {
        // A missing file reads as "", so callers' indexOf checks fail instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * The Keeper trusts the mail server's certificate for SMTPS, as a user's JVM trusts a
     * server's: GreenMail's own certificate in a trust store the JVM reads.
     */
    private static void trustMailServer() throws Exception
    {
        File trust = new File("target/mail-trust.p12");
        // The properties are set on every call, even when the file already exists.
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The store is written once and reused by later tests.
        if (trust.exists()) {
            return;
        }
        KeyStore server = KeyStore.getInstance("PKCS12");
        // Loads GreenMail's own keystore from its jar with the same password.
        InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12");
        server.load(in, "changeit".toCharArray());
        in.close();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) starts an empty store.
        store.load(null, null);
        // Copies only the certificate and no private key, which is all a trust store needs.
        store.setCertificateEntry("greenmail", server.getCertificate("greenmail"));
        FileOutputStream out = new FileOutputStream(trust);
        store.store(out, "changeit".toCharArray());
        out.close();
    }
}
