package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.wifi.NetConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to encapsulate the logic for determining the state of the DHCPClient
 * daemon on the machine if 'pump' is used.
 */
public class DHCPHelper {
    	private static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");
    	private static final String PIDFILE = Env.padPath("/var/run/pump.pid");
    	private static final String PROC_PATH = "/proc/";
 
    	private DHCPHelper () { }
    	
    	/**
    	 * Tests if the pump (DHCP client) process is running or not.
    	 * The test is done by reading the PID in /var/run/pump.pid
    	 * and making sure a process with that PID exists in /proc.
    	 */
    	static boolean clientRunning () {
    	    // Only the first line of the pidfile is read. An empty file or a missing /proc entry
    	    // means not running.
    	    boolean result = false;
    	    FileReader fr = null;
    	    String buffer = null;
    	    File pumpPidFile = new File(PIDFILE);
    	    File procFile = null;
    	    
    	    try {
    		fr = new FileReader(pumpPidFile);
    		BufferedReader in = new BufferedReader(fr);
    		if ((buffer = in.readLine()) != null) {
    		    log.debug("pump pid is - " + buffer);
    		    procFile = new File(PROC_PATH + buffer);
    		    if (procFile.exists()) 
    			result = true;
    		}
    		in.close();
    	    } catch (FileNotFoundException fileNE) {
    		// pidfile could not be found - pump is not running
    	    } catch (Exception e) {
    		// Any other read error is logged and treated as not running.
    		log.error("Exception thrown trying to read pump pidfile - " + e);
    	    }
    	    return result;
    	}
    	
    	/**
    	 * Class-level synchronization, shared by the other static synchronized methods, keeps pump
    	 * commands from overlapping.
    	 */
    	static synchronized void releaseInterface() {
    	    try {
    	      	/**
		 * Tell the DHCP server we are done with the IP,
		 * and release the assigned IP.
		 */
	      	ExecProcess.exec(Pad.RELEASE_PUMP_CMD, true);
	    } catch (Exception e) {
		log.error("Exception while executing system call pump " +
		"RELEASE_INTF.", e);
	    }
    	}
    	
    	static synchronized void startInterface() {
    	    try {
    	    	/**
		 * Contact the DHCP server, retrieve an IP for the 
		 * interface, and assign it.
		 */
	      	ExecProcess.exec(Pad.START_INTF_PUMP_CMD);
	    } catch (Exception e) {
		log.error("Exception while executing system call pump " +
		"START_INTF.", e);
	    }
    	}
    	
    	/**
    	 * Starts or restarts the DHCP client.
    	 */
    	static synchronized void startClient () {
    	    try {
    		// A running pump only asks for a new address. Otherwise the pump daemon itself is
    		// started.
    		if (clientRunning()) {
		    /**
		     * Contact the DHCP server, retrieve an IP for the 
		     * interface, and assign it.
		     */
    		    ExecProcess.exec(Pad.START_INTF_PUMP_CMD);
    		} else
    	      	    ExecProcess.exec(Pad.START_PUMP_CMD);
	    } catch (Exception e) {
		log.error("Exception while executing system call restart-pump.", e);
	    }
    	}

    	/**
    	 * Stops the DHCP client process.
    	 */
    	static synchronized void stopClient (boolean kill){
    	    // kill selects the kill command instead of the stop command.
    	    String [] command = Pad.STOP_PUMP_CMD;
    	    if (kill)
    		command = Pad.KILL_PUMP_CMD;
    	    try {
		/**
		 * if kill is false the stop command is run,
		 * otherwise the kill command is run and the
		 * interface is then brought down.
		 */
    		ExecProcess.exec(command, true);
    	    } catch (Exception e) {
		log.error("Exception while executing system call stop-pump.", e);
	    }
	    // The interface is taken down after a kill even if the kill command threw.
	    if (kill) {
		// Null means success. A native error is only logged.
		String error = NetConfig.setInterfaceStatus(false);
		if (error != null) 
		    log.error("DHCPHelper: NetConfig.setInterfaceStatus(false) returned a native error - "+error);
	    }
    	}
}
