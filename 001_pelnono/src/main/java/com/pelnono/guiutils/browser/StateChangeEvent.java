/*
 * Browser event that carries a request name and whether back and forward navigation are available.
 * Every constructor passes null as the base event parameter.
 */
package com.pelnono.guiutils.browser;

public class StateChangeEvent extends BrowserEvent {
	private String requestName;
	/**
	 * Both navigation flags stay false unless the five-argument constructor is used.
	 */
	private boolean canGoBack = false;
	private boolean canGoFwd = false;

	public StateChangeEvent(String viewID, int eventType) {
		super(viewID, eventType, null);
	}

	public StateChangeEvent(String viewID, int eventType, String requestName) {
		super(viewID, eventType, null);
		this.requestName = requestName;
	}

	public StateChangeEvent(String viewID, int eventType, String requestName,
			boolean canGoBack, boolean canGoForward) {
		super(viewID, eventType, null);
		this.requestName = requestName;
		this.canGoBack = canGoBack;
		this.canGoFwd = canGoForward;
	}

	public boolean canGoBack() {
		return canGoBack;
	}

	public boolean canGoForward() {
		return canGoFwd;
	}

	public String getRequestName() {
		return requestName;
	}

	public int getEventType() {
		return super.getEventType();
	}
}
