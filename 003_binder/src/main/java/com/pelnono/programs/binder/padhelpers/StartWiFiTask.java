/*
 * Starts WiFi through the helper, then posts the popup update to the Swing event thread, so the
 * update is queued only after startWiFi returns.
 */
package com.pelnono.programs.binder.padhelpers;

import javax.swing.SwingUtilities;

class StartWiFiTask implements Runnable {
	
	final WIFIHelper.PowerAction powerAction;
	
	StartWiFiTask(WIFIHelper.PowerAction powerAction) {
		this.powerAction = powerAction;
	}
	
	public void run() {
		powerAction.helper.startWiFi();
		SwingUtilities.invokeLater(new PopupDisableUpdateTask(this));
	}
	
}
