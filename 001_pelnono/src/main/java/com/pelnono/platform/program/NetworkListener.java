/*
 * Callbacks that NetworkMonitor invokes by name; the ONLINE and OFFLINE strings equal those method
 * names.
 */
package com.pelnono.platform.program;

import java.util.EventListener;

public interface NetworkListener extends EventListener {

	public static final String ONLINE = "online";
	public static final String OFFLINE = "offline";

	void online(NetworkEvent e);
	void offline(NetworkEvent e);
}
