package com.pelnono.guiutils.browser;

/**
 * Listener interface for receiving ui events <code>WebBrowserView</code>.
 *
 */
public interface PepperContextMenuListener {
    
    /**
     * Called to honor context menu popup.
     *
     * @param event
     */
    public void showContextMenu(PepperContextMenuEvent event);
}
