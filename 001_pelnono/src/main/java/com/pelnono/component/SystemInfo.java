/*
 * Reads a file of "name:value" lines into a Properties table once, in the constructor, and answers
 * every later lookup from that table. The reader is closed when reading ends or when the file
 * cannot be opened or its first line cannot be read.
 */
package com.pelnono.component;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemInfo {
	static Log log = LogFactory.getLog("com.pelnono.component");

	StringTokenizer st = null;
	BufferedReader br = null;
	String nextTok = null;
	String line = null;
	Properties sysProps = new Properties();
	public SystemInfo(String filename) {
		log.info("Creating SystemInfo object...");
		try {
			br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			st = new StringTokenizer(line, ":");
		} catch (Exception e) {
			closeReader();
			return;
		}
		// The first token on each line is the name, and the second is the value; any further
		// tokens are ignored. "os:linux:x" stores os=linux, and a line with no colon stores its
		// text with an empty value.
		nextTok = st.hasMoreTokens() ? st.nextToken() : "";
		String name;
		String value;
		while (true) {
			name = nextTok;
			if (st.hasMoreTokens()) {
				nextTok = st.nextToken();
			} else {
				nextTok = "";
			}
			value = nextTok;
			// Both the name and the value are trimmed, and a repeated name keeps its last value.
			sysProps.setProperty(name.trim(), value.trim());
			log.debug("name: "+name+"  value: "+value);
			try {
				line = br.readLine();
				if (line == null) break;
				st = new StringTokenizer(line, ":");
			} catch (Exception e) { }
			if (st.hasMoreTokens()) nextTok = st.nextToken();
			else nextTok = "";
		}
		closeReader();
	}

	private void closeReader() {
		try {
			if (br != null) br.close();
		} catch (Exception e) { }
	}
	
	public String getProperty(String name) {
		log.info("Returning prop for : "+name);
		// Names that were never read return "Not Available", never null.
		return sysProps.getProperty(name, "Not Available");
	}
}
