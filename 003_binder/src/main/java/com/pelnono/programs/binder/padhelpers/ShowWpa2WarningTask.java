/*
 * Shows an error dialog over the main frame with the localized WPA2 message and title; it only
 * informs the user and hands nothing back to the connect action.
 */
package com.pelnono.programs.binder.padhelpers;

import javax.swing.JOptionPane;

class ShowWpa2WarningTask implements Runnable {
	private final WIFIHelper.ConnectAction connectAction;
	
	ShowWpa2WarningTask(WIFIHelper.ConnectAction connectAction) {
		this.connectAction = connectAction;
	}
	public void run() {
		JOptionPane.showMessageDialog(connectAction.helper.binder.getGSP().getMainFrame(),
				connectAction.helper.binder.getMessage("Wifi.Message.WPA2"),
				connectAction.helper.binder.getMessage("Wifi.Title.WPA2"),
				JOptionPane.ERROR_MESSAGE);
	}
}
