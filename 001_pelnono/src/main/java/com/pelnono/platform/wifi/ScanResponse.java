/*
 * Splits a scan reply into newline-separated lines and turns each into an AccessPoint via
 * AccessPoint.fromScanBuffer. Lines that parse are kept and the rest are logged; getAccessPoints
 * returns the kept ones as an array.
 */
package com.pelnono.platform.wifi;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses a scan response into access points, one per line.
 */

class ScanResponse {
	
	private static final String LOG_NAME = "com.pelnono.platform.wifi";
    private static Log log = LogFactory.getLog(LOG_NAME);
    
	private List accessPoints = null;
	
	ScanResponse(String command) {
		
		accessPoints = new ArrayList();
		AccessPoint ap = null;
		StringTokenizer tk = new StringTokenizer(command, "\n");
		String token = null;
		// StringTokenizer skips empty lines, so blank lines between entries yield no tokens.
		int numTokens = tk.countTokens();
		
		for (int i = 0; i < numTokens; i++) {
			token = tk.nextToken();
			// A line starting with "No APs" stops parsing: later lines are ignored and access
			// points already added are kept.
			if (token.startsWith("No APs")) {
				return;
			}
			ap = AccessPoint.fromScanBuffer(token);
			if (ap != null) {
				log.debug("Adding AP to List - " + ap.getESSID());
				accessPoints.add(ap);
			} else
				log.error("Bad AP received from wpa_supplicant - " + token);
		}
	}
	
	AccessPoint[] getAccessPoints() {
		
		AccessPoint[] aps = new AccessPoint[accessPoints.size()];
		return (AccessPoint[]) accessPoints.toArray(aps);
	}
}
