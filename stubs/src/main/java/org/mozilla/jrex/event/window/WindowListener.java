// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.window;

/**
 * Told when the engine adds or removes a browser window (a canvas).
 */
public interface WindowListener {

    /**
     * A browser window was added.
     *
     * @param jrexPeerID the canvas's peer id
     */
    void windowCreated(int jrexPeerID);

    /**
     * A browser window is being removed.
     *
     * @param jrexPeerID the canvas's peer id
     */
    void windowDisposing(int jrexPeerID);
}
