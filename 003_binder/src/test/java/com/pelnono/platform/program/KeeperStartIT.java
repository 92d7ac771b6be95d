package com.pelnono.platform.program;

import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessEvent;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.FileUtils;

import java.io.File;

import junit.framework.TestCase;

/**
 * Starts the Keeper (Boot.main: ClientManager init and launchBinder) on a fresh pepper home
 * holding the files the build assembles in target/pepper-home, and checks that the Binder runs
 * as process 0 with the sections of its data. The Binder's classes come from the home's
 * binder.jar, as in a real start. Needs a display (xvfb-run where there is none).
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
