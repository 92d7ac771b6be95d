package com.pelnono.platform.program;

import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessEvent;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.FileUtils;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import junit.framework.TestCase;

import org.mozilla.jrex.ui.JRexCanvas;

/**
 * Starts the Keeper (Boot.main: ClientManager init and launchBinder) on a fresh pepper home
 * holding the files the build assembles in target/pepper-home, and checks that the Binder runs
 * as process 0 with the sections of its data, and that the Setup page's "Finish setup" link
 * completes the setup. The Binder's classes come from the home's binder.jar, as in a real
 * start. Needs a display (xvfb-run where there is none).
 */
public class KeeperStartIT extends TestCase implements ProcessListener
{
    private static final String[] HOME_FILES =
        { "binder.ppld", "binder.jar", "design.zip", "data.zip", "common-resources.zip" };

    private PepperProcess started = null;

    public void testBinderStartsAsProcessZero() throws Exception
    {
        File home = new File("target/it-pepper-home");
        FileUtils.wipedir(home);
        for (int i = 0; i < HOME_FILES.length; i++) {
            FileUtils.copyFile(new File("target/pepper-home", HOME_FILES[i]),
                               new File(home, HOME_FILES[i]));
        }
        System.setProperty("pepper.home", home.getAbsolutePath());
        ProcessMgr.getInstance().addProcessListener(this);

        Boot.main(new String[0]);

        // the process fires processStarted once its program's init has run
        synchronized (this) {
            if (started == null) {
                wait(60000);
            }
        }
        assertNotNull("the Binder process didn't start", started);
        assertEquals(0, started.getPid());
        AbstractPepperProgram binder = (AbstractPepperProgram) started.getTheObject();
        assertEquals("com.pelnono.programs.binder.BinderProgram", binder.getClass().getName());
        assertEquals(ClientManager.getBinderPackageName(), binder.getPackageId());
        assertEquals("Programs", binder.getSection("data/package").getName());
        assertEquals("Settings", binder.getSection("data/Settings").getName());
        assertEquals("Setup", binder.getSection("data/Setup").getName());

        // the first start shows the Setup page; its "Finish setup" link completes the setup
        // through page script and the Bridge
        File prefs = new File(binder.getBaseDirPath(), "data/Settings/Prefs.xml");
        assertFalse(prefs.exists());
        clickText(binder, "Finish setup");
        for (int i = 0; i < 300 && !"data/package".equals(binder.getCurrentSectionId()); i++) {
            Thread.sleep(100);
        }
        assertTrue("setup didn't complete", prefs.exists());
        assertEquals("data/package", binder.getCurrentSectionId());
    }

    /**
     * Waits for a text to show on the program's active page, then clicks it with the mouse's
     * left button.
     */
    private void clickText(final AbstractPepperProgram program, final String text)
        throws Exception
    {
        final boolean[] clicked = new boolean[1];
        for (int i = 0; i < 300 && !clicked[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JRexCanvas canvas = ((MozillaBrowserView) program.getBrowserContainer()
                        .getActiveView()).getCanvas();
                    JEditorPane pane = (JEditorPane) ((JScrollPane) canvas.getComponent(0))
                        .getViewport().getView();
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
                        fail(e.toString());
                    }
                }
            });
        }
        assertTrue("no " + text + " on the page", clicked[0]);
    }

    public synchronized void processStarted(ProcessEvent event)
    {
        started = event.getProcess();
        notifyAll();
    }

    public void processStopped(ProcessEvent event)
    {
    }
}
