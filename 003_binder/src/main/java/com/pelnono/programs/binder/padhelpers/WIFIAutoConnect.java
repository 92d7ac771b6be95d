/*
 * Runs as a background loop that keeps scanning and trying connectable access points until the
 * helper reports a connection or stop() sets the stop flag. Each pass scans, sorts the available
 * networks by last-connect time and tries them from most recent to oldest, waiting 45 seconds
 * after each association before checking the result. Between passes it sleeps with a back-off that
 * grows from 30 seconds to five minutes as the pass count rises.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.wifi.AccessPoint;
import com.pelnono.programs.binder.BinderProgram;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WIFIAutoConnect implements Runnable
{
	private static final int CONNECT_TIMEOUT = 30;
	private static final int FORTY_FIVE_SECONDS = 45000;
	private static final int THIRTY_SECONDS = 30000;
	private static final int TWENTY_SECONDS = 20000;
	private static final int ONE_MINUTE = 60000;
	private static final int TWO_MINUTES = 120000;
	private static final int FIVE_MINUTES = 300000;
	private static final String AUTOCONNECT_START_KEY = "Wifi.Message.AutoConnectStart";
	private static final String CONNECT_ATTEMPT_KEY = "Wifi.Message.ConnectAttempt";
	private static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");

	private BinderProgram binder;
	/**
	 * Written by stop() and read by the loop; volatile, so a write from another thread is seen by
	 * the loop.
	 */
	private volatile boolean stop = false;
	/**
	 * When true, the first pass asks the daemon through isConnected(true) and exits if it reports
	 * a connection; the flag is then cleared.
	 */
	private boolean checkConnection = false;
	private WIFIHelper wifiHelper = null;
	
	private WIFIAutoConnect() {}
	
	WIFIAutoConnect(WIFIHelper wifiHelper, BinderProgram binder, boolean checkConnection) {
		this.wifiHelper = wifiHelper;
		this.checkConnection = checkConnection;
		this.binder = binder;
	}
 
/* ===================================
 * Utility Routines
 * =================================== */
	// available networks, sorted by last connect time
	private AccessPoint[] getAvailNetsSorted()
	{
		// Copies the map's values into an array sorted in ascending last-connect order, so the
		// least recently connected network comes first; run walks the array backwards.
		Map netsMap = wifiHelper.getAvailableNets();
		int len = netsMap.size();
		AccessPoint result[] = (AccessPoint[]) netsMap.values().toArray(new AccessPoint[len]);
		log.debug("getAvailNetsSorted returns " + len + " nets to try");
		Arrays.sort(result, new LastConnectCompare());	
		return result;
	}
	
	// whether the network can be auto-connected
	private boolean checkNetwork(AccessPoint net)
	{
		boolean result = true;
		String key = null;

        String essid = net.getESSID();

        // A WEP or WPA network is skipped when its key is null or empty.
        if (net.isWEP() || net.isWPA())
        {
            key =  net.getKey();
            if (key == null || key.length() == 0)
            {
                log.debug("net is secure, but no key - " + essid);
                result = false;
            }
        }
        else if (essid.equals("Pad-to-Pad"))
        {
            result = false;
        }
        return result;
	}

