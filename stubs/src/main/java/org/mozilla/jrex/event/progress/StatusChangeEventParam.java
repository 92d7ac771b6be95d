// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.progress;

/**
 * The parameter of a status or link status change: its message.
 */
public class StatusChangeEventParam {

    private String message;

    /**
     * Creates the parameter.
     *
     * @param message the message
     */
    public StatusChangeEventParam(String message) {
        this.message = message;
    }

    /**
     * @return the message
     */
    public String getStatusMessage() {
        return message;
    }

    /**
     * @return the message
     */
    public String toString() {
        return message;
    }
}
