// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.window;

import java.awt.Component;
import java.util.Vector;

import org.mozilla.jrex.event.window.WindowListener;
import org.mozilla.jrex.ui.JRexCanvas;

/**
 * Finds browser windows by their canvas's peer id, whichever browser made them, and tells
 * listeners when windows come and go.
 */
public class JRexWindowManagerImpl {

    private static Vector listeners = new Vector();

    /**
     * The browser made by create.
     */
    protected JRexBaseBrowser browser;

    /**
     * Creates the window manager.
     */
    public JRexWindowManagerImpl() {
    }

    /**
     * Makes the browser that manages windows.
     *
     * @param chromeMask the chrome of its windows
     */
    public void create(int chromeMask) {
        browser = new JRexBaseBrowser();
        browser.init(null);
    }

    /**
     * Adds a listener told when windows are added and removed.
     *
     * @param listener the listener
     */
    public void addJRexWindowListener(WindowListener listener) {
        listeners.add(listener);
    }

    /**
     * @param peer a canvas's peer id
     * @return the data of its window, or null
     */
    public JRexBrowserData getBrowserData(int peer) {
        return JRexBaseBrowser.findWindow(peer);
    }

    /**
     * @param peer a canvas's peer id
     * @return the canvas, or null
     */
    public JRexCanvas getBrowser(int peer) {
        JRexBrowserData data = getBrowserData(peer);
        return data == null ? null : data.getBrowser();
    }

    /**
     * @param peer a canvas's peer id
     * @return the container holding the canvas, or null
     */
    public Component getBrowserParent(int peer) {
        JRexBrowserData data = getBrowserData(peer);
        return data == null ? null : data.getParent();
    }

    static void fireWindowCreated(int peer) {
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((WindowListener) all[i]).windowCreated(peer);
        }
    }

    static void fireWindowDisposing(int peer) {
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((WindowListener) all[i]).windowDisposing(peer);
        }
    }
}
