package com.pelnono.platform.launch.util;

import java.util.Comparator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VersionStringComparator implements Comparator {
	
	// common logging
	protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
	
	
	/**
	 * Compare two version strings, breaking them down
	 * by major, minor, patch and build level. Returns -1
	 * if version1 is lower than version2, 1 if
	 * version1 is higher than version2, and 0 if 
	 * they happen to be equal (or if either one
	 * can't be parsed).
	 */
	public int compare(Object versionString1, Object versionString2) {
		String v1 = (String)versionString1;
		String v2 = (String)versionString2;
		
		int v1Major = 0;
		int v1Minor = 0;
		int v1Patch = 0;
		int v1Build = 0;
		int v2Major = 0;
		int v2Minor = 0;
		int v2Patch = 0;
		int v2Build = 0;
		
		// A non-numeric major, minor or patch field ends the whole comparison with 0 and a
		// warning, so "1.x" compares equal to every other version.
		StringTokenizer st = new StringTokenizer(v1, ".");
		try {
			if (st.hasMoreTokens()) {
				v1Major = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				v1Minor = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				v1Patch = Integer.parseInt(st.nextToken());
			}
		} catch (NumberFormatException nfe) {
			String msg = "NumberFormatException while parsing versionString1: " + versionString1;
			log.warn(msg, nfe);
			return 0;
		}
		// The build field is parsed on its own so that a non-numeric build, as in "2.0.1.beta",
		// counts as 0 instead of failing the comparison.
		if (st.hasMoreTokens()) {
			try {
				 v1Build = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException nfe) {
				v1Build = 0;
			}
		}
		
		st = new StringTokenizer(v2, ".");
		try {
			if (st.hasMoreTokens()) {
				v2Major = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				v2Minor = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				v2Patch = Integer.parseInt(st.nextToken());
			}
		} catch (NumberFormatException nfe) {
			String msg = "NumberFormatException while parsing versionString2: " + versionString2; 
			log.warn(msg, nfe);
			return 0;
		}
		if (st.hasMoreTokens()) {
			try {
				 v2Build = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException nfe) {
				v2Build = 0;
			}
		}
		
		if (v1Major > v2Major) return 1;
		if (v1Major == v2Major) {
			if (v1Minor > v2Minor) return 1;
			if (v1Minor == v2Minor) {
				if (v1Patch > v2Patch) return 1;
				if (v1Patch == v2Patch) {
					if (v1Build > v2Build) return 1;
					if (v1Build == v2Build) return 0;
				}
			}
		}
		
		return -1;
	}
	
}
