/*
 * Runs one access point scan through the owning helper, passing true to accessPointScan.
 */
package com.pelnono.programs.binder.padhelpers;

class ScanTask implements Runnable {
	
	private final WIFIHelper.ScanAction scanAction;
	
	ScanTask(WIFIHelper.ScanAction scanAction) {
		this.scanAction = scanAction;
	}
	
	public void run() {
		scanAction.helper.accessPointScan(true);
	}
	
}
