// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.window;

import java.awt.Window;

import javax.swing.JComponent;

import org.mozilla.jrex.ui.JRexCanvas;

/**
 * What the engine knows about one browser window: its canvas, the containers and window it
 * sits in, its chrome flags and the data the program attached.
 */
public class JRexBrowserData {

    private JRexCanvas browser;
    private JComponent parent;
    private JComponent rootParent;
    private Window window;
    private long chromeFlags;
    private Object additionalData;
    private JRexBaseBrowser baseBrowser;

    /**
     * Creates the data.
     *
     * @param baseBrowser the browser that manages the window
     * @param browser the canvas
     * @param parent the container holding the canvas
     * @param rootParent the root container
     * @param window the window
     * @param chromeFlags the chrome flags
     */
    public JRexBrowserData(JRexBaseBrowser baseBrowser, JRexCanvas browser, JComponent parent,
            JComponent rootParent, Window window, long chromeFlags) {
        this.baseBrowser = baseBrowser;
        this.browser = browser;
        this.parent = parent;
        this.rootParent = rootParent;
        this.window = window;
        this.chromeFlags = chromeFlags;
    }

    /**
     * @return the browser that manages the window
     */
    public JRexBaseBrowser getBaseBrowser() {
        return baseBrowser;
    }

    /**
     * @return the canvas
     */
    public JRexCanvas getBrowser() {
        return browser;
    }

    /**
     * @return the window
     */
    public Window getWindow() {
        return window;
    }

    /**
     * @return the container holding the canvas
     */
    public JComponent getParent() {
        return parent;
    }

    /**
     * @return the root container
     */
    public JComponent getRootParent() {
        return rootParent;
    }

    /**
     * @return the chrome flags
     */
    public long getChromeFlags() {
        return chromeFlags;
    }

    /**
     * @return the data the program attached, or null
     */
    public Object getAdditionalData() {
        return additionalData;
    }

    /**
     * @param additionalData data for the program to keep with the window
     */
    public void setAdditionalData(Object additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return "JRexBrowserData[peer=" + browser.getJRexPeer() + " chrome=0x"
                + Long.toHexString(chromeFlags) + " window=" + window.getName() + " data="
                + additionalData + "]";
    }
}
