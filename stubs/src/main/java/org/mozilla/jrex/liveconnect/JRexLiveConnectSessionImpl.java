// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.liveconnect;

import netscape.javascript.JSObject;

import org.mozilla.jrex.ui.JRexCanvas;

/**
 * The link between a view's page script and Java: the window object it hands out is the scope
 * of the page the view shows (PageScript).
 */
public class JRexLiveConnectSessionImpl implements JRexLiveConnectSession {

    private JRexCanvas canvas;

    /**
     * Creates a session for a canvas.
     *
     * @param canvas the canvas
     */
    public JRexLiveConnectSessionImpl(JRexCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * @return the window object of the page the view shows now
     */
    public JSObject getJSWindow() {
        return canvas.getPageScript().getWindow();
    }

    /**
     * Does nothing: page script always reaches Java through Packages.
     */
    public void grantBrowserAccessToJVM() {
    }
}
