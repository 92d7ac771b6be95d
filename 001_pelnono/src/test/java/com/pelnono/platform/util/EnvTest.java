package com.pelnono.platform.util;

import junit.framework.TestCase;

/**
 * Env.padPath: fixed pad paths under the pad root (system property pad.root).
 */
public class EnvTest extends TestCase {

    protected void tearDown() {
        System.clearProperty(Env.PAD_ROOT_PROPERTY);
    }

    /**
     * Without pad.root a path stays as it is; with it an absolute path is read under the root and a
     * relative one stays.
     */
    public void testPadPath() {
        assertEquals("/proc/gasgauge", Env.padPath("/proc/gasgauge"));
        System.setProperty(Env.PAD_ROOT_PROPERTY, "/tmp/pad");
        assertEquals("/tmp/pad/proc/gasgauge", Env.padPath("/proc/gasgauge"));
        assertEquals("wlan0", Env.padPath("wlan0"));
        assertNull(Env.padPath(null));
    }
}
