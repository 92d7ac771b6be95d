package com.pelnono.platform.program;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.ServerProperties;
import com.pelnono.script.Bridge;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import junit.framework.TestCase;

/**
 * Sharing the WebBrowser (004) from the running Keeper (KeeperRun), which owns it once it has
 * installed it, through the toolbar's Share and Sync dialogs: by e-mail, over a mail server of
 * this machine (GreenMail) and the WebDAV server of stubs/webdav/httpd.conf (Debian's apache2,
 * which the test starts on port 8004), the link's .pepper then opened as Boot opens a file; and
 * with another Keeper on the LAN (SharingPeer, a JVM of its own on its own home and display,
 * xvfb-run's), which accepts the share and takes the owner's new section by a Sync. The LAN
 * chat's mDNS multicast must not leave the machine: .ci/run runs the tests in a network namespace
 * of their own. Needs a display.
 */
public class KeeperUserSharingIT extends TestCase
{
    private static final String ID = "WebBrowser-1";

    private AbstractPepperProgram binder;

    private File home;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.binderAfterSetup();
        home = new File(ClientManager.getInstance().getPepperHome());
    }

    protected void tearDown() throws Exception
    {
        KeeperRun.closeWindows();
        if (program() != null) {
            KeeperRun.perform(program(), "PackageQuit", null);
        }
        for (int i = 0; i < 100 && program() != null; i++) {
            Thread.sleep(100);
        }
        // a program is taken off the Programs page when that page is shown
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                binder.showPage("data/package", "data/package");
            }
        });
        KeeperRun.waitFor(binder, "data/package");
        KeeperRun.deletePrograms(binder);
    }

    public void testAShareByMailLinksAPepperFileThatOpensToInstallTheProgram() throws Exception
    {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        File dav = new File("target/dav").getAbsoluteFile();
        new File(dav, "files").mkdirs();
        new ProcessBuilder("chown", "-R", "www-data", dav.getPath()).start().waitFor();
        String[] apache = {"apache2", "-f", new File("../stubs/webdav/httpd.conf")
            .getCanonicalPath(), "-C", "Define DAV_DIR " + dav, "-k", "start"};
        assertEquals(0, new ProcessBuilder(apache).inheritIO().start().waitFor());
        File conf = new File(home, "pup.conf");
        Files.write(conf.toPath(), "SHARINGSERVER=127.0.0.1:8004\n".getBytes());
        ServerProperties.loadProperties(true);
        try {
            mailAccount(mail.getSmtp().getPort());
            launch();
            Window dialog = open("Push", "Other e-mail addresses:");
            setText((JTextComponent) KeeperRun.find(dialog, "JTextField"), "bob@pepper.test");
            KeeperRun.click(KeeperRun.find(dialog, "Share"));
            for (int i = 0; i < 300 && mail.getReceivedMessages().length == 0; i++) {
                Thread.sleep(100);
            }
            String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(body);
            assertTrue(body, link.find());
            assertTrue(link.group(1), link.group(1).startsWith("http://127.0.0.1:8004/mailpickup/"));
            File pepper = new File("target/" + ID + ".pepper");
            InputStream in = new URL(link.group(1)).openStream();
            Files.copy(in, pepper.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();

            // the Keeper without the program opens the file, as Boot <file> does: it installs it
            tearDown();
            for (int i = 0; i < 100 && new File(home, ID).exists(); i++) {
                Thread.sleep(100);
            }
            ClientManager.getInstance().processInputFile(pepper);
            assertTrue(KeeperRun.answer("No").indexOf("WebBrowser") > 0);
            assertTrue(new File(home, ID + "/package.ppld").exists());
        } finally {
            mail.stop();
            conf.delete();
            ServerProperties.loadProperties(true);
            apache[apache.length - 1] = "stop";
            new ProcessBuilder(apache).inheritIO().start().waitFor();
        }
    }

    public void testALanComputerAcceptsAShareAndASyncBringsTheOwnersNewSection()
        throws Exception
    {
        File peerHome = new File("target/it-peer-home").getAbsoluteFile();
        // what the peer prints goes to its Keeper's log; its window is on a display of its own,
        // so that the Keeper's window keeps the focus
        File log = new File(peerHome, "Logs/LATEST-0.log");
        FileUtils.wipedir(peerHome);
        Process peer = new ProcessBuilder("xvfb-run", "-a",
            System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "-Duser.name=bob", "-Dit.home=" + peerHome,
            SharingPeer.class.getName(), "peerpass").inheritIO().start();
        try {
            for (int i = 0; i < 1200 && read(log).indexOf("ready") < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(read(log), read(log).indexOf("ready") >= 0);
            // the Share dialog lists the computers online when it opens
            boolean online = false;
            for (int i = 0; i < 600 && !online; i++) {
                BuddyInfo[] buddies = ChatManager.getService().getBuddies(true);
                for (int b = 0; b < buddies.length; b++) {
                    online |= String.valueOf(buddies[b].getUsername(ChatServiceType.LOCAL))
                        .startsWith("bob");
                }
                Thread.sleep(100);
            }
            assertTrue("the peer is not online", online);
            launch();
            Window dialog = open("Push", "Other e-mail addresses:");
            select(dialog);
            KeeperRun.click(KeeperRun.find(dialog, "Share"));
            File installed = new File(peerHome, ID + "/package.ppld");
            for (int i = 0; i < 600 && !installed.exists(); i++) {
                Thread.sleep(100);
            }
            assertTrue(read(log), installed.exists());
            File shared = new File(peerHome, ID + "/data/package.xml");

            // the owner adds a section: a wrong sync password is refused, the peer's brings it
            KeeperRun.answer(program(), "NewSection", "Meeting notes");
            sync("wrong");
            for (int i = 0; i < 300 && !"The sync was refused.".equals(status()); i++) {
                Thread.sleep(100);
            }
            assertEquals("The sync was refused.", status());
            sync("peerpass");
            for (int i = 0; i < 600 && read(shared).indexOf("Meeting notes") < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(read(shared), read(shared).indexOf("Meeting notes") > 0);
            // the owner takes the peer's changes in turn (a progress dialog for each step), then
            // no progress dialog shows for two seconds
            int quiet = 0;
            for (int i = 0; i < 600 && quiet < 20; i++) {
                quiet = syncing() ? 0 : quiet + 1;
                Thread.sleep(100);
            }
            assertEquals(20, quiet);
        } finally {
            peer.descendants().forEach(ProcessHandle::destroy);
            peer.destroy();
        }
    }

    /**
     * Installs and launches the WebBrowser, whose owner the Keeper becomes.
     */
    private void launch() throws Exception
    {
        final String ppld = new File("../004_webbrowser/target/package/package.ppld").toURI()
            .toString();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                KeeperRun.gsp().showWebPage(binder, "pepper://Binder/data/package?ppld=" + ppld,
                    null);
            }
        });
        for (int i = 0; i < 200 && KeeperRun.gsp().getVisibleProgram() != program(); i++) {
            Thread.sleep(100);
        }
        assertNotNull(program());
        // Share and Sync need the LAN chat, which the Binder starts after its first page
        for (int i = 0; i < 100 && !ChatManager.getService().isRunning(ChatServiceType.LOCAL); i++) {
            Thread.sleep(100);
        }
    }

    private AbstractPepperProgram program()
    {
        return ProcessMgr.getInstance().getPackage(ID);
    }

    /**
     * The Binder's mail account, sending through the mail server's SMTP port.
     */
    private void mailAccount(int smtpPort) throws Exception
    {
        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/data/Settings/Mail?sectionId=data/Settings&isPage=true");
        KeeperRun.waitForText(binder, "Test settings");
        String account = "/page/user/emailAccount/";
        String[][] fields = {{"fullName", "Ann User"}, {"mailAddress", "ann@pepper.test"},
            {"outgoingServer/type", "smtp"}, {"outgoingServer/host", "127.0.0.1"},
            {"outgoingServer/port", String.valueOf(smtpPort)}};
        for (int i = 0; i < fields.length; i++) {
            KeeperRun.type(binder, account + fields[i][0], fields[i][1]);
        }
        KeeperRun.clickText(binder, "Back");
        KeeperRun.waitForText(binder, "New blog entry");
    }

    /**
     * Runs a toolbar action that opens a dialog, as its button does.
     *
     * @return the dialog, found by a label of it
     */
    private Window open(final String command, String label) throws Exception
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                binder.getAction(command).actionPerformed(
                    new ActionEvent(binder, ActionEvent.ACTION_PERFORMED, command));
            }
        });
        return KeeperRun.window(label);
    }

    /**
     * Selects the peer in the dialog's list of computers and buddies, once it is listed.
     */
    private void select(Window dialog) throws Exception
    {
        final JList list = (JList) KeeperRun.find(dialog, "JList");
        ListModel items = list.getModel();
        for (int i = 0; i < 300; i++) {
            for (int at = 0; at < items.getSize(); at++) {
                if (String.valueOf(items.getElementAt(at)).startsWith("bob")) {
                    final int index = at;
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            list.setSelectedIndex(index);
                        }
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("the peer is not listed");
    }

    private void sync(String password) throws Exception
    {
        Window dialog = open("Sync", "Sync password:");
        select(dialog);
        setText((JTextComponent) KeeperRun.find(dialog, "JPasswordField"), password);
        KeeperRun.click(KeeperRun.find(dialog, "Sync"));
    }

    private void setText(final JTextComponent field, final String text) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }

    private boolean syncing()
    {
        Window[] all = Window.getWindows();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isShowing() && all[i] instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    private String status()
    {
        return KeeperRun.gsp().getProgressBar().getString();
    }

    private static String read(File file) throws Exception
    {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
}
