package com.pelnono.platform.program;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaEvent;
import com.pelnono.platform.media.MediaListener;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessEvent;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.script.Bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import junit.framework.Assert;

import org.mozilla.jrex.ui.JRexCanvas;
import org.w3c.dom.Node;

/**
 * The Keeper of the integration tests, started once a JVM (Boot.main: ClientManager init and
 * launchBinder) on a fresh pepper home holding the files the build assembles in
 * target/pepper-home, and what the tests do with its window as a user would. The Binder's
 * classes come from the home's binder.jar, as in a real start.
 */
class KeeperRun implements ProcessListener
{
    private static final String[] HOME_FILES = { "binder.ppld", "binder.jar", "design.zip",
        "data.zip", "common-resources.zip", "logging.properties", "sounds/chime.mp3", "sounds/ding.mp3" };

    private static KeeperRun run = null;

    private PepperProcess started = null;

    /**
     * @return the Binder, once its process has started
     */
    static synchronized AbstractPepperProgram binder() throws Exception
    {
        if (run == null) {
            File home = new File(System.getProperty("it.home", "target/it-pepper-home"));
            FileUtils.wipedir(home);
            for (int i = 0; i < HOME_FILES.length; i++) {
                FileUtils.copyFile(new File("target/pepper-home", HOME_FILES[i]),
                                   new File(home, HOME_FILES[i]));
            }
            System.setProperty("pepper.home", home.getAbsolutePath() + File.separator);
            // downloads go to the user's Downloads folder
            FileUtils.wipedir(new File("target/it-user"));
            System.setProperty("user.home", new File("target/it-user").getAbsolutePath());
            // the Keeper sets up logging from the home's logging.properties when it is the first
            // to use java.util.logging; in this JVM the test runner was, so it is read again
            System.setProperty("java.util.logging.config.class",
                               "com.pelnono.platform.util.JDK14LogConfig");
            LogManager.getLogManager().readConfiguration();
            run = new KeeperRun();
            ProcessMgr.getInstance().addProcessListener(run);
            Boot.main(new String[0]);
        }
        // the process fires processStarted once its program's init has run
        synchronized (run) {
            if (run.started == null) {
                run.wait(60000);
            }
        }
        Assert.assertNotNull("the Binder process didn't start", run.started);
        return (AbstractPepperProgram) run.started.getTheObject();
    }

    /**
     * @return whether the Keeper of this JVM has started
     */
    static synchronized boolean running()
    {
        return run != null;
    }

    /**
     * @return the Binder after the first-run setup, finished by its "Finish setup" link
     */
    static AbstractPepperProgram binderAfterSetup() throws Exception
    {
        AbstractPepperProgram binder = binder();
        if (!prefsFile(binder).exists()) {
            clickText(binder, "Finish setup");
            waitFor(binder, "data/package");
            waitForText(binder, "installed");
        }
        return binder;
    }

