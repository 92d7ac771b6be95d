// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.ui;

import javax.swing.JComponent;

/**
 * A menu bar a browser window can wear; implementations are named in the engine's
 * implementation file (JRexFactory.getImplNewInstance("JRexMenuBar")).
 */
public interface JRexMenuBar {

    /**
     * Points the bar at a browser.
     *
     * @param browser the canvas
     */
    void setBrowser(JRexCanvas browser);

    /**
     * Sets the mode.
     *
     * @param mode the mode
     */
    void setMode(int mode);

    /**
     * @return the component to show
     */
    JComponent getMenuBar();
}
