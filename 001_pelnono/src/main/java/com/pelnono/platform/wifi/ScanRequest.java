/*
 * Builds the datagram for a scan command as US-ASCII bytes, holding either the bare command or the
 * command, a space and one ESSID. The packet holds only data and length, with no destination
 * address.
 */
package com.pelnono.platform.wifi;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates a scan request packet, optionally restricted to one ESSID.
 */

class ScanRequest {
	
    private static final String COMMAND = "RQSCAN";
	private static final String LOG_NAME = "com.pelnono.platform.wifi";
    private static Log log = LogFactory.getLog(LOG_NAME);
    
	private DatagramPacket packet = null;
    private String essid = null;

    ScanRequest() {
        byte[] bytes = null;
        
		try {
			bytes = COMMAND.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			log.fatal("No ASCII encoding!!!", e);
			// Returning here leaves packet null, so getPacket then returns null.
			return;					
		}
		packet = new DatagramPacket(bytes, bytes.length);
    }

	ScanRequest(String essid) {
		
		this.essid = essid;
		// Example: essid "home" gives "RQSCAN home", while a null essid gives "RQSCAN null".
		String essidScan = COMMAND + (new StringBuffer(" " + essid)).toString();
		byte[] bytes = null;
		
		try {
			bytes = essidScan.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			log.fatal("No ASCII encoding!!!", e);
			return;					
		}
		packet = new DatagramPacket(bytes, bytes.length);
	}

	String getESSID() {
		return essid;
	}

	DatagramPacket getPacket() {
		return packet;
	}
}
