/*
 * Browser event whose parameter is the status message text, with the fixed type -1.
 */
package com.pelnono.guiutils.browser;

public class StatusEvent extends BrowserEvent {
	public static final int UNUSED_TYPE = -1;
public StatusEvent(String viewID, String message) {
		super(viewID, UNUSED_TYPE, message);
	 }

	public String getStatusMessage() {
		return (String)getEventParam();
	}

}
