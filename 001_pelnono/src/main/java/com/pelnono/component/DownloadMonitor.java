package com.pelnono.component;

import com.pelnono.guiutils.PepperPanel;
import com.pelnono.platform.program.DownloadManager;
import com.pelnono.platform.util.PepperTimer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A DownloadMonitor encapsulates the Swing component display that tracks a Download being
 * executed.
 * 
 *  A progress bar is advanced by updating the UI every second.  If errors occur
 * during the update, the download status is set to an error message.
 */
public class DownloadMonitor extends PepperPanel {

	static Log log = LogFactory.getLog("com.pelnono.component");
	
	private static final String PROGRESS_KEY = "Status.Downloading";
	private static final String COMPLETED_KEY = "Status.Completed";
	private static final String UNKNOWN_KEY = "Status.Unknown";
	private static final String ERROR_KEY = "Status.Error";
	
	// tracks the download item ID
	private String downloadId;
	
	// displayed progress bar that presents progress monitoring
	private JProgressBar progressBar;
	
	private PepperTimer timer;
	
	private int percent = 0;
	private String status = "";

	private String packageId = null;

	public DownloadMonitor(String downloadId, int percent, String packageId) {
		this.downloadId = downloadId;
		this.percent = percent;
		this.packageId = packageId;
		// Runs after the fields are set, because getMainUI reads getPercent to choose the progress
		// bar's range.
		super.initUI(null, getMainUI());			
	}
	
	protected JComponent getMainUI() {
		JPanel master = new JPanel(new PartitionLayout(true, "r", 0));
		master.setOpaque(false);
		
		// -3 marks a download of indeterminate progress
		if (getPercent() == DownloadManager.LENGTH_UNKNOWN) {
			progressBar = new JProgressBar();
			progressBar.setValue(0);
		} else {
			// With a maximum of 99, a value of 100 is clamped by the bar's model, so completion
			// shows as a full bar.
			progressBar = new JProgressBar(0, 99);
			progressBar.setValue(getPercent());
		}
		progressBar.setStringPainted(true);
		progressBar.setString(getMessage(PROGRESS_KEY));
		master.add(progressBar);
		
		// Polls once a second; each tick runs MonitorUpdater.
		timer = new PepperTimer(1000, new MonitorUpdater(), true);
		timer.start();
		
		return master;
	}
		
	/**
	 * No toolbar is supported.
	 */
	public boolean getSupportsToolBar() {
		return false;
	}
	
	public JToolBar getToolBar() {
		return null;
	}
	
	/**
	 * extend so I can restart the timer when we come back into view.
	 */
	public void addNotify() {
		super.addNotify();
		if (timer != null) {
			// A finished download, including an unknown one set to 100, keeps its timer stopped
			// when shown again.
			if (getPercent() >= 100) {
				return;
			}
			timer.restart();
		}
	}
	
	/**
	 * extend so I can stop the timer when the component is removed.
	 */
	public void removeNotify() {
		super.removeNotify();
		if (timer != null) {
			timer.stop();
		}
	}
	
	public void setPercent(int percent) {
		this.percent = percent;
		this.fireComponentChangedEvent();
	}
	
	public int getPercent() {
		return this.percent;
	}
	
	public void setDownloadStatus(String status) {
		this.status = status;
		this.fireComponentChangedEvent();
	}
	
	public String getDownloadStatus() {
		return status;
	}
	
	/**
	 * Timer task that polls the download manager and updates the progress bar.
	 * 
	 * A value of -2 means the download is unknown; -3 means indeterminate progress, in
	 * which case the bar is advanced by one; other values of 0 or less reset the bar.
	 * At 100 percent the download is marked completed and the timer stops.
	 */
	private class MonitorUpdater implements Runnable {

		public void run() {
			try {
				DownloadManager dm = DownloadManager.getInstance(); 
				String s = dm.getPercentComplete(downloadId);
				
				// A null result throws here and is reported as an error by the outer catch; the
				// timer keeps polling.
				if (s.equals("-2")) {
					// download is unknown
					setPercent(100);
					setDownloadStatus(getMessage(UNKNOWN_KEY));
					timer.stop();
					
					return;
				}
				// Non-numeric text throws NumberFormatException and ends in the error status below
				// without stopping the timer.
				int i = Integer.parseInt(s);
					
				if (i <= 0) {
					if (i == DownloadManager.LENGTH_UNKNOWN) {
						int current = progressBar.getValue();
						// The default bar runs 0 to 100, so repeated increments stall at a full
						// bar.
						progressBar.setValue(current + 1);
					} else {
						progressBar.setValue(0);
					}
				} else {
					progressBar.setValue(i);
					// Replaces the "downloading" message with the percentage, e.g. "42%".
					progressBar.setString(s + "%");
					setPercent(i);
					
					if (i < 100) {
						return; // more to do
					}
					try {
						setDownloadStatus(getMessage(COMPLETED_KEY)); 
						timer.stop();
					} catch (Exception e) {
						log.error("Error saving program data", e);
					}
				}
			} catch (Exception ex) {
				// The timer is left running, so the next tick polls again and may clear the error.
				setDownloadStatus(getMessage(ERROR_KEY)); 
				log.error("Error updating monitor", ex);
			}
		}
	}
}
