/*
 * Opens the clear-networks dialog, owned by the main frame and titled from the message bundle, and
 * disposes of it as soon as setVisible returns.
 */
package com.pelnono.programs.binder.padhelpers;

class ShowClearNetsDialogTask implements Runnable {
	private final WIFIHelper.ClearNetsAction clearNetsAction;
	
	ShowClearNetsDialogTask(WIFIHelper.ClearNetsAction clearNetsAction) {
		this.clearNetsAction = clearNetsAction;
	}
	public void run() {
		String title = clearNetsAction.helper.binder.getMessage("ClearNetsDialog.Title");
		ClearNetsDialog dialog = new ClearNetsDialog(clearNetsAction.helper.binder, clearNetsAction.helper.binder.getGSP().getMainFrame(), title);
		dialog.setVisible(true);
		dialog.dispose();
	}
}
