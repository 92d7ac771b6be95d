// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.history;

/**
 * A session history event of one canvas.
 */
public class HistoryEvent {

    /** An entry was added. */
    public static final int ADD_ENTRY = 0;
    /** Going back. */
    public static final int GO_BACK = 1;
    /** Going forward. */
    public static final int GO_FORWARD = 2;
    /** Reloading. */
    public static final int RELOAD = 3;
    /** Going to an index. */
    public static final int GO_TO_INDEX = 4;
    /** Purging the oldest entries. */
    public static final int PURGE = 5;

    private int peer;
    private int type;
    private Object param;

    /**
     * Creates an event.
     *
     * @param peer the canvas's peer id
     * @param type one of the constants above
     * @param param a URI String, or an IntegerEventParam for GO_TO_INDEX and PURGE
     */
    public HistoryEvent(int peer, int type, Object param) {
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
     * @return a URI String, or an IntegerEventParam for GO_TO_INDEX and PURGE
     */
    public Object getEventParam() {
        return param;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return "HistoryEvent[peer=" + peer + " type=" + type + " param=" + param + "]";
    }
}
