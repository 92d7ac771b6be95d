package com.pelnono.platform.program;

import java.io.File;

import junit.framework.TestCase;

/**
 * Starts the Keeper on a fresh pepper home (KeeperRun) and checks that the Binder runs as
 * process 0 with the sections of its data, and that the Setup page's "Finish setup" link
 * completes the setup. Needs a display (xvfb-run where there is none).
 */
public class KeeperStartIT extends TestCase
{
    public void testBinderStartsAsProcessZero() throws Exception
    {
        AbstractPepperProgram binder = KeeperRun.binder();
        assertEquals(0, binder.getPID().intValue());
        assertEquals("com.pelnono.programs.binder.BinderProgram", binder.getClass().getName());
        assertEquals(ClientManager.getBinderPackageName(), binder.getPackageId());
        assertEquals("Programs", binder.getSection("data/package").getName());
        assertEquals("Settings", binder.getSection("data/Settings").getName());
        assertEquals("Setup", binder.getSection("data/Setup").getName());

        // the first start shows the Setup page; its "Finish setup" link completes the setup
        // through page script and the Bridge
        File prefs = KeeperRun.prefsFile(binder);
        assertFalse(prefs.exists());
        KeeperRun.clickText(binder, "Finish setup");
        KeeperRun.waitFor(binder, "data/package");
        assertTrue("setup didn't complete", prefs.exists());
    }
}
