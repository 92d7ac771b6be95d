// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.uricontent;

/**
 * Asked, on the Swing event thread, about content that a canvas loads: onStartContent when a
 * load starts, and canHandleContent then doContent for content the view does not show itself
 * (anything but text/html and text/plain).
 */
public interface URIContentListener {

    /**
     * A load starts (the parameter is the URI as a String).
     *
     * @param event the event
     * @return true to cancel the load
     */
    boolean onStartContent(URIContentEvent event);

    /**
     * Asked to take content of a type (the parameter is a DoContentEventParam).
     *
     * @param event the event
     * @return true with no stream listener when the listener took the content itself; false
     *         with a JRexStreamListener that is to receive the bytes
     */
    URIContentEventRV doContent(URIContentEvent event);

    /**
     * Asked whether the listener prefers a type (the parameter is the type as a String). The
     * stand-in does not ask this.
     *
     * @param event the event
     * @return non-null when it does
     */
    URIContentEventRV isContentPreferred(URIContentEvent event);

    /**
     * Asked whether the listener can take a type (the parameter is a CanHandleEventParam).
     *
     * @param event the event
     * @return non-null when it can
     */
    URIContentEventRV canHandleContent(URIContentEvent event);
}
