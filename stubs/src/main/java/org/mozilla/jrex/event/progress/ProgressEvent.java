// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.progress;

/**
 * A page load event of one canvas.
 */
public class ProgressEvent {

    /** A state change: start or stop. */
    public static final int STATE_CHANGE = 0;
    /** Bytes arrived. */
    public static final int PROGRESS_CHANGE = 1;
    /** The view moved to a new URI. */
    public static final int LOCATION_CHANGE = 2;
    /** A status message. */
    public static final int STATUS_CHANGE = 3;
    /** The pointer entered or left a link. */
    public static final int LINK_STATUS_CHANGE = 5;

    private int peer;
    private int type;
    private Object param;
    private boolean loadingDocument;
    private String requestName;
    private int requestStatus;
    private boolean requestPending;

    /**
     * Creates an event.
     *
     * @param peer the canvas's peer id
     * @param type one of the constants above
     * @param param the type's parameter object
     * @param loadingDocument true while the document is still loading
     * @param requestName the URI of the request
     * @param requestStatus 0, or a negative engine error code
     * @param requestPending true while the request is running
     */
    public ProgressEvent(int peer, int type, Object param, boolean loadingDocument,
            String requestName, int requestStatus, boolean requestPending) {
        this.peer = peer;
        this.type = type;
        this.param = param;
        this.loadingDocument = loadingDocument;
        this.requestName = requestName;
        this.requestStatus = requestStatus;
        this.requestPending = requestPending;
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
     * @return the type's parameter object
     */
    public Object getEventTypeParam() {
        return param;
    }

    /**
     * @return true while the document is still loading
     */
    public boolean isLoadingDocument() {
        return loadingDocument;
    }

    /**
     * @return the URI of the request
     */
    public String getRequestName() {
        return requestName;
    }

    /**
     * @return 0, or a negative engine error code
     */
    public int getRequestStatus() {
        return requestStatus;
    }

    /**
     * @return true while the request is running
     */
    public boolean isRequestPending() {
        return requestPending;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return "ProgressEvent[peer=" + peer + " type=" + type + " param=" + param + " request="
                + requestName + " status=" + requestStatus + " loadingDoc=" + loadingDocument + "]";
    }
}
