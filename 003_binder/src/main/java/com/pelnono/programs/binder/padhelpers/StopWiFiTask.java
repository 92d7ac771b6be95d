/*
 * Stops WiFi through the helper, passing true, then posts the popup update to the Swing event
 * thread once stopWiFi has returned.
 */
package com.pelnono.programs.binder.padhelpers;

import javax.swing.SwingUtilities;

class StopWiFiTask implements Runnable {
	
	final WIFIHelper.PowerAction powerAction;
	
	StopWiFiTask(WIFIHelper.PowerAction powerAction) {
		this.powerAction = powerAction;
	}
	
	public void run() {
		powerAction.helper.stopWiFi(true);
		SwingUtilities.invokeLater(new PopupEnableUpdateTask(this));
	}
	
}
