// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.ui;

import javax.swing.JComponent;

/**
 * A tool bar a browser window can wear; implementations are named in the engine's
 * implementation file (JRexFactory.getImplNewInstance("JRexToolBar")).
 */
public interface JRexToolBar {

    /**
     * Sets the mode and the window's chrome flags.
     *
     * @param mode the mode
     * @param chromeFlags the chrome flags
     */
    void setModeAndChrome(int mode, long chromeFlags);

    /**
     * Points the bar at a browser.
     *
     * @param browser the canvas
     */
    void setBrowser(JRexCanvas browser);

    /**
     * @return the component to show
     */
    JComponent getToolBar();
}