/* ===================================
 * The Runnable implementation
 * =================================== */	
	// outer connect loop: iterates over all available connectable access points, 
	// attempting connections until it's connected or stop() is called to halt 
	// further attempts.
	public void run()
	{		
		int len = 0;
		int sleepCount = 0;
		int sleepTime = THIRTY_SECONDS;

        AccessPoint network = null;
        AccessPoint[] connectNets = null;
		List connectList = null;
		
		String essid = null;

		log.info("WIFIAutoConnect starting...");
		binder.writeStatus(binder.getMessage(AUTOCONNECT_START_KEY), false);
		
		// Both conditions are checked again after every pass, including after the sleep between
		// passes.
		while (!stop && !wifiHelper.isConnected()) {
			wifiHelper.accessPointScan(false);
			connectNets = getAvailNetsSorted();
			len = connectNets.length;
			
			// if the daemon says already connected, exit...
			if (checkConnection && wifiHelper.isConnected(true)) {
				log.info("WIFIAutoConnect - daemon reports already connected, exiting...");
				checkConnection = false;
				break;
			}
			
			// Walking the array backwards tries the most recently connected network first; on
			// equal times, the later ESSID in alphabetical order comes first.
			for (int i = len-1; i > -1; i--) {
				network = connectNets[i];
                essid = network.getESSID();
                // check it
                if (!checkNetwork(network)) {
                    log.debug("network is !connectable - " + essid);
                    continue;
                }

				binder.writeStatus(binder.getMessage(CONNECT_ATTEMPT_KEY, essid), false, true);
				wifiHelper.associate(null, null, network);

				// give the association time to complete
				try {
					// An interrupt only cuts the wait short; the stop check below decides whether
					// to quit.
					Thread.sleep(FORTY_FIVE_SECONDS);
				} catch (InterruptedException ex) {
					log.debug("AutoConnect: associate sleep interrupted...");
				}

				// if we've been stopped, exit
				if (stop) {
					log.debug("AutoConnect: stop called during connect attempt.");
					log.info("WIFIAutoConnect terminating...");
					return;
				}

				// not stopped but connected, bail...
                if (wifiHelper.isConnected()) {
                	log.debug("AutoConnect: Connected!!!");
					log.info("WIFIAutoConnect terminating...");
                    return;
                } else {
                	// failed again, set state...
					log.debug("Connection failed...");
                	// Marks the helper disconnected before the next network is tried.
                	wifiHelper.setDisconnected(false, false);
                }
			}

			try {
				// Skips the sleep when no networks were found and sleepCount is still 0–4, so the
				// first five empty passes rescan at once; any pass that found networks sleeps.
				if (len > 0 || (sleepCount > 4)) {
					log.debug("AutoConnect sleeping for - " + sleepTime + "ms; sleepCount is - " + sleepCount);
					Thread.sleep(sleepTime);
                }
                else {
                    log.debug("AutoConnect: skipping sleep, sleepCount is - " + sleepCount);
				}
			}
			catch (Exception ex)
			{
				log.debug("AutoConnect: sleep interrupted...");
			}

			// adjust retry rate and determine next sleep, increment counter
			if ((++sleepCount) < 10)
            {
                //try each every 30 seconds
            	sleepTime = THIRTY_SECONDS;
            }
            else if ((sleepCount >= 10) && (sleepCount < 15))
            {
                //slip into 60 seconds
            	sleepTime = ONE_MINUTE;
            }
            else if ((sleepCount >= 15) && (sleepCount < 20))
            {
            	sleepTime = TWO_MINUTES;
            }
            else if (sleepCount >= 20)
            {
            	sleepTime = FIVE_MINUTES;
            }
		}
		log.info("WIFIAutoConnect terminating...");
	}
	
	// tell the loop to stop trying...
	void stop()
	{
		log.debug("someone called AutoConnect.stop()!");
		stop = true;
	}

/* ===================================
 * Class for sorting connectable networks
 * =================================== */
	class LastConnectCompare implements Comparator 
	{
		/**
		 * Orders by last-connect time ascending, with ties broken by ESSID. For example, times 5
		 * and 9 give -1, and two zeros compare "Alpha" with "Beta". A non-AccessPoint argument
		 * throws ClassCastException.
		 */
		public int compare(Object a, Object b) throws ClassCastException 
		{
			int result = 0;
			if ((!(a instanceof AccessPoint)) || (!(b instanceof AccessPoint)))
			{
				throw new ClassCastException("Can only compare AccessPoint instances.");
			}
			else if (a != b)
			{
				long aLastConnect = ((AccessPoint)a).getLastConnect();
				long bLastConnect = ((AccessPoint)b).getLastConnect();
				String essidA = ((AccessPoint)a).getESSID();
				String essidB = ((AccessPoint)b).getESSID();
				log.trace("aEssid - " + essidA + "; lastConnect: " + aLastConnect);
				log.trace("bEssid - " + essidB + "; lastConnect: " + bLastConnect);
				if (aLastConnect < bLastConnect) 
					result = -1;
				else if (aLastConnect > bLastConnect)
					result = 1;
				else	// first time connectable, or at the same time, sort on ESSID
					result = essidA.compareTo(essidB); 
			}
			return result;
		}
	}
}
