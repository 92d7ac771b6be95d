/*
 * Gathers device facts from /proc files and shell commands into an ordered list of strings, and
 * hands that list to a JavaScript function on the system settings or registration page. The
 * constructor registers two actions with the binder. Each action builds a fresh list, calls the
 * append methods in a fixed order, and passes the list to updatePage. The append methods write "-"
 * entries when their source can't be read, comes back blank or fails to parse.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.NumberFormatter;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SysInfoHelper {
	
	private static final String SYSTEM_SETTINGS_PAGE = "data/Settings/System";
	private static final String REGISTRATION_PAGE = "data/Setup/Registration";
	private static final String ACTION_INIT = "GetSystemProps";
	private static final String SERIAL_NUMBER_ACTION_INIT = "GetSerialNumber";
	static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");
	
	private BinderProgram binder;
	private SysInfoHelper() {}
	
	/**
	 * Registers both actions under their names; each action keeps a reference back to this helper
	 * to reach the append methods.
	 */
	public SysInfoHelper(BinderProgram b) {
		binder = b;
		binder.registerAction(ACTION_INIT, new SetPropsAction(this));
		binder.registerAction(SERIAL_NUMBER_ACTION_INIT, new SetSerialNumberAction(this));
	}
	
	/**
	 * Fills the list in this order: processor/hardware and serial number, then disk
	 * total/used/free, then memory total/used/free, then kernel and program version. The page
	 * function reads the entries in that order.
	 */
	static class SetPropsAction extends ProgramAbstractAction {
		private final SysInfoHelper helper;
		SetPropsAction(SysInfoHelper helper) {this.helper = helper;}
		public void actionPerformed(ActionEvent e) {
			ArrayList results = new ArrayList();
			helper.appendSysInfo(results);
			helper.appendDiskInfo(results);
			helper.appendMemoryInfo(results);
			helper.appendVersionInfo(results);
			helper.updatePage(results, "updateInfo");
		}
	}
	
	/**
	 * Sends only the serial number, through the same updateInfo JavaScript function that the full
	 * property action uses.
	 */
	static class SetSerialNumberAction extends ProgramAbstractAction {
		private final SysInfoHelper helper;
		SetSerialNumberAction(SysInfoHelper helper) {this.helper = helper;}
		public void actionPerformed(ActionEvent e) {
			ArrayList results = new ArrayList();
			helper.appendSerialNumber(results);
			helper.updatePage(results, "updateInfo");
		}
	}
		
	/**
	 * Does nothing, and drops the results, unless the current page is one of the two known pages.
	 * The whole list is passed as one String[] argument, and a failure in the JavaScript call is
	 * logged rather than thrown.
	 */
	private void updatePage(ArrayList results, String fnName) {
		String currentId = binder.getCurrentPage().getId();
		if (currentId.equals(SYSTEM_SETTINGS_PAGE) || currentId.equals(REGISTRATION_PAGE)) {
			MozillaBrowserView mbv = (MozillaBrowserView) binder.getBrowserContainer().getActiveView();
			JSObject js = mbv.getJSObject();
			try {
				js.call(fnName, new Object[]{results.toArray(new String[results.size()])});
			} catch (Exception e) {
				log.error("Error calling SettingsSystem JS function '" + fnName + "'", e);
			}
		}
	}
	
	/**
	 * Splits each cpuinfo line at ':' and keeps the value of keys starting with "Processor" or
	 * "Hardware". The key token keeps any tab before the colon, so startsWith still matches. Its
	 * first character, the space after the colon, is dropped: "Processor\t: X" gives "X". A read
	 * failure adds two "-" entries, and the serial number is appended either way.
	 */
	public void appendSysInfo(ArrayList results) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(Env.padPath("/proc/cpuinfo")));
			String line = null;
			while ((line = reader.readLine())!=null) {
				StringTokenizer toker = new StringTokenizer(line, ":");
				if (toker.hasMoreTokens()) {
					String tmp = toker.nextToken();
					if (tmp.startsWith("Processor") || tmp.startsWith("Hardware")) {
						if (toker.hasMoreTokens()) {
							tmp = toker.nextToken().substring(1);
							results.add(tmp);
						}
					}
				}
			} 
			reader.close();
		} catch (IOException ex) {
			log.error("Couldn't read from /proc/cpuinfo", ex);
			results.add("-");
			results.add("-");
		} 
		String cmdResult = getSerialNumber();
		results.add(cmdResult);
	}
	
	/**
	 * Adds three entries: total, used and free. As an example, df text "rootfs 1000 400 600 ..."
	 * gives total 1000×1024 bytes, free 600×1024, and used computed as total minus free, 400×1024.
	 */
	public void appendDiskInfo(ArrayList results) {
		String cmdResult = ExecProcess.exec(new String[]{"/bin/df","/"}, true);
		log.info("/bin/df cmdResult = " + cmdResult);
		if (StringUtils.isBlank(cmdResult)) {
			log.error("Got empty result from df command");
			results.add("-");
			results.add("-");
			results.add("-");
		} else {
			String lookfor = "rootfs";
			// Cuts the output just past "rootfs", so the next tokens are that row's size columns.
			cmdResult = cmdResult.substring(cmdResult.indexOf(lookfor)+lookfor.length());
			StringTokenizer toker = new StringTokenizer(cmdResult);
			String tmp = toker.nextToken();
			long total = -1;
			try {
				// df figures are in 1 KiB blocks, so they are multiplied by 1024 to give bytes for
				// formatBytes.
				total = (Long.parseLong(tmp)*1024);
				results.add(NumberFormatter.formatBytes(total));			
			} catch (NumberFormatException ex) {
				log.error("Couldn't parse " + tmp, ex);
				results.add("-");
				results.add("-");
				results.add("-");
				return;
			}
			// The first call skips the used column; the second reads the available column, which
			// is used as free.
			tmp = toker.nextToken();
			tmp = toker.nextToken();
			long free = -1;
			String freeStr = "-";
			try {
				free = (Long.parseLong(tmp)*1024);
				freeStr = NumberFormatter.formatBytes(free);
			} catch (NumberFormatException ex) {
				log.error("Couldn't parse " + tmp, ex);
				results.add("-");
				results.add("-");
				return;
			}
			// Used is derived from total minus available, not read from df's used column.
			results.add(NumberFormatter.formatBytes(total-free));
			results.add(freeStr);
		}
	}
	
	/**
	 * Takes total memory from a kernel command-line value ending in "m". For example, "mem=64m"
	 * gives 64×1024×1024 = 67108864 bytes. If no such value is found, totalMem stays -1 and feeds
	 * the used-memory subtraction below.
	 */
	public void appendMemoryInfo(ArrayList results) {
		long totalMem = -1;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(Env.padPath("/proc/cmdline")));
			String line = null;
			while ((line = reader.readLine())!=null) {
				// Splitting on both '=' and space makes the second token the value of the line's
				// first key=value pair.
				StringTokenizer toker = new StringTokenizer(line, "= ");
				if (toker.hasMoreTokens()) {
					String tmp = toker.nextToken();
					tmp = toker.nextToken();
					if (tmp.endsWith("m")) {
						tmp = tmp.substring(0, tmp.length()-1);
						totalMem = Long.parseLong(tmp)*1024*1024;
						results.add(NumberFormatter.formatBytes(totalMem));
					}
				}
			} 
			reader.close();
		} catch (IOException ex) {
			log.error("Couldn't read from /proc/cmdline", ex);
			results.add("-");
		}
		String cmdResult = ExecProcess.exec(new String[]{"/usr/bin/free"}, true);
		if (StringUtils.isBlank(cmdResult)) {
			log.error("Got empty result from free command");
			results.add("-");
			results.add("-");
		} else {
			String lookfor = "Mem:";
			// After "Mem:", free prints total, used and free in KiB; the third token read here is
			// the free figure.
			cmdResult = cmdResult.substring(cmdResult.indexOf(lookfor)+lookfor.length());
			StringTokenizer toker = new StringTokenizer(cmdResult);
			String tmp = toker.nextToken();
			tmp = toker.nextToken();
			tmp = toker.nextToken();
			try {
				long freeMem = Long.parseLong(tmp)*1024;
				// Used is total from cmdline minus free from free; with 64 MiB total and 20000 KiB
				// free, that is 67108864 − 20480000 bytes.
				long usedMem = totalMem - freeMem;
				results.add(NumberFormatter.formatBytes(usedMem));
				results.add(NumberFormatter.formatBytes(freeMem));
			} catch (NumberFormatException ex) {
				log.error("Couldn't parse " + tmp, ex);
				results.add("-");
				results.add("-");
			}
		}
	}
	
	/**
	 * Keeps uname -r -v output up to its second space. For "2.6.16 #1 PREEMPT ...", the first
	 * space is at 6 and the next one after "#1", giving "2.6.16 #1".
	 */
	public void appendVersionInfo(ArrayList results) {
		String cmdResult = ExecProcess.exec(new String[]{"/bin/uname", "-rv"}, true);
		if (StringUtils.isBlank(cmdResult)) {
			log.error("Got empty result from uname command");
			results.add("-");
		} else {
			int index = cmdResult.indexOf(' ');
			index = cmdResult.indexOf(' ', index+1);
			results.add(cmdResult.substring(0, index));
		}
		// Joins four system properties with dots; a property that isn't set shows up as "null" in
		// the string.
		results.add(System.getProperty("version.major") + "." + System.getProperty("version.minor") + "." + System.getProperty("version.patch") + "." + System.getProperty("version.build"));
	}
	
	/**
	 * Reads every line of the package log, sorts the lines alphabetically and appends them. The
	 * lines are copied only after the whole file is read, so a read error adds just one "-" and
	 * none of the lines.
	 */
	public void appendRPMs(ArrayList results) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(Env.padPath("/var/log/rpmpkgs")));
			String line = null;
			ArrayList rpmList = new ArrayList();
			while ((line = reader.readLine())!=null) {
				rpmList.add(line);
			}
			Collections.sort(rpmList);
			int size = rpmList.size();
			for (int i = 0; i < size; i++) {
				results.add(rpmList.get(i));
			}
			reader.close();
		} catch (IOException ex) {
			log.error("Couldn't read from /var/log/rpmpkgs", ex);
			results.add("-");
		}
	}
	
	public void appendSerialNumber(ArrayList results) {
		String cmdResult = getSerialNumber();
		results.add(cmdResult);
	}
	
	/**
	 * Runs the serial-number script and returns its trimmed output, or "-" when the output is
	 * blank.
	 */
	public String getSerialNumber() {
		String cmdResult = ExecProcess.exec(new String[]{"/opt/pepperpad-utils/rserno.sh"}, true);
		if (StringUtils.isBlank(cmdResult)) {
			log.error("Got empty result from rserno.sh command");
			return "-";
		} else {
			return cmdResult.trim();
		}
	}	
}
