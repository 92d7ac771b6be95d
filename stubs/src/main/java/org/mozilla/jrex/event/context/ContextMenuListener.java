// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.context;

/**
 * Told, on the Swing event thread, when the user asks for a context menu in a canvas.
 */
public interface ContextMenuListener {

    /**
     * The user asked for a context menu.
     *
     * @param event what was under the pointer, and where
     */
    void showContextMenu(ContextMenuEvent event);
}
