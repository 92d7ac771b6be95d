// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.uricontent;

/**
 * A content event of one canvas.
 */
public class URIContentEvent {

    /** onStartContent. */
    public static final int START_CONTENT = 0;
    /** doContent. */
    public static final int DO_CONTENT = 1;
    /** isContentPreferred. */
    public static final int IS_CONTENT_PREFERRED = 2;
    /** canHandleContent. */
    public static final int CAN_HANDLE_CONTENT = 3;

    private int peer;
    private int type;
    private Object param;

    /**
     * Creates an event.
     *
     * @param peer the canvas's peer id
     * @param type one of the constants above
     * @param param the type's parameter
     */
    public URIContentEvent(int peer, int type, Object param) {
        this.peer = peer;
        this.type = type;
        this.param = param;
    }

    /**
     * @return the canvas's peer id
     */
    public int getJRexPeer() {
        return peer;
    }

    /**
     * @return the event type, one of the constants above
     */
    public int getEventType() {
        return type;
    }

    /**
     * @return the type's parameter
     */
    public Object getEventParam() {
        return param;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return "URIContentEvent[peer=" + peer + " type=" + type + " param=" + param + "]";
    }
}
