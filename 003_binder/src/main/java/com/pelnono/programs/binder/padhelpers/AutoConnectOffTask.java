/*
 * Turns auto-connect off: clears the helper's autoConnectEnabled flag, passes false to
 * nsp.setAutoConnect, then posts the localized auto-connect-off status.
 */
package com.pelnono.programs.binder.padhelpers;

class AutoConnectOffTask implements Runnable {
	
	private final WIFIHelper.AutoAction autoAction;
	
	AutoConnectOffTask(WIFIHelper.AutoAction autoAction) {
		this.autoAction = autoAction;
	}
	public void run() {
		autoAction.helper.autoConnectEnabled=false;
		autoAction.helper.nsp.setAutoConnect(false);
		autoAction.helper.binder.writeStatus(autoAction.helper.binder.getMessage("Wifi.Status.AutoConnectOff"), false);
	}
	
}
