// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.xpcom;

/**
 * Engine-wide state.
 */
public class JRexXPCOMImpl {

    /**
     * Tells whether a mouse is in use. As the engine does, this reads the system property
     * "mouse"; anything but "off" counts as a mouse.
     *
     * @return false only when the property "mouse" is "off"
     */
    public static boolean isMouseIn() {
        return !"off".equalsIgnoreCase(System.getProperty("mouse"));
    }
}
