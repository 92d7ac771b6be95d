// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.progress;

/**
 * Told how a canvas's page load goes, on the Swing event thread.
 */
public interface ProgressListener {

    /**
     * The load started or stopped (the parameter is a StateChangeEventParam).
     *
     * @param event the event
     */
    void onStateChange(ProgressEvent event);

    /**
     * Bytes arrived (the parameter is a ProgressChangeEventParam).
     *
     * @param event the event
     */
    void onProgressChange(ProgressEvent event);

    /**
     * The view moved to a new URI (the request name).
     *
     * @param event the event
     */
    void onLocationChange(ProgressEvent event);

    /**
     * A status message (the parameter is a StatusChangeEventParam).
     *
     * @param event the event
     */
    void onStatusChange(ProgressEvent event);

    /**
     * The security state changed. The stand-in does not send these.
     *
     * @param event the event
     */
    void onSecurityChange(ProgressEvent event);

    /**
     * The pointer entered or left a link (the parameter is a StatusChangeEventParam holding the
     * link's URI, or "" on leaving).
     *
     * @param event the event
     */
    void onLinkStatusChange(ProgressEvent event);
}
