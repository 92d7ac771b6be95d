/*
 * Switches the WiFi popup to its disable setting after StartWiFiTask has started WiFi, reaching
 * the popup through that task's powerAction.
 */
package com.pelnono.programs.binder.padhelpers;

class PopupDisableUpdateTask implements Runnable {
	
	private final StartWiFiTask startWiFiTask;
	
	PopupDisableUpdateTask(StartWiFiTask startWiFiTask) {
		this.startWiFiTask = startWiFiTask;
	}
	public void run() {
		startWiFiTask.powerAction.helper.popup.setWiFiDisable();
	}

}
