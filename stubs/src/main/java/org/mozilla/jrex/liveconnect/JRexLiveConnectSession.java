// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.liveconnect;

import netscape.javascript.JSObject;

/**
 * A link between a page's scripts and Java.
 */
public interface JRexLiveConnectSession {

    /**
     * @return the page's window object
     */
    JSObject getJSWindow();

    /**
     * Lets the page's scripts call into Java.
     */
    void grantBrowserAccessToJVM();
}
