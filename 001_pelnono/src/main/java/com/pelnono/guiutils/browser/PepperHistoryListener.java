package com.pelnono.guiutils.browser;

/**
 * This interface is used by the WebHistory to notify listeners of edit events.
 */
public interface PepperHistoryListener {

    /**
     * An entry was added to this WebHistory.
     * @param theEvent the edit event
     */
    public void addEntry(PepperHistoryEvent theEvent);
    
    /**
     * Called to honor a goBack request.
     *
     * @param theEvent
     */
    public boolean goBack(PepperHistoryEvent theEvent);
          
    /**
     * Called to honor a goForward request.
     *
     * @param theEvent
     */
    public boolean goForward(PepperHistoryEvent theEvent);
    
    /**
     * Called to honor a reload request.
     *
     * @param theEvent
     */
    public boolean reload(PepperHistoryEvent theEvent);
    
    /**
     * Called to honor a goToIndex request.
     *
     * @param theEvent
     */
    public boolean goToIndex(PepperHistoryEvent theEvent);
    
    
    /**
     * Called to honor a purge request.
     *
     * @param theEvent
     */
    public boolean purge(PepperHistoryEvent theEvent);
}
