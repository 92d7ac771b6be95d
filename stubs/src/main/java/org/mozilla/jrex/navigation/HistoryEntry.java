// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.navigation;

/**
 * One page in a session history.
 */
public interface HistoryEntry {

    /**
     * @return the page's URI
     */
    String getURI();

    /**
     * @return the page's title, or null
     */
    String getTitle();

    /**
     * @return true for a frame's entry (never, in the stand-in)
     */
    boolean isSubFrame();
}
