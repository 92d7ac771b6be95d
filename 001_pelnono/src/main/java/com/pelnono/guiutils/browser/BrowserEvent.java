package com.pelnono.guiutils.browser;

/**
 * Immutable holder for one browser event. Fields are set only by the constructor, and toString
 * prints a null view ID or param as "null".
 */
public class BrowserEvent {
	private String viewID = null;
	private int eventType = -1;
	private Object eventParam = null;

	/**
	 * Create a new BrowserEvent described by the specified fields.
	 * 
	 * @param viewID
	 * @param eventType
	 * @param eventParam
	 */
	public BrowserEvent(String viewID, int eventType, Object eventParam) {
		this.viewID = viewID;
		this.eventType = eventType;
		this.eventParam = eventParam;
	}

	/**
	 * Return the view ID
	 * 
	 * @return the view ID
	 */
	public String getViewID() {
		return viewID;
	}

	/**
	 * Return the type of this event object.
	 * 
	 * @return The type of this event object
	 */
	public int getEventType() {
		return eventType;
	}

	/**
	 * Return the value for this event.
	 * 
	 * @return the value for this event
	 */
	public Object getEventParam() {
		return eventParam;
	}

	public String toString() {
		return new StringBuffer().append("viewID:").append(viewID).append(", eventType:").append(eventType)
				.append(", eventParam:").append(eventParam).toString();
	}

}
