/*
 * Turns auto-connect on by setting the helper flag and the nsp setting, then starts an
 * auto-connect run only if the helper reports no connection.
 */
package com.pelnono.programs.binder.padhelpers;

class AutoConnectOnTask implements Runnable {
	
	private final WIFIHelper.AutoAction autoAction;
	
	AutoConnectOnTask(WIFIHelper.AutoAction autoAction) {
		this.autoAction = autoAction;
	}
	public void run() {
		autoAction.helper.autoConnectEnabled=true;
		autoAction.helper.nsp.setAutoConnect(true);
		if (!autoAction.helper.isConnected()) {
			autoAction.helper.startAutoConnect(true);
		}
	}
	
}
