package com.pelnono.platform.mdns;

/**
 * Implementors of this interface will be notified of specific service
 * status changes by the MDNS infrastructure.
 */
public interface PepperServiceListener {
	
	/**
	 * Called when a service of the watched type comes online.
	 * 
	 * @param serviceName The service's logical human-readable name - this
	 * will match the logical name when registering with MDNS
	 */
	public void serviceOnline(String serviceName);
	
	/**
	 * Called when a service of the watched type goes offline.
	 * 
	 * @param serviceName The service's logical human-readable name - this
	 * will match the logical name when registering with MDNS
	 */	
	public void serviceOffline(String serviceName);
}
