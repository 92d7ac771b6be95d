/*
 * Shows a warning dialog with localized OK and Cancel buttons, and clears the chosen saved network
 * (passing true) only when OK is picked.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.wifi.AccessPoint;

import javax.swing.JOptionPane;

// asks for confirmation before clearing a saved network
class ConfirmDisconnectTask implements Runnable {
	private final WIFIHelper.DeleteAction deleteAction;
	private final AccessPoint clearAp;
	
	ConfirmDisconnectTask(WIFIHelper.DeleteAction deleteAction, AccessPoint clearAp) {
		this.deleteAction = deleteAction;
		this.clearAp = clearAp;
	}
	public void run() {
		Object[] options = new String[] {deleteAction.helper.binder.getMessage("Dialog.OK"), deleteAction.helper.binder.getMessage("Dialog.Cancel")};
		String msg = deleteAction.helper.binder.getMessage("Wifi.Message.Disconnect");
		String title = deleteAction.helper.binder.getMessage("DisconnectDialog.Title");
		
		int result = JOptionPane.showOptionDialog(null, msg, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		// YES_OPTION is 0, the index of the OK button; Cancel gives 1 and closing the dialog gives
		// CLOSED_OPTION, and both leave the network untouched.
		if (result == JOptionPane.YES_OPTION) {
			deleteAction.helper.clearSavedNetwork(clearAp, true);
		} else { return; }
	}
}
