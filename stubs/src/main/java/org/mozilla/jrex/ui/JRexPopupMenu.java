// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.ui;

/**
 * A pop-up menu a browser window can wear; implementations are named in the engine's
 * implementation file (JRexFactory.getImplNewInstance("JRexPopupMenu")).
 */
public interface JRexPopupMenu {

    /**
     * Sets the mode.
     *
     * @param mode the mode
     */
    void setMode(int mode);

    /**
     * Points the menu at a browser.
     *
     * @param browser the canvas
     */
    void setBrowser(JRexCanvas browser);
}
