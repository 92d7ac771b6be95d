/*
 * Keeps one shared timer whose task visits every process id known to ProcessMgr and saves the data
 * of each program whose current page allows auto-save. stop drops the timer, so the next start
 * builds a new one at the interval then set.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.PepperTimer;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoSaver {

	private static AutoSaver theInstance = null;
	private PepperTimer timer;
    /**
     * The interval is in minutes, and start multiplies it by 60000, so the default 1 becomes 60000
     * ms.
     */
    private static int autoSaveInterval = 1;  // 1 minute default
	static Log log = LogFactory.getLog("com.pelnono.platform.program");
	
	private AutoSaver() {
	}
	
	public static AutoSaver getInstance() {
		if (theInstance == null) {
			theInstance = new AutoSaver();
		}
		return theInstance;
	}
	
	public void start() {
		if (timer == null) {
			long rate = autoSaveInterval * 60 * 1000;  // in millis
			timer = new PepperTimer(rate, new AutoSaveTask(), true);
			timer.start();
		}
	}
	
	public void stop() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}
	
	/**
	 * This takes effect only at a start that follows a stop, because a running timer keeps its
	 * rate.
	 */
	public void setAutoSaveInterval(int autoSaveInterval) {
        AutoSaver.autoSaveInterval = autoSaveInterval;
	}
	
	private class AutoSaveTask implements Runnable {
		
		ProcessMgr processMgr = null;
		
		public AutoSaveTask() {
			processMgr = ProcessMgr.getInstance();
		}
		
		public void run() {
			AbstractPepperProgram theProg = null;
			Integer pid = null;
			Iterator pidIter = processMgr.getProcessIds();
            log.info("\n");
			while (pidIter.hasNext()) {
				pid = (Integer) pidIter.next();
				theProg = processMgr.getPackage(pid);
				if (theProg != null) {
					if (theProg.getCurrentPage().isAutoSaveEnabled()) {
						try {
							theProg.saveData(false);
                        } catch (Exception e) {
                            // A failing program is logged, and the loop goes on to the next
                            // process id.
                            log.error("Error in AutoSave:", e);
						}
					}
				}
			}
        }
	}
}
