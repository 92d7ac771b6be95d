/*
 * Runs the Keeper's chat service against a separate TocTester process and checks the LAN service's
 * user name. The tester is started from the pepper home's lib folder. A background thread copies
 * everything it prints into the shared buffer. command() drives it by writing lines to its input,
 * and waitFor() polls the buffer for the expected reaction. A proxy listener collects incoming
 * IMs. setUp starts the Binder through KeeperRun before each test, and tearDown destroys any
 * tester that was started.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatEvent;
import com.pelnono.platform.chat.ChatListener;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.util.Roaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * The chat services of the running Keeper (KeeperRun): the LAN service the Binder starts, and
 * AOL/TOC signed on to the project's own TocTester in its server mode as the peer (port 8500 of
 * this machine, which the failsafe run names with toc.host and toc.port). Needs a display.
 */
public class KeeperUserChatIT extends TestCase
{
    /**
     * Null in the LAN test. tearDown destroys it so a failed test does not leave the process
     * running into the next test.
     */
    private Process tester;

    /**
     * Holds the tester's merged stdout and stderr. The reader thread appends to it, and waitFor
     * and the away check read it. Every access holds its lock, so a multi-step read such as
     * toString then split sees one consistent state.
     */
    private final StringBuffer shown = new StringBuffer();

    protected void setUp() throws Exception
    {
        KeeperRun.binderAfterSetup();
    }

    protected void tearDown() throws Exception
    {
        if (tester != null) {
            tester.destroy();
        }
    }

    public void testTheBinderStartsTheLanServiceUnderTheUsersName() throws Exception
    {
        ChatService chat = ChatManager.getService();
        // Polls up to 100 times at 100 ms, about ten seconds, because the LAN service may not be
        // running yet when setUp returns.
        for (int i = 0; i < 100 && !chat.isRunning(ChatServiceType.LOCAL); i++) {
            Thread.sleep(100);
        }
        assertTrue(chat.isRunning(ChatServiceType.LOCAL));
        // Checks only the prefix, so any text the service adds after the login name still passes.
        assertTrue(chat.getUsername(ChatServiceType.LOCAL),
            chat.getUsername(ChatServiceType.LOCAL).startsWith(System.getProperty("user.name")));
    }

    public void testTocSignsOnExchangesImsSeesABuddyAndRepliesOnceWhenAway() throws Exception
    {
        tester = new ProcessBuilder("java", "-cp",
            new File("target/pepper-home/lib").getAbsolutePath() + "/*",
            "com.pelnono.platform.chat.toc.TocTester").redirectErrorStream(true).start();
        // Reads until end of stream. Destroying the process ends the read with an exception, which
        // quietly ends the thread.
        new Thread() {
            public void run() {
                try {
                    BufferedReader in =
                        new BufferedReader(new InputStreamReader(tester.getInputStream()));
                    for (String line; (line = in.readLine()) != null;) {
                        synchronized (shown) {
                            shown.append(line).append('\n');
                        }
                    }
                } catch (Exception e) {
                    // the tester has ended
                }
            }
        }.start();
        // The AOL sign-on below needs the tester already listening.
        waitFor("Listening");
        final List received = new ArrayList();
        ChatService chat = ChatManager.getService();
        // A dynamic proxy handles only inMessage. equals and hashCode answer by identity, so the
        // service can find this listener in its collections.
        chat.addChatListener((ChatListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {ChatListener.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("inMessage")) {
                        received.add(((ChatEvent) args[0]).getMessage());
                    }
                    return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
                        : method.getName().equals("hashCode")
                        ? Integer.valueOf(System.identityHashCode(proxy)) : null;
                }
            }));
        // Passes one service type with arrays of the same length. The password goes through
        // Roaster.roast, and the fourth array holds one null entry.
        chat.init(new ChatServiceType[] {ChatServiceType.AOL}, new String[] {"annpepper"},
            new String[] {Roaster.roast("secret")}, new String[1]);

        // Handshake order: FLAPON arrives, the tester sends its signon frame, the Keeper's sign-on
        // naming annpepper is seen, then sign_on and a config line naming bobpepper; toc_init_done
        // shows the Keeper finished.
        waitFor("FLAPON received");
        command("signon_frame");
        waitFor("annpepper");
        command("sign_on");
        command("config Bfriends/bobpepper M1");
        waitFor("toc_init_done");

        // a buddy goes online and offline
        String bob = BuddyInfo.makeBuddyId(ChatServiceType.AOL, "bobpepper");
        // T here and F below switch bobpepper online and offline. Each check polls up to five
        // seconds.
        command("update bobpepper T 0 0 0 U");
        for (int i = 0; i < 50 && !chat.isOnline(bob); i++) {
            Thread.sleep(100);
        }
        assertTrue(chat.isOnline(bob));

        // IMs both ways
        command("im bobpepper \"hello from toc\" F");
        for (int i = 0; i < 50 && received.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(received.toString(), received.toString().indexOf("hello from toc") >= 0);
        chat.getSession(ChatServiceType.AOL, chat.getBuddy(bob), null, null, false, false)
            .sendMessage("hello from pepper", false);
        waitFor("hello from pepper");

        // away: one auto reply, not two
        chat.setAway(ChatServiceType.AOL, "out for lunch");
        command("im bobpepper \"are you there\" F");
        waitFor("out for lunch");
        command("im bobpepper \"still there\" F");
        // Gives a second reply time to reach the buffer before counting.
        Thread.sleep(1000);
        synchronized (shown) {
            String[] lines = shown.toString().split("\n");
            int replies = 0;
            for (int i = 0; i < lines.length; i++) {
                // indexOf > 0 is enough because the away text never starts a toc_send_im line.
                if (lines[i].startsWith("toc_send_im") && lines[i].indexOf("out for lunch") > 0) {
                    replies++;
                }
            }
            assertEquals(shown.toString(), 1, replies);
        }

        command("update bobpepper F 0 0 0 U");
        for (int i = 0; i < 50 && chat.isOnline(bob); i++) {
            Thread.sleep(100);
        }
        assertFalse(chat.isOnline(bob));
        chat.shutdown(new ChatServiceType[] {ChatServiceType.AOL});
    }

    private void command(String line) throws Exception
    {
        OutputStream out = tester.getOutputStream();
        // Encodes the line in the platform default charset.
        out.write((line + "\n").getBytes());
        out.flush();
        // Paces consecutive commands half a second apart.
        Thread.sleep(500);
    }

    private void waitFor(String text) throws Exception
    {
        // Matches anywhere in all output so far, so text the tester printed earlier also counts.
        // It gives up after about ten seconds with the whole output in the failure message.
        for (int i = 0; i < 100; i++) {
            synchronized (shown) {
                if (shown.indexOf(text) >= 0) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("no " + text + " from TocTester: " + shown);
    }
}
