package com.pelnono.programs.binder.padhelpers;

/**
 * After a short delay, cleans up a cancelled connect attempt unless
 * a valid IP address was already obtained.
 */
class CancelCleanupThread extends Thread 
{
	private final WIFIHelper helper;
	private final String essid;
	
	CancelCleanupThread(WIFIHelper helper, String essid)
	{
		this.helper=helper;
		this.essid=essid;
	}
	
	public void run()
	{
		try {
			// Waits 100 ms before reading the address, so an address assigned during that pause is
			// seen and the teardown is skipped.
			sleep(100);
			String ipaddr = helper.netConfig.getIPAddress();
			if (ipaddr != null && !ipaddr.trim().equals("0.0.0.0"))
			{
				WIFIHelper.log.debug("doCancelCleanup - already has a valid ip address, so nothing left to cancel");
			}
			else
			{
				// Teardown runs in this order: status message, IP helper, DHCP client (stopped
				// only if running, passing false), then disconnect.
				helper.binder.writeStatus(helper.binder.getMessage("Wifi.Status.ConnectCancelled", essid));
				WIFIHelper.log.debug("in doCancelCleanup() calling stopIPHelper()");
				helper.stopIPHelper();		
				if (DHCPHelper.clientRunning())
				{
					WIFIHelper.log.debug("in doCancelCleanup() stopping DHCPHelper");
					DHCPHelper.stopClient(false);
				}
				helper.doDisconnect(false);
			}
		} catch (Exception ex) {
			WIFIHelper.log.error(ex);
		}			
	}
}
