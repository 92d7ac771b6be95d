// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.dom.events;

import org.apache.xerces.dom.events.EventImpl;

/**
 * The DOM event sent when a page's pop-up window is blocked. Page script here opens no
 * windows, so this event is not sent.
 */
public class JRexPopupBlockedEventImpl extends EventImpl {

    private String popupWindowURI;
    private String requestingWindowURI;

    /**
     * Creates the event.
     *
     * @param popupWindowURI the URI of the blocked window
     * @param requestingWindowURI the URI of the page that asked for it
     */
    public JRexPopupBlockedEventImpl(String popupWindowURI, String requestingWindowURI) {
        initEvent("DOMPopupBlocked", true, true);
        this.popupWindowURI = popupWindowURI;
        this.requestingWindowURI = requestingWindowURI;
    }

    /**
     * @return the URI of the blocked window
     */
    public String getPopupWindowURI() {
        return popupWindowURI;
    }

    /**
     * @return the URI of the page that asked for it
     */
    public String getRequestingWindowURI() {
        return requestingWindowURI;
    }
}
