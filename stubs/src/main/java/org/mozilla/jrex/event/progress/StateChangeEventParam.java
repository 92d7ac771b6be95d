// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.progress;

/**
 * The parameter of a state change: its flags and status.
 */
public class StateChangeEventParam {

    /** The request starts. */
    public static final int STATE_START = 0x1;
    /** The request stops. */
    public static final int STATE_STOP = 0x10;
    /** The state is that of a request. */
    public static final int STATE_IS_REQUEST = 0x10000;
    /** The state is that of a document. */
    public static final int STATE_IS_DOCUMENT = 0x20000;
    /** The state is that of the whole network activity of the view. */
    public static final int STATE_IS_NETWORK = 0x40000;

    private int stateFlags;
    private int status;

    /**
     * Creates the parameter.
     *
     * @param stateFlags a combination of the flags above
     * @param status 0, or a negative engine error code
     */
    public StateChangeEventParam(int stateFlags, int status) {
        this.stateFlags = stateFlags;
        this.status = status;
    }

    /**
     * @return a combination of the flags above
     */
    public int getStateFlags() {
        return stateFlags;
    }

    /**
     * @return 0, or a negative engine error code
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return "flags=0x" + Integer.toHexString(stateFlags) + " status=" + status;
    }
}
