package com.pelnono.guiutils.browser;

/**
 * Event which indicates that the browser window's history has changed
 */
public class PepperHistoryEvent extends BrowserEvent {
    
    /**
     * -1 marks an event with no history index. The three-argument constructor uses it.
     */
    public static int INVALID_INDEX = -1;
    /**
     * The index of the current url in the history
     */
    private int index;
    
    /**
     * Constructor
     * @param viewID The id of the view
     * @param eventType The type of event
     * @param url The url pertaining to this event
     * @param index The index of the current url in the browser's history
     */
    public PepperHistoryEvent(String viewID, int eventType, String url, int index) {
        super(viewID, eventType, url);
        // The url is stored as the BrowserEvent parameter, and getURL casts it back to String.
        this.index = index;
    }
    
    /**
     * Constructor
     * @param viewID The id of the view
     * @param eventType The type of event
     * @param url the url pertaining to this event
     */
    public PepperHistoryEvent(String viewID, int eventType, String url) {
        this(viewID, eventType, url, INVALID_INDEX);
    }
    
    /**
     * Returns the event type
     * @return an int representing the event type
     */
    public int getEventType() {
        return super.getEventType();
    }
    
    /**
     * Returns the url of this event.
     *
     * @return the url
     */
    public String getURL() {
        // Both constructors pass a String url as the parameter, so this cast holds.
        return (String)getEventParam();
    }
    
    /**
     * Returns the history index of the current url
     * @return an int representing the history index
     */
    public int getIndex() {
        return index;
    }
    
    /**
     * Returns the string representation of this object
     */
    public String toString() {
        return super.toString() + " url:" + getURL() + ", index:" + getIndex();
    }
}
