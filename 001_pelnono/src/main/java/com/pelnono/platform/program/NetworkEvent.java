package com.pelnono.platform.program;

import java.net.InetAddress;
import java.util.EventObject;

/**
 * Fired when the primary IP address changes
 * 
 */
public class NetworkEvent extends EventObject 
{
    private InetAddress addr;

	/**
	 * source is the monitor's polling Runnable. addr is the new address for online events and the
	 * lost address for offline ones.
	 */
	NetworkEvent(final Object source, final  InetAddress addr) {
		super(source);
		this.addr= addr;
	}

	
    /**
    * If this is an online event, returns the primary address we just got connected.
    *
    * Otherwise (if this is an offline event), returns the old addr that
    * is now invalid.
    *
    */
	public InetAddress getAddr() {
		return addr;
	}
}