    /**
     * @return the Binder of a pad's Keeper after its first-run setup (which on a pad sets up its
     *         Wi-Fi too); the pad's system starts its Wi-Fi service at boot, and stops it at
     *         shutdown
     */
    static AbstractPepperProgram padBinderAfterSetup() throws Exception
    {
        if (!running()) {
            final String wifi = System.getProperty("pad.root") + "/etc/init.d/wifi";
            new ProcessBuilder(new String[] {wifi, "start"}).inheritIO().start().waitFor();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        new ProcessBuilder(new String[] {wifi, "stop"}).start().waitFor();
                    } catch (Exception e) {
                    }
                }
            });
        }
        AbstractPepperProgram binder = binder();
        if (!prefsFile(binder).exists()) {
            waitForText(binder, "Network");
        }
        return binderAfterSetup();
    }

    /**
     * @return a listener of the music bar's player that records each media event in a list: the
     *         event's name and its stream title, else its song's title ("playbackStarted:Morning
     *         Tune")
     */
    static MediaListener mediaEvents(final List events)
    {
        return (MediaListener) Proxy.newProxyInstance(KeeperRun.class.getClassLoader(),
            new Class[] {MediaListener.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("equals")) {
                        return Boolean.valueOf(proxy == args[0]);
                    }
                    if (!(args != null && args[0] instanceof MediaEvent)) {
                        return method.getName().equals("hashCode") ? (Object) new Integer(0) : "";
                    }
                    MediaEvent event = (MediaEvent) args[0];
                    Media media = event.getMedia();
                    synchronized (events) {
                        events.add(method.getName() + ":" + (event.getStreamTitle() != null
                            ? event.getStreamTitle() : media != null ? media.getTitle() : ""));
                    }
                    return null;
                }
            });
    }

    /**
     * Presses and lets go of a key in the Keeper's window.
     */
    static void key(int code) throws Exception
    {
        final JRootPane root = gsp().getMainFrame().getRootPane();
        final KeyStroke released = KeyStroke.getKeyStroke(code, 0, true);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                root.getActionForKeyStroke(released).actionPerformed(
                    new ActionEvent(root, ActionEvent.ACTION_PERFORMED, null));
            }
        });
        Thread.sleep(500);
    }

    /**
     * @return the file whose presence means that setup is complete
     */
    static File prefsFile(AbstractPepperProgram binder)
    {
        return new File(binder.getBaseDirPath(), "data/Settings/Prefs.xml");
    }

    static GuiServicesProvider gsp()
    {
        return ClientManager.getInstance().getGuiServicesProvider();
    }

    /**
     * Waits until the pages the program was asked to show have loaded (its loading state, which
     * the busy animation shows), as the user waits for a page: the engine fetches a page on its
     * loading thread, and a page whose section no longer shows by then selects that section again.
     */
    static void waitForPages(AbstractPepperProgram program) throws Exception
    {
        // a load starts some event-thread turns after the request (show, load, start)
        for (int i = 0; i < 10 && !program.isLoading(); i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
        for (int i = 0; i < 100 && program.isLoading(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Waits until the program shows a section.
     */
    static void waitFor(AbstractPepperProgram program, String sectionId) throws Exception
    {
        for (int i = 0; i < 300 && !sectionId.equals(program.getCurrentSectionId()); i++) {
            Thread.sleep(100);
        }
        Assert.assertEquals(sectionId, program.getCurrentSectionId());
    }

    /**
     * @return the page pane of the program's active view (none while a section is deleted)
     */
    static JEditorPane pane(AbstractPepperProgram program)
    {
        MozillaBrowserView view =
            (MozillaBrowserView) program.getBrowserContainer().getActiveView();
        if (view == null) {
            return new JEditorPane();
        }
        JRexCanvas canvas = view.getCanvas();
        return (JEditorPane) ((JScrollPane) canvas.getComponent(0)).getViewport().getView();
    }

    /**
     * Runs an action of the program on the event thread, as its menu item, button or key does,
     * or with a parameter, as page script does.
     */
    static void perform(final AbstractPepperProgram program, final String command,
        final Object sourceOrParam) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                program.getAction(command).actionPerformed(sourceOrParam instanceof String
                    ? new ActionEventWithParams(program, ActionEvent.ACTION_PERFORMED, command,
                        new String[] {(String) sourceOrParam})
                    : new ActionEvent(sourceOrParam == null ? program : sourceOrParam,
                        ActionEvent.ACTION_PERFORMED, command));
            }
        });
        Thread.sleep(500);
    }

    /**
     * Clicks a button of a window on the event thread, as the mouse does.
     */
    static void click(final Component button) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((AbstractButton) button).doClick();
            }
        });
        Thread.sleep(500);
    }

    /**
     * Waits for a text to show on the program's active page.
     */
    static void waitForText(AbstractPepperProgram program, String text) throws Exception
    {
        String shown = null;
        for (int i = 0; i < 100; i++) {
            JEditorPane pane = pane(program);
            shown = pane.getDocument().getText(0, pane.getDocument().getLength());
            if (shown.indexOf(text) >= 0) {
                return;
            }
            Thread.sleep(100);
        }
        Assert.fail("no " + text + " on the page: " + shown);
    }

    /**
     * Waits for a text to show on the program's active page, then clicks it with the mouse's
     * left button.
     */
    static void clickText(AbstractPepperProgram program, String text) throws Exception
    {
        clickText(program, "", text);
    }

    /**
     * Clicks a text that follows another text on the program's active page.
     */
    static void clickText(final AbstractPepperProgram program, final String after,
        final String text) throws Exception
    {
        final boolean[] clicked = new boolean[1];
        for (int i = 0; i < 300 && !clicked[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JEditorPane pane = pane(program);
                    try {
                        String shown = pane.getDocument().getText(0,
                            pane.getDocument().getLength());
                        int at = shown.indexOf(after) < 0 ? -1
                            : shown.indexOf(text, shown.indexOf(after));
                        Rectangle r = at < 0 ? null : pane.modelToView(at + 1);
                        if (r != null) {
                            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED,
                                System.currentTimeMillis(), 0, r.x + 1, r.y + r.height / 2, 1,
                                false, MouseEvent.BUTTON1));
                            clicked[0] = true;
                        }
                    } catch (BadLocationException e) {
                        Assert.fail(e.toString());
                    }
                }
            });
        }
        Assert.assertTrue("no " + text + " on the page", clicked[0]);
    }

    /**
     * @return the page's check boxes, top to bottom
     */
    static List checkBoxes(AbstractPepperProgram program)
    {
        List found = new ArrayList();
        collect(pane(program), found);
        Collections.sort(found, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Component) a).getParent().getY() - ((Component) b).getParent().getY();
            }
        });
        return found;
    }

    private static void collect(Container in, List found)
    {
        Component[] all = in.getComponents();
        for (int i = 0; i < all.length; i++) {
            if (all[i] instanceof JCheckBox) {
                found.add(all[i]);
            } else if (all[i] instanceof Container) {
                collect((Container) all[i], found);
            }
        }
    }

    /**
     * Types a text into the page's form field with a name, as the user does.
     */
    static void type(AbstractPepperProgram program, final String name, final String text)
        throws Exception
    {
        // once the page tracks its fields (FormElementManager)
        MozillaBrowserView view =
            (MozillaBrowserView) program.getBrowserContainer().getActiveView();
        for (int i = 0; i < 50 && !tracks(view); i++) {
            Thread.sleep(100);
        }
        final Document model = model(pane(program).getDocument().getDefaultRootElement(), name);
        Assert.assertNotNull("no field " + name, model);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    model.remove(0, model.getLength());
                    model.insertString(0, text, null);
                } catch (BadLocationException e) {
                    Assert.fail(e.toString());
                }
            }
        });
    }

    private static boolean tracks(MozillaBrowserView view)
    {
        Map elements = view.getElementManager().getElementsMap();
        synchronized (elements) {
            return !elements.isEmpty() && ((Node) elements.keySet().iterator().next())
                .getOwnerDocument() == view.getDOM();
        }
    }

    private static Document model(Element e, String name)
    {
        Object model = e.getAttributes().getAttribute(StyleConstants.ModelAttribute);
        if (model instanceof Document
            && name.equals(e.getAttributes().getAttribute(HTML.Attribute.NAME))) {
            return (Document) model;
        }
        for (int i = 0; i < e.getElementCount(); i++) {
            Document found = model(e.getElement(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the first component of a class (named by the end of its name), or with a name,
     *         text or tooltip, in the container, or null
     */
    static Component find(Container in, String classOrText)
    {
        Component[] all = in.getComponents();
        for (int i = 0; i < all.length; i++) {
            Component c = all[i];
            if (c.getClass().getName().endsWith(classOrText) || classOrText.equals(c.getName())
                || (c instanceof AbstractButton && classOrText.equals(((AbstractButton) c).getText()))
                || (c instanceof javax.swing.JComponent
                    && classOrText.equals(((javax.swing.JComponent) c).getToolTipText()))
                || (c instanceof javax.swing.JLabel
                    && classOrText.equals(((javax.swing.JLabel) c).getText()))) {
                return c;
            }
            Component found = c instanceof Container ? find((Container) c, classOrText) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Waits for a window other than the main frame that holds a component, then returns it.
     */
    static Window window(String classOrText) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            Window[] all = Window.getWindows();
            for (int w = 0; w < all.length; w++) {
                if (all[w].isShowing() && all[w] != gsp().getMainFrame()
                    && find(all[w], classOrText) != null) {
                    return all[w];
                }
            }
            Thread.sleep(100);
        }
        Assert.fail("no window with " + classOrText);
        return null;
    }

    /**
     * Types an address in the URL bar and presses Enter, as the user does.
     */
    static void address(final String url) throws Exception
    {
        final JTextField field =
            (JTextField) gsp().getURLField().getEditor().getEditorComponent();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText(url);
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
        Thread.sleep(500);
    }

    /**
     * Shows the Binder's Web section as its link on the Programs page does (again, where a page
     * still loading took its place).
     */
    static void showWeb(AbstractPepperProgram binder) throws Exception
    {
        for (int tries = 0; tries == 0
            || tries < 3 && !"data/Web".equals(binder.getCurrentSectionId()); tries++) {
            Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
                + binder.getPackageId() + "/data/Web?sectionId=data/Web&isPage=true");
            for (int i = 0; i < 50 && !"data/Web".equals(binder.getCurrentSectionId()); i++) {
                Thread.sleep(100);
            }
        }
        waitFor(binder, "data/Web");
        waitForText(binder, "Bookmarks");
        // a second rendering of the section page may still come and take an address's place
        Thread.sleep(1000);
    }

    /**
     * Deletes every program on the Binder's Programs page, with the page's action.
     */
    static void deletePrograms(AbstractPepperProgram binder) throws Exception
    {
        List programs = binder.getContentSectionPage().getPageData().getRootElement()
            .getChildren("program");
        for (int i = programs.size() - 1; i >= 0; i--) {
            org.jdom.Element program = (org.jdom.Element) programs.get(i);
            Bridge.getPackage(binder.getPackageId()).action("DeletePackage", new String[] {
                program.getAttributeValue("id"), program.getAttributeValue("packageId")});
            answer("Yes");
        }
    }

    /**
     * Closes the windows a test left open, all but the Keeper's own, as the user closes them.
     */
    static void closeWindows() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Window[] all = Window.getWindows();
                for (int i = 0; i < all.length; i++) {
                    if (all[i].isShowing() && all[i] != gsp().getMainFrame()) {
                        all[i].dispose();
                    }
                }
            }
        });
    }

    /**
     * Runs an action of the program that asks the user, then answers its dialog.
     */
    static String answer(final AbstractPepperProgram program, final String command,
        String reply) throws Exception
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                program.getAction(command).actionPerformed(
                    new ActionEvent(program, ActionEvent.ACTION_PERFORMED, command));
            }
        });
        return answer(reply);
    }

    /**
     * Waits for a dialog of the program that shows its message and the button the reply clicks,
     * and answers it: a text, or an item of its list, and OK, or the button with the reply's text.
     *
     * @return the dialog's message
     */
    static String answer(final String reply) throws Exception
    {
        Window dialog = null;
        AbstractButton found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Window[] all = Window.getWindows();
            for (int w = 0; w < all.length && found == null; w++) {
                dialog = all[w];
                if (dialog.isShowing() && find(dialog, "OptionPane.label") != null) {
                    found = (AbstractButton) find(dialog,
                        find(dialog, "OptionPane.textField") == null
                        && find(dialog, "OptionPane.comboBox") == null ? reply : "OK");
                }
            }
            if (found == null) {
                Thread.sleep(100);
            }
        }
        Assert.assertNotNull("no dialog to answer with " + reply, found);
        final AbstractButton button = found;
        final JTextField field = (JTextField) find(dialog, "OptionPane.textField");
        final JComboBox list = (JComboBox) find(dialog, "OptionPane.comboBox");
        String message = ((JLabel) find(dialog, "OptionPane.label")).getText();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (field != null) {
                    field.setText(reply);
                }
                if (list != null) {
                    list.setSelectedItem(reply);
                }
                button.doClick();
            }
        });
        Thread.sleep(1000);
        return message;
    }

    /**
     * A web server on this machine for the files of a folder, as the runs use python's
     * http.server, counting its requests; a test may add handlers of its own to it.
     */
    static class Site implements HttpHandler
    {
        final HttpServer server;

        private final File dir;

        int requests;

        Site(File dir) throws IOException
        {
            this.dir = dir;
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", this);
            server.start();
        }

        /**
         * @return its host and port
         */
        String host()
        {
            return "localhost:" + server.getAddress().getPort();
        }

        String url(String path)
        {
            return "http://" + host() + "/" + path;
        }

        public void handle(HttpExchange exchange) throws IOException
        {
            requests++;
            String path = exchange.getRequestURI().getPath();
            File file = new File(dir, path);
            String type = URLConnection.guessContentTypeFromName(path);
            if (type == null && !path.endsWith(".ico")) {
                // playlists (.pls, .m3u) as the platform names their types
                type = MimeMapper.lookupContentType(path);
            }
            exchange.getResponseHeaders().add("Content-Type",
                type != null ? type : path.endsWith(".ico") ? "image/x-icon" : "application/octet-stream");
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    public synchronized void processStarted(ProcessEvent event)
    {
        if (started == null) {
            started = event.getProcess();
            notifyAll();
        }
    }

    public void processStopped(ProcessEvent event)
    {
    }
}
