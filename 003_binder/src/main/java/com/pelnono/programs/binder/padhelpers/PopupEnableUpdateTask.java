/*
 * Switches the WiFi popup to its enable setting after StopWiFiTask has stopped WiFi, reaching the
 * popup through that task's powerAction.
 */
package com.pelnono.programs.binder.padhelpers;

class PopupEnableUpdateTask implements Runnable {
	
	private final StopWiFiTask stopWiFiTask;
	
	PopupEnableUpdateTask(StopWiFiTask stopWiFiTask) {
		this.stopWiFiTask = stopWiFiTask;
	}
	public void run() {
		stopWiFiTask.powerAction.helper.popup.setWiFiEnable();
	}

}
