package com.pelnono.platform.program;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessEvent;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.FileUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.logging.LogManager;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import junit.framework.Assert;

import org.mozilla.jrex.ui.JRexCanvas;

/**
 * The Keeper of the integration tests, started once a JVM (Boot.main: ClientManager init and
 * launchBinder) on a fresh pepper home holding the files the build assembles in
 * target/pepper-home, and what the tests do with its window as a user would. The Binder's
 * classes come from the home's binder.jar, as in a real start.
 */
class KeeperRun implements ProcessListener
{
    private static final String[] HOME_FILES = { "binder.ppld", "binder.jar", "design.zip",
        "data.zip", "common-resources.zip", "logging.properties" };

    private static KeeperRun run = null;

    private PepperProcess started = null;

    /**
     * @return the Binder, once its process has started
     */
    static synchronized AbstractPepperProgram binder() throws Exception
    {
        if (run == null) {
            File home = new File("target/it-pepper-home");
            FileUtils.wipedir(home);
            for (int i = 0; i < HOME_FILES.length; i++) {
                FileUtils.copyFile(new File("target/pepper-home", HOME_FILES[i]),
                                   new File(home, HOME_FILES[i]));
            }
            System.setProperty("pepper.home", home.getAbsolutePath() + File.separator);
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
     * @return the Binder after the first-run setup, finished by its "Finish setup" link
     */
    static AbstractPepperProgram binderAfterSetup() throws Exception
    {
        AbstractPepperProgram binder = binder();
        if (!prefsFile(binder).exists()) {
            clickText(binder, "Finish setup");
            waitFor(binder, "data/package");
        }
        return binder;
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
     * @return the page pane of the program's active view
     */
    static JEditorPane pane(AbstractPepperProgram program)
    {
        JRexCanvas canvas = ((MozillaBrowserView) program.getBrowserContainer().getActiveView())
            .getCanvas();
        return (JEditorPane) ((JScrollPane) canvas.getComponent(0)).getViewport().getView();
    }

    /**
     * Waits for a text to show on the program's active page, then clicks it with the mouse's
     * left button.
     */
    static void clickText(final AbstractPepperProgram program, final String text)
        throws Exception
    {
        final boolean[] clicked = new boolean[1];
        for (int i = 0; i < 300 && !clicked[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JEditorPane pane = pane(program);
                    try {
                        int at = pane.getDocument().getText(0, pane.getDocument().getLength())
                            .indexOf(text);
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
