/*
 * Keeps a single monitor that polls for the device's IP address every five seconds on a
 * minimum-priority background thread. On PadOS the address comes from NetConfig, and otherwise
 * from InetUtils.getLocalHost. The last address seen is kept in primaryAddr. Only transitions
 * notify listeners, by method name through LightweightEventSupport: losing the address fires
 * offline with the old one, and gaining one fires online. A changed address fires offline for the
 * old address, then online for the new one. Polling starts only after init is called.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.InetUtils;
import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.platform.wifi.NetConfig;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Monitors the network interfaces on the device and coordinates notification
 * when the primary IP address changes
 *
 */
public final class NetworkMonitor {

    static Log log = LogFactory.getLog("com.pelnono.platform.program");
    /**
     * Compared after trimming, an address equal to this counts as offline, the same as no address.
     */
    private static final String ALL_ZEROES_IP_ADDR = "0.0.0.0";
	/**
	 * The pause between polls, in milliseconds.
	 */
	static final int MONITOR_SLEEP = 5000;

	/**
	 * Created on the first getInstance call.
	 */
	private static NetworkMonitor networkMonitor = null;

	private LightweightEventSupport netListeners = null;
	
	/**
	 * A null value means offline. It is written only by the monitor thread, inside a block
	 * synchronized on this instance, and isOnline reads it under the same lock.
	 */
	private InetAddress primaryAddr = null;
	
	/**
	 * Checked and set under the lock, so a second init only logs a warning and never starts a
	 * second thread.
	 */
	private boolean inited = false;
	
	/**
	 * Construct the monitor
	 */
	private NetworkMonitor() {
		netListeners = new LightweightEventSupport(this);
	}
	
	/**
	 * Must be called to kick off monitoring of the network.
	 * Can only be called once
	 */
	public void init() {
		synchronized(this) {
			if (inited) {
				log.warn("NetworkMonitor already inited");
				return;
			}
            Thread monitorThread = new Thread(new AddressMonitor(), "NetworkMonitor");
            monitorThread.setPriority(Thread.MIN_PRIORITY);
            monitorThread.start();
			inited = true;
		}
	}
	
    /**
     * Adds a {@link NetworkListener} to the {@link NetworkMonitor}
     */
    public void addNetworkListener(NetworkListener l) {
		netListeners.addEventListener(l);
    }
    
    /**
     * Returns the singleton which is this {@link NetworkMonitor}
     */
    public static NetworkMonitor getInstance() {
		if (networkMonitor == null) {
			networkMonitor= new NetworkMonitor();
		}
		return networkMonitor;
    }
    
	/**
	* Returns true iff we have a primary address
    */
	public synchronized boolean isOnline() {
		return (primaryAddr != null);
	}
	
	/*
	* Removes a listener from the {@link NetworkMonitor}
	*/
	public void removeNetworkListener(NetworkListener l) {
		netListeners.removeEventListener(l);
	}

	/**
	* Notifies the listeners by calling the named NetworkListener method
	*
	*/
	private void fireNetworkEvent(final NetworkEvent e, final String methodName) {
		// The methodName must match a NetworkListener method, which is why the ONLINE and OFFLINE
		// constants are passed in.
		netListeners.fireEvent(NetworkListener.class, methodName, e);

	}

	///////////////////////////////////////////////////////////////////

	private class AddressMonitor implements Runnable {
		public void run() {
			InetAddress newAddr= null;
            // The loop has no exit condition, and an interrupt during sleep is ignored, so polling
            // continues.
            while (true) {
                if (Env.isPadOS()) {
                    NetConfig netConfig = NetConfig.getInstance();
                    String ipaddr = netConfig.getIPAddress();

                    // A null or all-zeroes address is treated as offline; an address that
                    // InetAddress rejects is logged, and the state is left unchanged for this
                    // poll.
                    if (ipaddr != null && !ipaddr.trim().equals(ALL_ZEROES_IP_ADDR)) {
                        try {
                            handleOnline(InetAddress.getByName(ipaddr));
                        } catch (Exception e) {
                            log.error("Error constructing InetAddress from ipddr=" + ipaddr, e);
                        }
                    } else {
                        handleOffline();
                    }
                } else {
                    newAddr = InetUtils.getLocalHost();
                    if (newAddr == null || newAddr.getHostAddress().trim().equals(ALL_ZEROES_IP_ADDR)) {
                        handleOffline();
                    } else {
                        handleOnline(newAddr);
                    }
                }

                try {
                    Thread.sleep(MONITOR_SLEEP);
                } catch (InterruptedException e) {
                }
			}
		}

		private void handleOffline() {
			NetworkEvent netEvent;

			// Only a transition fires an event; repeated offline polls just log at debug level.
			if (primaryAddr != null) {
				log.info("NetworkMonitor handleOffline - we've gone offline");
				synchronized(NetworkMonitor.this) {
					// The event source is this AddressMonitor, not the NetworkMonitor. primaryAddr
					// is cleared only after the listeners return, so isOnline still reports true
					// during offline callbacks.
					netEvent = new NetworkEvent(this, primaryAddr);
					fireNetworkEvent(netEvent, NetworkListener.OFFLINE);
					primaryAddr = null;
				}
			} else {
				log.debug("NetworkMonitor handleOffline - ignoring because we are already offline");
			}
		}

		private void handleOnline(InetAddress newAddr) {
			NetworkEvent netEvent;

			if (primaryAddr == null || !newAddr.equals(primaryAddr)) {
                log.info("New primary IP address: "+ newAddr);
				synchronized(NetworkMonitor.this) {
					if (primaryAddr != null) {
						netEvent = new NetworkEvent(this, primaryAddr);
						fireNetworkEvent(netEvent, NetworkListener.OFFLINE);
					}
					netEvent = new NetworkEvent(this, newAddr);
					fireNetworkEvent(netEvent, NetworkListener.ONLINE);
					primaryAddr = newAddr;
				}
			}
		}
	}

}
