// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.uricontent;

/**
 * A content event of one canvas.
 */
public class URIContentEvent {

    private Object param;

    /**
     * Creates an event.
     *
     * @param param the parameter of the listener method called (see URIContentListener)
     */
    public URIContentEvent(Object param) {
        this.param = param;
    }

    /**
     * @return the parameter of the listener method called
     */
    public Object getEventParam() {
        return param;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return "URIContentEvent[" + param + "]";
    }
}
