/*
 * Drives the device's package updater, pup, as a child process: it checks for updates, applies
 * them behind a Swing progress dialog, and acts on the final status. checkUpdates may first
 * rewrite the repository configuration from a repository.xml file fetched over HTTP. It then runs
 * pup -c, and a monitor thread parses its output into updateSize and updateList. applyUpdates runs
 * pup -u while monitor threads turn its text lines, and then its '#' characters, into phase and
 * percent fields that are posted to the dialog through invokeLater. On success, pup -s decides
 * between the reboot, restart or completion dialogs. applyUpdates scales download progress by the
 * size of updateList, so checkUpdates must run first.
 */
package com.pelnono.platform.launch;

import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.platform.launch.util.VersionStringComparator;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NumberFormatter;
import com.pelnono.platform.util.ServerProperties;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.JDOMException;

/**
 * Singleton that owns one set of progress fields, shared by the calling thread, the monitor
 * threads and the Swing event thread; CheckPackageUpdatesAction's in-progress flag is cleared when
 * a flow ends.
 */
public class PadUpdater {

	// PUP return codes
	public static final int PUP_RC_GENERIC_SUCCESS = 0;
	/**
	 * Also returned by checkUpdates when the repository upgrade fails or the user cancelled,
	 * whatever pup itself returned.
	 */
	public static final int PUP_RC_NOP_OR_GENERIC_ERROR = 1;
	/**
	 * Exit codes of the pup -c, -u and -s runs; applyUpdates and checkCompletedStatus switch on
	 * them and log any other value as unexpected.
	 */
	public static final int PUP_RC_SYNC_FAILED = 6;
	public static final int PUP_RC_RPM_INSTALL_FAILED = 7;
	public static final int PUP_RC_REBOOT_REQUIRED = 8;
	public static final int PUP_RC_RESTART_REQUIRED = 9;
	public static final int PUP_RC_UPDATES_FOUND = 10;
	/**
	 * checkUpdates starts from this value, so it is what the caller gets when pup could not be
	 * started at all.
	 */
	public static final int PUP_RC_NO_UPDATES_FOUND = 11;
	/**
	 * The one pup -u result that leads on to pup -s; checkCompletedStatus also starts from it, so
	 * a pup -s that cannot run is treated as a plain success.
	 */
	public static final int PUP_RC_RPM_INSTALL_SUCCESS = 12;
	
	
	/**
	 * Message catalog keys, resolved through binderProgram.getMessage for dialog titles, buttons
	 * and bodies.
	 */
	protected static final String UPDATE_PROGRESS_TITLE_KEY = "Launch.PadUpdateProgressDialog.Title";
	protected static final String UPDATE_PROGRESS_CANCEL_KEY = "Launch.PadUpdateProgressDialog.Cancel";
	/**
	 * Step1 is shown when apply starts, Step2 on a "Getting updates" line, Step3 on an "Installing
	 * updates" line and Step4 at the first '#' of the install phase.
	 */
	protected static final String UPDATE_PROGRESS_STEP1_KEY = "Launch.PadUpdateProgressDialog.Step1";
	protected static final String UPDATE_PROGRESS_STEP2_KEY = "Launch.PadUpdateProgressDialog.Step2";
	protected static final String UPDATE_PROGRESS_STEP3_KEY = "Launch.PadUpdateProgressDialog.Step3";
	protected static final String UPDATE_PROGRESS_STEP4_KEY = "Launch.PadUpdateProgressDialog.Step4";
	/**
	 * Formatted with two byte-size arguments, the current and the total, in
	 * getDownloadPercentMessage.
	 */
	protected static final String UPDATE_PROGRESS_DOWNLOAD_KEY = "Launch.PadUpdateProgressDialog.DownloadProgressString";
	protected static final String UPDATE_PROGRESS_INSTALL_KEY = "Launch.PadUpdateProgressDialog.InstallProgressString";
	
	protected static final String UPDATE_COMPLETE_TITLE_KEY = "Launch.PadUpdateCompleteDialog.Title";
	protected static final String UPDATE_COMPLETE_BODY_KEY = "Launch.PadUpdateCompleteDialog.Body";
	
	protected static final String REBOOT_REQUIRED_TITLE_KEY = "Launch.RebootRequiredDialog.Title";
	protected static final String REBOOT_REQUIRED_YES_KEY = "Launch.RebootRequiredDialog.Yes";
	protected static final String REBOOT_REQUIRED_CANCEL_KEY = "Launch.RebootRequiredDialog.Cancel";
	protected static final String REBOOT_REQUIRED_BODY_KEY = "Launch.RebootRequiredDialog.Body";
	
	protected static final String RESTART_REQUIRED_TITLE_KEY = "Launch.RestartRequiredDialog.Title";
	protected static final String RESTART_REQUIRED_YES_KEY = "Launch.RestartRequiredDialog.Yes";
	protected static final String RESTART_REQUIRED_CANCEL_KEY = "Launch.RestartRequiredDialog.Cancel";	
	protected static final String RESTART_REQUIRED_BODY_KEY = "Launch.RestartRequiredDialog.Body";
	
	protected static final String COULD_NOT_REACH_SERVER_TITLE_KEY = "Launch.CouldNotReachServerDialog.Title";	
	protected static final String COULD_NOT_REACH_SERVER_BODY_KEY = "Launch.CouldNotReachServerDialog.Body";
	
	protected static final String NOT_PLUGGED_IN_TITLE_KEY = "Launch.NotPluggedInDialog.Title";
	protected static final String NOT_PLUGGED_IN_BODY_KEY = "Launch.NotPluggedInDialog.Body";
	
	protected static final String INSTALL_FAILED_TITLE_KEY = "Launch.UpdateInstallFailedDialog.Title";
	protected static final String INSTALL_FAILED_BODY_KEY = "Launch.UpdateInstallFailedDialog.Body";
	
	
	/**
	 * SecureUpdateExec maps element 0 of each command through Env.padPath before exec, so these
	 * arrays keep the unmapped paths.
	 */
	private static final String PUP = "/usr/bin/pup";
	private static final String[] PUP_CHECK = {PUP, "-c"};
	private static final String[] PUP_UPDATE = {PUP, "-u"};	
	private static final String[] PUP_STATUS = {PUP, "-s"};
	private static final String[] PUP_RESTART = {PUP, "-r", "restart"};
	private static final String[] PUP_REBOOT = {PUP, "-r", "reboot"};
	private static final String[] PUP_RESET = {PUP, "-r", "reset"};
	/**
	 * Ends the rsync transfers that pup may be running; an exec failure for this command is not
	 * logged.
	 */
	private static final String[] CANCEL_RSYNC = {"/usr/bin/killall", "rsync"};
	
	/**
	 * pup -c output prefixes: "BYTES=<int>" sets the total update size, and each "RPM=<name>" line
	 * adds one entry to updateList.
	 */
	private static final String BYTES_KEY = "BYTES=";
	private static final String RPM_KEY = "RPM=";
	
	/**
	 * pup -u line giving the package count, which becomes the divisor for install progress.
	 */
	private static final String NEWINSTALL_KEY = "NEWINSTALL=";
	
	/**
	 * A pup -u line starting with this ends the line-by-line parse; after it the stream is read
	 * one character at a time.
	 */
	private static final String PREPARING_KEY = "Preparing...";
	private static final String PERCENT_STR = "%";
	/**
	 * A download line is recognised when character 15 is '%'; its number is characters 12 to 14,
	 * trimmed, so a line with " 42%" in those columns gives 42.
	 */
	private static final int DL_PERCENT_STR_INDEX = 16;
	private static final int DL_PERCENT_VAL_INDEX = 12;
	
	/**
	 * Searched for anywhere in a pup -u line, not only at its start.
	 */
	private static final String GETTING_UPDATES = "Getting updates";
	private static final String INSTALLING_UPDATES = "Installing updates";
	
	/**
	 * Float constants for the percent arithmetic in getOverallDownloadPercent and
	 * getDownloadPercentMessage.
	 */
	private static final float FLOAT_1 = Float.parseFloat("1.0");
	private static final float FLOAT_100 = Float.parseFloat("100.0");
	
	/**
	 * Its presence means the repository configuration was already upgraded, so checkUpdates skips
	 * the upgrade; it is created after an upgrade and deleted once an install completes.
	 */
	protected static final String REPOSITORY_LOCK_FILE = Env.padPath("/var/lib/pup/repoupgrade");
	/**
	 * Last path segment of the repository info URL that getRepositoryInfo builds.
	 */
	private static final String REPOSITORY_FILE = "repository.xml";
	/**
	 * Destinations of the downloaded configuration, mapped under the pad root.
	 */
	private static final String PUP_CONF = Env.padPath("/etc/pup/pup.conf");
	private static final String PEPPERPAD_REPO = Env.padPath("/etc/yum.repos.d/pepperpad.repo");
	private static final String PEPPERPAD_UPDATES_REPO = Env.padPath("/etc/yum.repos.d/pepperpad-updates.repo");
		
	/**
	 * Most recent pup process; checkUpdates, applyUpdates and checkCompletedStatus each replace
	 * it.
	 */
	private Process pupProcess;
	/**
	 * Total update size in bytes from the BYTES= line, or 0 when that value fails to parse.
	 */
	protected int updateSize = 0;
	/**
	 * Replaced by a new list on each checkUpdates; holds the text after "RPM=" for each update,
	 * and is null before the first check.
	 */
	protected List updateList;
	/**
	 * Open progress dialog, or null; queued Swing tasks test for null because a failure or cancel
	 * may close it before they run.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Percent of the item now downloading, from 0 to 100; it keeps its last value when a percent
	 * fails to parse.
	 */
	protected int downloadPercent = 0;
	/**
	 * Progress across all items, capped at 100; the download-phase Swing task reads it when it
	 * runs.
	 */
	protected int overallDownloadPercent = 0;
	/**
	 * Count of finished items: downloads that reached 100 percent, then install blocks of 50 '#'
	 * characters.
	 */
	protected int downloadItemIndex = 0;
	/**
	 * Package count from NEWINSTALL=, used once the phase is past DOWNLOADING; 0 when unparseable.
	 */
	protected int numInstallItems = 0;
	protected int currentUpdatePhase;		// 0 = getting update info, 1 = downloading, 2 = verifying, 3 = installing
	/**
	 * Set by cancelUpdate; the monitor loops test it before each read, and checkUpdates and
	 * applyUpdates use it to override pup's exit code.
	 */
	protected boolean updateCancelled;
	/**
	 * Behind the dialog's cancel button; disabled once verifying or installing begins.
	 */
	private CancelUpdateAction cancelUpdateAction;
	
	/**
	 * Phase values; getOverallDownloadPercent divides by updateList.size() up to DOWNLOADING and
	 * by numInstallItems after it.
	 */
	private static final int GETTING_INFO = 0;
	private static final int DOWNLOADING = 1;
	private static final int VERIFYING = 2;
	private static final int INSTALLING = 3;
	
	/**
	 * Resolved once at class load; supplies the main frame and message texts for every dialog
	 * here.
	 */
	protected static AbstractPepperProgram binderProgram = (AbstractPepperProgram)ClientManager.getInstance()
		.getGuiServicesProvider();
	protected static PadUpdater padUpdater;
	/**
	 * Orders dotted version strings for checkKeeperVersionUpdate.
	 */
	private static VersionStringComparator versionStringComparator = new VersionStringComparator();

	protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
		
	/**
	 * Return a handle to this singleton class.
	 */
	public static PadUpdater getInstance() {
		// Created on the first call and then reused, so every flow shares the same progress
		// fields.
		if (padUpdater == null)
			padUpdater = new PadUpdater();
		return padUpdater;
	}
	
	/**
	 * Call PUP -c to check if updates are available.  This method will return the return code
	 * from PUP -c, or PUP_RC_NOP_OR_GENERIC_ERROR if the repository upgrade failed or the
	 * update was cancelled.  Results are stored in the updateSize and updateList fields.
	 */
	public int checkUpdates() {
		// Kept if pup cannot start or the wait is interrupted; an interrupted wait therefore
		// reports no updates.
		int rc = PUP_RC_NO_UPDATES_FOUND;
		updateCancelled = false;
		// A fresh list for the monitor thread to append RPM= entries to.
		updateList = new ArrayList();
		
		// Check if we need to upgrade the yum repository first
		File repoUpgradeFile = new File(REPOSITORY_LOCK_FILE);
		// The upgrade is tried only when no lock file records an earlier upgrade.
		if (!repoUpgradeFile.exists()) {
			if (!upgradeRepositoryIfNecessary()) {
				// Reported on the Swing thread, which also closes any leftover dialog and clears
				// the in-progress flag so that a new check can run.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							closeProgressDialog(progressDialog);
							progressDialog = null;
						}						
						JOptionPane.showMessageDialog(
							binderProgram.getMainFrame(),
							binderProgram.getMessage(INSTALL_FAILED_BODY_KEY),
							binderProgram.getMessage(INSTALL_FAILED_TITLE_KEY),
							JOptionPane.INFORMATION_MESSAGE);
						CheckPackageUpdatesAction.setUpdateinProgress(false);
					}
				});
				return PUP_RC_NOP_OR_GENERIC_ERROR;
			}
		}
		
		// Only stdout gets the parsing monitor; stderr lines are just logged at debug level.
		CheckUpdateStreamMonitor checkMonitor = new CheckUpdateStreamMonitor();
		// doPrivileged returns the started process, or null when exec threw an IOException.
		pupProcess = (Process)AccessController.doPrivileged(
			new PadUpdater.SecureUpdateExec(PUP_CHECK, checkMonitor, 
				new UpdateStreamMonitor()));
		if (pupProcess != null) {
			OutputStream dummyOut = null;
			try {
				// pup's stdin is never written; it is fetched only so the finally block can close
				// it.
				dummyOut = pupProcess.getOutputStream();
				rc = pupProcess.waitFor();
				// Waits for the stdout monitor to read up to end of stream, so updateSize and
				// updateList are complete before the caller reads them; the stderr monitor is not
				// joined.
				checkMonitor.join();
			}
			catch (InterruptedException ie) {
				log.error("InterruptedException during check pad updates process");
			}
			finally {
				if (dummyOut != null)
					try {dummyOut.close();} 
					catch (IOException e) {}
			}
		}
		else {
			log.error("Null process returned from runtime exec while checking updates");
		}
		
		if (updateCancelled) {
			rc = PUP_RC_NOP_OR_GENERIC_ERROR;
		}
		
		return rc;
	}

	
	/** 
	 * Call PUP -u to apply updates to the system
	 */		
	public void applyUpdates() {		

		// Before applying updates, check if the Pad is docked or not, and return early if not
		if (!UpdateChecker.isPluggedIn()) {
			log.info("Pad update aborted, pad not plugged in");
			// The message and the flag reset run on the Swing thread; no pup process is started.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(
						binderProgram.getMainFrame(),
						binderProgram.getMessage(NOT_PLUGGED_IN_BODY_KEY),
						binderProgram.getMessage(NOT_PLUGGED_IN_TITLE_KEY),
						JOptionPane.INFORMATION_MESSAGE);
					CheckPackageUpdatesAction.setUpdateinProgress(false);					
				}
			});
			return;
		}
		
		// Resets the phase before pup starts; each apply monitor also resets it at the start of
		// its run.
		setCurrentUpdatePhase(GETTING_INFO);
		
		updateCancelled = false;

		// Create the progress dialog.					
		progressDialog = createProgressDialog(binderProgram.getMessage(UPDATE_PROGRESS_TITLE_KEY));
		
		// Set the title to the first step, set the progress bar to indeterminate, 
		// and clear the status
		SwingUtilities.invokeLater(new Runnable() {
			// Runs after the dialog's own show task was queued, so the texts and bar mode are set
			// on a visible dialog.
			public void run() {
				if (progressDialog != null) {
					progressDialog.setInfoMessage(binderProgram.getMessage(UPDATE_PROGRESS_STEP1_KEY));
					progressDialog.setStatusMessage("");
					progressDialog.getProgressBar().setIndeterminate(true);
					progressDialog.getProgressBar().setStringPainted(false);
				}
			}
		});
		
		// When exec fails, rc stays 7, and the switch below shows the install-failed message.
		int rc = PUP_RC_RPM_INSTALL_FAILED;
		// Both stdout and stderr get an apply monitor; each one resets the shared counters when it
		// starts and feeds the same progress fields.
		pupProcess = (Process)AccessController.doPrivileged(
			new PadUpdater.SecureUpdateExec(PUP_UPDATE, new ApplyUpdateStreamMonitor(),
				new ApplyUpdateStreamMonitor()));
		
		if (pupProcess != null) {
			OutputStream dummyOut = null;
			try {
				dummyOut = pupProcess.getOutputStream();
				// The monitors are not joined, so their last queued dialog updates may run after
				// this point.
				rc = pupProcess.waitFor();
			}
			catch (InterruptedException ie) {
				log.info("InterruptedException during apply pad updates process");
			}
			finally {
				if (dummyOut != null)
					try {dummyOut.close();} catch (IOException e) {}
			}
		}
		else {
			log.error("Null process returned from runtime exec while checking updates");
		}
		
		// After a cancel the exit code is ignored; cancelUpdate already killed rsync and closed
		// the dialog.
		if (!updateCancelled) {
			switch(rc) {
				case PUP_RC_RPM_INSTALL_SUCCESS: 
					// pup -s decides the follow-up; checkCompletedStatus closes the dialog itself.
					checkCompletedStatus();
					break;
				
				case PUP_RC_SYNC_FAILED:
					if (progressDialog != null) {
						closeProgressDialog(progressDialog);
						progressDialog = null;
					}
					handleSyncFailed();
					break;
					
				case PUP_RC_RPM_INSTALL_FAILED:
					if (progressDialog != null) {
						closeProgressDialog(progressDialog);
						progressDialog = null;
					}
					handleInstallFailed();
					break;
					
				default:
					log.error("Unexpected return code from PUP -u: " + rc);
					if (progressDialog != null) {
						closeProgressDialog(progressDialog);
						progressDialog = null;
					}
					CheckPackageUpdatesAction.setUpdateinProgress(false);					
					break;
			}
		}
		else {
			CheckPackageUpdatesAction.setUpdateinProgress(false);					
		}
		
		// Closes the dialog on paths that left it open, such as a cancel that happened after the
		// dialog was reopened.
		if (progressDialog != null) {
			closeProgressDialog(progressDialog);
			progressDialog = null;
		}
	}


	/** 
	 * Cancels a pad update.  To do this, run kill on the rsync
	 * processes pup may be running to download update files
	 */
	public void cancelUpdate() {
		
		log.info("Pad update was cancelled");
		
		// Run the kill command in a separate thread so that this method 
		// can return before the kill process actually exits
		Thread t = new Thread(new Runnable() {
			public void run() {
				OutputStream dummyOut = null;
				try {
					Process process = (Process)AccessController.doPrivileged(
						new SecureUpdateExec(CANCEL_RSYNC, new UpdateStreamMonitor(),
						new UpdateStreamMonitor()));
					// A null process from a failed exec throws here and ends in the catch below.
					dummyOut = process.getOutputStream();
					process.waitFor();
				}
				catch (Exception e) {
					log.info("Tried but could not cancel rsync");
				}
				finally {
					if (dummyOut != null)
						try {dummyOut.close();} catch (IOException e) {}
				}
			}
		}, "Cancel rsync");
		// The kill runs on its own thread so that cancelUpdate returns to the button handler at
		// once.
		t.start();
		
		// Set after the kill thread starts; the monitor loops stop at their next read, and
		// applyUpdates skips its result switch.
		updateCancelled = true;
		
		// Set the updateInProgress variable to false to allow another pad update
		// check to occur
		CheckPackageUpdatesAction.setUpdateinProgress(false);			
	}

	
	/**
	 * Call PUP -s to check the overall status of any installed pad updates.  Depending on
	 * the return code, offer a reboot or restart, or just show a success message.
	 */
	private void checkCompletedStatus() {
		// Check the overall status
		int rc = PUP_RC_RPM_INSTALL_SUCCESS;
		// pup -s reports overall status only through its exit code; both streams are just logged.
		pupProcess = (Process)AccessController.doPrivileged(
			new PadUpdater.SecureUpdateExec(PUP_STATUS, new UpdateStreamMonitor(),
				new UpdateStreamMonitor()));
			
			
		if (pupProcess != null) {
			OutputStream dummyOut = null;
			try {
				dummyOut = pupProcess.getOutputStream();			
				rc = pupProcess.waitFor();
			}
			catch (InterruptedException ie) {
				log.warn("InterruptedException during check pad update status process");
			}
			finally {
				if (dummyOut != null)
					try {dummyOut.close();} catch (IOException e) {}
			}
		}
		else {
			log.error("Null process returned from runtime exec while checking pad update status");
		}
		
		// Each case closes the dialog before its handler queues the next message, so the two
		// windows are not shown together.
		switch(rc) {
			case PUP_RC_REBOOT_REQUIRED:
				// Hide the progress dialog and pop up the reboot required
				// message, rebooting the pad if the user agrees
				if (progressDialog != null) {
					closeProgressDialog(progressDialog);
					progressDialog = null;
				}
				handleRebootRequired();
				break;

			case PUP_RC_RESTART_REQUIRED:
				// Hide the progress dialog and pop up the restart required
				// message, restarting the keeper client if the user agrees
				if (progressDialog != null) {
					closeProgressDialog(progressDialog);
					progressDialog = null;
				}
				handleRestartRequired();
				break;
				
			case PUP_RC_RPM_INSTALL_SUCCESS:
				// Hide the progress dialog and show a success message
				if (progressDialog != null) {
					closeProgressDialog(progressDialog);
					progressDialog = null;
				}				
				handleInstallComplete();
				break;
				
			default: 
				log.error("Unexpected return code from PUP -s: " + rc);
				if (progressDialog != null) {
					closeProgressDialog(progressDialog);
					progressDialog = null;
				}
				CheckPackageUpdatesAction.setUpdateinProgress(false);					
		}
	}


	/**
	 * Show a message indicating the client couldn't reach the server
	 */
	private void handleSyncFailed() {
		// Runs only when pup -u exits with the sync-failed code; the dialog was already closed by
		// the caller.
		log.info("Pad update could not complete, PUP -u returned 'rsync failed' return code: " + 
			PUP_RC_SYNC_FAILED);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(
					binderProgram.getMainFrame(),
					binderProgram.getMessage(COULD_NOT_REACH_SERVER_BODY_KEY),
					binderProgram.getMessage(COULD_NOT_REACH_SERVER_TITLE_KEY),
					JOptionPane.INFORMATION_MESSAGE				
				);
				CheckPackageUpdatesAction.setUpdateinProgress(false);					
			}
		});	
	}

	
	/**
	 * Show a message indicating the update install failed
	 */
	private void handleInstallFailed() {
		log.info("Pad update could not complete, PUP -u returned 'RPM install failed' return code: " + 
			PUP_RC_RPM_INSTALL_FAILED);		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(
					binderProgram.getMainFrame(),
					binderProgram.getMessage(INSTALL_FAILED_BODY_KEY),
					binderProgram.getMessage(INSTALL_FAILED_TITLE_KEY),
					JOptionPane.INFORMATION_MESSAGE				
				);
				CheckPackageUpdatesAction.setUpdateinProgress(false);					
			}
		});	
	}


	/**
	 * If pad updates complete without a restart or reboot required, reset system properties and
	 * display a message
	 */
	private void handleInstallComplete() {
		// Removes the lock so the next check fetches repository info again, and reloads server
		// properties, which the update may have replaced.
		deleteRepoLockFile();
		ServerProperties.loadProperties(true);
		log.info("Pad update complete");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(
					binderProgram.getMainFrame(),
					binderProgram.getMessage(UPDATE_COMPLETE_BODY_KEY),
					binderProgram.getMessage(UPDATE_COMPLETE_TITLE_KEY),
					JOptionPane.INFORMATION_MESSAGE
				);
				CheckPackageUpdatesAction.setUpdateinProgress(false);					
			}
		});	
	}
	
	
	/**
	 * If status returns a message indicating reboot required, display a message with Yes and 
	 * Cancel buttons, with Yes being the default selection.  Clicking 'Yes' will invoke 
	 * pup -r reboot.
	 */	
	private void handleRebootRequired() {
		// Same cleanup as a plain completion, done before asking the user to reboot.
		deleteRepoLockFile();
		ServerProperties.loadProperties(true);
		log.info("Pad update complete, pad restart required");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String[] optionsText = {
					binderProgram.getMessage(REBOOT_REQUIRED_YES_KEY),
					binderProgram.getMessage(REBOOT_REQUIRED_CANCEL_KEY)
				};
				
				// showOptionDialog returns the index of the chosen button, and YES_OPTION is 0, so
				// the first text acts as Yes; closing the window returns -1 and takes the else
				// branch.
				int dialogReturn = JOptionPane.showOptionDialog(
					binderProgram.getMainFrame(),
					binderProgram.getMessage(REBOOT_REQUIRED_BODY_KEY),
					binderProgram.getMessage(REBOOT_REQUIRED_TITLE_KEY),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					optionsText,
					optionsText[0]
				);
				
				if (dialogReturn == JOptionPane.YES_OPTION) {
					// The reboot is started off the Swing thread, after animate(true, true) on the
					// GUI services provider.
					Thread t = new Thread(new Runnable() {
						public void run() {
							ClientManager.getInstance().getGuiServicesProvider().animate(true, true);
							try {
								// Reboot the pad.
								AccessController.doPrivileged(
									new SecureUpdateExec(
										PUP_REBOOT, 
										new UpdateStreamMonitor(),
										new UpdateStreamMonitor()
									)
								);
							}
							catch (Exception e) {
								log.error("Exception during restart after update: ", e);
							}
							// Cleared once doPrivileged returns with the process started; pup -r
							// reboot is not waited for.
							CheckPackageUpdatesAction.setUpdateinProgress(false);					
						}					
					});
					t.start();
				}
				else {
					CheckPackageUpdatesAction.setUpdateinProgress(false);					
				}
			}
		});			
	}


	/**
	 * If status returns a message indicating restart required, display a message with Yes and 
	 * Cancel buttons, with Yes being the default selection.  Clicking 'Yes' will invoke 
	 * pup -r restart.
	 */	
	private void handleRestartRequired() {
		// Same cleanup as a plain completion, done before asking the user to restart.
		deleteRepoLockFile();
		ServerProperties.loadProperties(true);
		log.info("Pad update complete, Keeper restart required");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String[] optionsText = {
					binderProgram.getMessage(RESTART_REQUIRED_YES_KEY),
					binderProgram.getMessage(RESTART_REQUIRED_CANCEL_KEY)
				};
				
				int dialogReturn = JOptionPane.showOptionDialog(
					binderProgram.getMainFrame(),
					binderProgram.getMessage(RESTART_REQUIRED_BODY_KEY),
					binderProgram.getMessage(RESTART_REQUIRED_TITLE_KEY),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					optionsText,
					optionsText[0]
				);
				
				if (dialogReturn == JOptionPane.YES_OPTION) {
					// Starts pup -r restart on a new thread and does not wait for it; the flag is
					// cleared after the launch.
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								// Launch pup -r restart to restart the keeper client
								AccessController.doPrivileged(
									new SecureUpdateExec(
										PUP_RESTART, 
										new UpdateStreamMonitor(),
										new UpdateStreamMonitor()
									)
								);
							}
							catch (Exception e) {
								log.error("Exception during restart after update: ", e);
							}
							CheckPackageUpdatesAction.setUpdateinProgress(false);					
						}
					});
					t.start();
				}
				else {
					CheckPackageUpdatesAction.setUpdateinProgress(false);					
				}					
			}
		});
	}


	
	/**
	 * Builds a modal dialog with a new cancel action and queues it to be shown; the caller stores
	 * the result in the progressDialog field.
	 */
	private ProgressDialog createProgressDialog(String title) {
		cancelUpdateAction = new CancelUpdateAction(binderProgram.getMessage(UPDATE_PROGRESS_CANCEL_KEY));
		progressDialog = 
			new ProgressDialog(				
				binderProgram.getGSP().getMainFrame(),
				title, 
				true,
				binderProgram.getMessageCatalog(),
				cancelUpdateAction,
				null,
				true);
		// the dialog is shown later, when a quick failure may already have closed and nulled the field
		final ProgressDialog dialog = progressDialog;
		// pack, placement and show are done on the Swing thread, after any tasks already queued.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.pack();
				dialog.setLocationRelativeTo(
					binderProgram.getGSP().getMainFrame());
				dialog.show();				
			}
		});
		
		return progressDialog;
	}
	
	
	/**
	 * The parameter shadows the field; callers null the field right after, and the queued task
	 * still holds its own reference.
	 */
	private void closeProgressDialog(final ProgressDialog progressDialog) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Indeterminate mode is turned off before hiding, so the bar stops animating
				// before dispose.
				progressDialog.getProgressBar().setIndeterminate(false);
				progressDialog.setVisible(false);
				progressDialog.dispose();
			}
		});
	}

	
	/**
	 * Exec wrapped as a PrivilegedAction: it starts the command, attaches and starts the two
	 * stream monitors, and returns the Process, or null when exec throws.
	 */
	private class SecureUpdateExec implements PrivilegedAction {
		String[] cmd;
		UpdateStreamMonitor outMon;
		UpdateStreamMonitor errMon;
		boolean wait;
		
		SecureUpdateExec(String[] cmd, UpdateStreamMonitor outMon, 
			UpdateStreamMonitor errMon) {
			
			this.cmd = cmd;
			this.outMon = outMon;
			this.errMon = errMon;
		}
		
		public Object run() {
			Process process = null;
			try {
				// The program's path is read under the pad root (a copy, so the constants stay).
				String[] padCmd = (String[]) cmd.clone();
				padCmd[0] = Env.padPath(padCmd[0]);
				// The child process gets the environment array from Env.getEnv().
				process = Runtime.getRuntime().exec(padCmd, Env.getEnv());
				// Streams are attached before start(), because run() reads the field straight
				// away; stderr starts first.
				outMon.setInputStream(process.getInputStream());
				errMon.setInputStream(process.getErrorStream());
				errMon.start();
				outMon.start();
			}
			catch (IOException ioe) {
				// Array equals compares references, which matches here because cancelUpdate passes
				// the CANCEL_RSYNC constant itself.
				if (!cmd.equals(CANCEL_RSYNC))
					log.warn("IOException encountered when executing: " + cmd, ioe);
			}
			
			return process;
		}
	}
	
	
	/**
	 * Thread that reads one process stream line by line to end of stream and hands each line to
	 * processLine; setInputStream must be called before start.
	 */
	private class UpdateStreamMonitor extends Thread {
		InputStream is;

		public void setInputStream(InputStream is) {
			this.is = is;
		}
		
		public void processLine(String line) {
			log.debug("PUP: " + line);
		}
		
		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					processLine(line);
				}
			} 
			catch (Exception e) {
				log.error("Error reading from process stream", e);
			}
			// The stream is closed even after a read error, which releases the pipe.
			try {
				is.close();
			} 
			catch (IOException ioe) {
				log.error("Error closing stream", ioe);
			}
		}
	}	
	
	
	/**
	 * For example "BYTES=2048" sets updateSize to 2048, and "RPM=pkg-1.0" appends "pkg-1.0" to
	 * updateList; other lines are ignored.
	 */
	private class CheckUpdateStreamMonitor extends UpdateStreamMonitor {
		public void processLine(String line) {
			log.debug("PUP-C: " + line);
			if (line.startsWith(BYTES_KEY)) {
				String s = null;
				try {
					s = line.substring(BYTES_KEY.length());
					updateSize = Integer.parseInt(s);
				}
				catch (NumberFormatException nfe) {
					log.error("Couldn't parse update size string returned from PUP:  " 
						+ s);
					// An unparseable size is stored as 0, so the download message then shows a
					// total of 0 bytes.
					updateSize = 0;
				}
			}
			else if (line.startsWith(RPM_KEY)) {
				String updateItem = line.substring(RPM_KEY.length());
				updateList.add(updateItem);
				log.debug("Adding to updateList: " + updateItem);
			}
		}
	}	

	
	/**
	 * Parses pup -u output in two stages: lines until one starts with "Preparing...", then single
	 * characters, where '#' marks install progress.
	 */
	private class ApplyUpdateStreamMonitor extends UpdateStreamMonitor {
		/**
		 * Number of '#' characters counted in the current install block; run resets it between the
		 * two stages.
		 */
		private int poundCount;
		
		public void processLine(final String line) {
			String downloadPercentChar = "";
			String downloadPercentStr = "";
			log.debug("PUP-U: " + line);
										
			// If we are currently downloading the update, update the progress bar and status
			// message with the info currently being returned over the stream
			if (line.length() >= DL_PERCENT_STR_INDEX) {
				downloadPercentChar = line.substring(DL_PERCENT_STR_INDEX - 1, DL_PERCENT_STR_INDEX);
			}
			if (downloadPercentChar.equals(PERCENT_STR)) {
				
				// Parse the download percentage value (0-100)
				try {
					// The substring covers characters 12 to 14; for "  7%" at characters 12 to 15
					// the trimmed text is "7".
					downloadPercentStr = 
						line.substring(DL_PERCENT_VAL_INDEX, DL_PERCENT_STR_INDEX - 1).trim();		
					downloadPercent = Integer.parseInt(downloadPercentStr);
				}
				catch (NumberFormatException nfe) {
					log.error("Could not parse download percent as integer: "
						+ downloadPercentStr + ", " + nfe);
				}
				
				// Calculate the overall download percent (across all updates)
				overallDownloadPercent = getOverallDownloadPercent(downloadPercent);

				// Set the progress bar value and the text message
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							progressDialog.getProgressBar().setValue(overallDownloadPercent);
							progressDialog.setStatusMessage(getDownloadPercentMessage(overallDownloadPercent));					
						}
					}
				});
				
				// If we've gotten 100 percent for this item, then go to the next one
				if (downloadPercent == 100) {
					downloadItemIndex++;
				}
			}
			
			// Else if we are starting to get updates, change the Step1 to Step2, make 
			// the progress bar determinate and set its value to 0
			else if (line.indexOf(GETTING_UPDATES) != -1) {
				// Switches to a determinate bar that starts at 0 and shows "0 of total" bytes.
				setCurrentUpdatePhase(DOWNLOADING);
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							progressDialog.setInfoMessage(binderProgram.getMessage(UPDATE_PROGRESS_STEP2_KEY));
							progressDialog.getProgressBar().setIndeterminate(false);
							progressDialog.getProgressBar().setValue(0);
							progressDialog.getProgressBar().setStringPainted(true);
							progressDialog.setStatusMessage(getDownloadPercentMessage(0));
						}
					}
				});		
			}
			
			// Else if we've started installing the updates, change the progress dialog
			else if (line.indexOf(INSTALLING_UPDATES) != -1) {
				// The phase becomes VERIFYING, which makes later percents divide by
				// numInstallItems instead of the update count.
				setCurrentUpdatePhase(VERIFYING);
				
				// Change Step2 to Step3, make the progress bar indeterminate, clear the
				// status, and disable the cancel button
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							progressDialog.setInfoMessage(binderProgram.getMessage(UPDATE_PROGRESS_STEP3_KEY));
							progressDialog.getProgressBar().setIndeterminate(true);
							progressDialog.setStatusMessage("");
							progressDialog.getProgressBar().setStringPainted(false);	
						}
						// Runs outside the null check, so the button is disabled even if the
						// dialog has already gone.
						cancelUpdateAction.setEnabled(false);
					}
				});						
			}
			
			// Else look for the NEWINSTALL= key giving the number of packages to install
			else if (line.startsWith(NEWINSTALL_KEY)) {
				String s = null;
				try {
					s = line.substring(NEWINSTALL_KEY.length());
					numInstallItems = Integer.parseInt(s);
				}
				catch (NumberFormatException nfe) {
					log.error("Couldn't parse NEWINSTALL value from PUP:  " 
						+ s);
					numInstallItems = 0;
				}				
			}
			
		}
		
		/**
		 * Only '#' has an effect; every other character is read and dropped.
		 */
		public void processChar(int c) throws IOException {
			switch (c) {
				case '#':
					switch (poundCount) {
						case 1:
							// A '#' at poundCount 1 denotes that we're done verifying and
							// are now installing, so change the progress text, 
							// make the progress bar determinate, and clear the
							// status string
							setCurrentUpdatePhase(INSTALLING);
							
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (progressDialog != null) {
										// Change Step3 to Step4, make progress bar
										// determinate and clear the status
										progressDialog.setInfoMessage(binderProgram.getMessage(UPDATE_PROGRESS_STEP4_KEY));
										progressDialog.getProgressBar().setIndeterminate(false);
										progressDialog.getProgressBar().setStringPainted(true);
										progressDialog.setStatusMessage("");
									}
									cancelUpdateAction.setEnabled(false);									
								}
							});
							break;
							
						// A wrap happens on the '#' that arrives while poundCount is 50: one more
						// item counts as done and the count restarts.
						case 50:
							// Each set of 50 '#' output marks the end of 1 item being
							// installed, so increase the downloadItemIndex by 1
							downloadItemIndex++;
							poundCount = 0;
							break;
					}
					
					// Recalc the progress bar for the new value of poundCount
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (progressDialog != null) {
								// Reads poundCount when the task runs, not when it was queued.
								// With 2 packages, 1 done and poundCount 25: 50×0.5 + 1×0.5×100 =
								// 75.
								int percent = getOverallDownloadPercent(poundCount * 2);				// 1 poundCount = 100 / 50
								progressDialog.getProgressBar().setValue(percent);
							}
						}
					});
					poundCount++;
					break;
			}			
		}
		
		/**
		 * Gives the current item's share plus the finished items' share of 100, cut to an int and
		 * capped at 100.
		 */
		private int getOverallDownloadPercent(int downloadPercent) {
			int totalNumItems = 
				getCurrentUpdatePhase() <= DOWNLOADING ? updateList.size() : numInstallItems; 
			float ratio = FLOAT_1 / new Integer(totalNumItems).floatValue();
			float odpF = 
				(new Integer(downloadPercent).floatValue() * ratio) + 
				(new Integer(downloadItemIndex).floatValue() * ratio * FLOAT_100);				
			int odp = new Float(odpF).intValue();
			odp = odp > 100 ? 100 : odp;
			return odp;
		}	
		
		/**
		 * Scales the total update size by the percent; for example 37 percent of 10,000,000 bytes
		 * gives 3,700,000 as the current figure.
		 */
		private String getDownloadPercentMessage(int overallDownloadPercent) {
			float odpF = new Integer(overallDownloadPercent).floatValue();
			float totalF = new Integer(getUpdateSize()).floatValue();
			float currentF = totalF * odpF / FLOAT_100;
			long current = new Float(currentF).longValue();
			long total = new Integer(getUpdateSize()).longValue();
			return
				binderProgram.getMessageCatalog().getMessage(UPDATE_PROGRESS_DOWNLOAD_KEY,
					NumberFormatter.formatBytes(current),
					NumberFormatter.formatBytes(total));			
		}
		
		/**
		 * Both monitors of one pup -u run execute this, and each resets the shared counters at
		 * start, so a late-starting monitor can wipe early progress.
		 */
		public void run() {
			try {
	
				// Reset all field values for this new phase
				downloadPercent = 0;
				overallDownloadPercent = 0;
				downloadItemIndex = 0;
				setCurrentUpdatePhase(GETTING_INFO);

				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while (!updateCancelled && (line = br.readLine()) != null) {
					processLine(line);
					if (line.startsWith(PREPARING_KEY)) {
						break;
					}
				}
				// The counters restart for the install stage, so item counting begins again from
				// the first package.
				overallDownloadPercent = 0;
				downloadItemIndex = 0;
				poundCount = 0;
				
				
				int c;
				// Read character by character so that each '#' updates the bar as it arrives,
				// without waiting for a line end.
				while (!updateCancelled && (c = br.read()) != -1) {
					processChar(c);
				}
			} 
			catch (Exception e) {
				log.error("Error reading from process stream", e);
			}
			try {
				is.close();
			} 
			catch (IOException ioe) {
				log.error("Error closing stream", ioe);
			}			
		}
	}
	
		
	public int getUpdateSize() {
		return updateSize;
	}

	
	/**
	 * Returns the live list filled by the last checkUpdates, or null if no check has run.
	 */
	public List getUpdateList() {
		return updateList;
	}
	
	
	/**
	 * Written from the calling thread and from the monitor threads.
	 */
	private synchronized void setCurrentUpdatePhase(int currentUpdatePhase) {
		this.currentUpdatePhase = currentUpdatePhase;
	}

	
	private int getCurrentUpdatePhase() {
		return currentUpdatePhase;
	}

	
	/**
	 * Returns false only when a needed download or file move fails. No repository info, including
	 * an unreachable server, means nothing to upgrade and gives true, and so does a device that is
	 * neither pad2 nor pad3.
	 */
	protected static boolean upgradeRepositoryIfNecessary() {
		RepositoryInfo info = getRepositoryInfo();
		
		// If there's an update available
		if (info != null) {
			
			// Check the pad version
			if (Env.isPad2()) {
				// Only pup.conf is replaced on pad2, downloaded straight over its destination.
				if (!StringUtils.isBlank(info.pad2NextRepository)) {
					// Download pup.conf file
					if (!downloadFile(info.pad2PupConf, new File(PUP_CONF))) {
						return false;
					}
					else {
						createRepoLockFile();
					}
				}
			}
			
			else if (Env.isPad3()) {
				// pad3 replaces pup.conf and both yum repo files through upgradeYumRepository.
				if (!StringUtils.isBlank(info.pad3NextRepository)) {
					if (!upgradeYumRepository(info)) {
						return false;
					}
					else {
						createRepoLockFile();
					}
				}
			}
		}
		
		return true;
	}
	

	protected static RepositoryInfo getRepositoryInfo() {
		URL repositoryInfoURL = null;
		RepositoryInfo info = null;
		InputStreamReader infoReader = null;
		String url = null;
		
		try {
			// no repository server in pup.conf: nothing is asked of "null"
			if (ServerProperties.getRepoUpdateServer() == null) {
				throw new MalformedURLException("no REPOSERVER");
			}
			url = "http://" + ServerProperties.getRepoUpdateServer() +
				"/" + ServerProperties.getRepoUpdatePrefixDir() +
				"/" + ServerProperties.getRepoUpdateVersion() +
				"/" + REPOSITORY_FILE;
				
			repositoryInfoURL = new URL(url);
			infoReader = null;
			info = null; 
		}
		catch (MalformedURLException mue) {
			String msg = "MalformedURLException encountered for repository info URL: " +
				url;
			log.warn(msg);
			return null;
		}
		
		try {
			// IOException, JDOMException and any other exception each return null, so callers see
			// only info or null.
			URLConnection conn = repositoryInfoURL.openConnection();
			InputStream infoInStream = conn.getInputStream();
			infoReader = new InputStreamReader(infoInStream);
			Document infoDoc = JDOMUtils.parse(infoReader);
			info = new RepositoryInfo(infoDoc);
			infoReader.close();
			infoInStream.close();
		}
		catch (IOException ioe) {
			String msg = "Checked but could not reach repository info file at: " +
				repositoryInfoURL.toString();
			log.info(msg);
			return null;
		}
		catch (JDOMException jde) {
			String msg = "JDOMException encountered when checking repository info file at: " +
				repositoryInfoURL.toString();
			log.warn(msg);
			return null;
		}		
		catch (Exception e) {
			String msg = "Checked but could not reach repository info file at: " +
				repositoryInfoURL.toString();
			log.info(msg);
			return null;
		}	
		finally {
			// Closes the reader on every path; after a success it was already closed, and a second
			// close is harmless.
			if (infoReader != null) {
				try {
					infoReader.close();
				}
				catch (Exception e) {}
			}					
		}
		
		return info;
	}
	
	
	/**
	 * Returns true only when the whole body reached the destination. The destination file is
	 * created first, and the download goes to a temporary file in the same directory, which is
	 * then renamed onto it.
	 */
	protected static boolean downloadFile(String urlstr, File destination) {
		
		if (!destination.exists()) {
			try {
				if (!destination.createNewFile()) {
					log.error("Couldn't create destination file: " + destination.getAbsolutePath());
					return false;
				}
			}
			catch (IOException e) {
				log.error("Couldn't create destination file: " + destination.getAbsolutePath());
				return false;
			}
		}		
		
		URL url = null;
		try {
			url = new URL(urlstr);
		}
		catch (MalformedURLException mue) {
			log.error("MalformedURLException encountered for URL: " + urlstr);
			return false;
		}
		
		InputStream in = null;
		OutputStream out = null;
		File partial = null;
		try {
			URLConnection conn = url.openConnection();
			in = conn.getInputStream();
			// A temporary file beside the destination keeps the rename within one directory, and a
			// failed transfer leaves the destination untouched.
			partial = File.createTempFile("download", null, destination.getParentFile());
			out = new FileOutputStream(partial);
			FileUtils.copyStream(in, out, 64 * 1024);
			// Closed before the rename so that all bytes are flushed; the close in finally then
			// does nothing useful.
			out.close();
			if (!partial.renameTo(destination)) {
				log.error("Couldn't move downloaded file into place: " + destination.getAbsolutePath());
				return false;
			}
		}
		catch (IOException ioe) {
			log.error("Couldn't download file " + urlstr, ioe);
			return false;
		}
		catch (Exception e) {
			log.error("Couldn't download file " + urlstr, e);
			return false;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {}
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {}				
			}
			// After a successful rename the temporary name no longer exists; this deletes only
			// what a failed transfer or rename left behind.
			if (partial != null && partial.exists()) {
				partial.delete();
			}
		}
		
		return true;
	}	
	

	/**
	 * Downloads the three pad3 files into system temp files, then renames them into place one by
	 * one. It returns false on any failure, and files already moved stay in place.
	 */
	private static boolean upgradeYumRepository(RepositoryInfo info) {
		File pupFile = null;
		File repoFile = null;
		File updateRepoFile = null;
		boolean createFailed = false;
		
		try {
			pupFile = File.createTempFile("pup", null);
			repoFile = File.createTempFile("repo", null);
			updateRepoFile = File.createTempFile("update", null);
		}
		catch (IOException e) {
			log.error("Couldn't create temp upgrade files", e);
			createFailed = true;
		}
		
		boolean updateFailed = false;
		if (!createFailed) {
			// All three downloads are tried even after one fails; a single flag records any
			// failure.
			if (!downloadFile(info.pad3PupConf, pupFile)) {
				updateFailed = true;
			}
			if (!downloadFile(info.pad3YumConf, repoFile)) {
				updateFailed = true;
			}
			if (!downloadFile(info.pad3YumUpdatesConf, updateRepoFile)) {
				updateFailed = true;
			}
		}
		
		// Clean up on failure, or mark for deletion at JVM exit when a file cannot be removed now.
		if (createFailed || updateFailed) {
			// Some temp files may not have been created
			if (pupFile != null && !pupFile.delete()) {
				pupFile.deleteOnExit();
			}
			if (repoFile != null && !repoFile.delete()) {
				repoFile.deleteOnExit();
			}
			if (updateRepoFile != null && !updateRepoFile.delete()) {
				updateRepoFile.deleteOnExit();
			}
		}
		else {
			// On success, all temp files must be copied to their correct
			// location.  If any copies fail, return false
			boolean moveFailed = false;
			// Moved in order: pup.conf, pepperpad.repo, then the updates repo; the first failed
			// move stops the rest.
			if (pupFile.renameTo(new File(PUP_CONF))) {
				if (repoFile.renameTo(new File(PEPPERPAD_REPO))) {
					if (!updateRepoFile.renameTo(new File(PEPPERPAD_UPDATES_REPO))) {
						moveFailed = true;
						log.warn("Couldn't move pepperpad-updates.repo into place! Temp file: " + updateRepoFile);
					}
				}
				else {
					moveFailed = true;
					log.warn("Couldn't move pepperpad.repo into place! Temp file: " + repoFile);
				}				
			}
			else {
				moveFailed = true;
				log.warn("Couldn't move pup.conf into place! Temp file: " + pupFile);
			}
			
			if (moveFailed) {
				return false;
			}
		}
		
		if (createFailed || updateFailed) {
			return false;
		}
		return true;
	}	


	/**
	 * True only when this call created the file; an existing file returns false with a warning.
	 */
	private static boolean createRepoLockFile() {
		File repoUpgradeFile = new File(REPOSITORY_LOCK_FILE);
		try {
			if (repoUpgradeFile.createNewFile())
				return true;
			else
				log.warn("Couldn't create repository lock file " + 
					repoUpgradeFile.getAbsolutePath());
			return false;
		}
		catch (IOException e) {
			log.warn("Couldn't create repository lock file " + 
				repoUpgradeFile.getAbsolutePath(), e);
		}
		
		return false;
	}
	
	
	protected static void deleteRepoLockFile() {
		File repoUpgradeFile = new File(REPOSITORY_LOCK_FILE);
		if (repoUpgradeFile.exists()) {
			// A file that cannot be deleted now is scheduled for deletion at JVM exit, so the next
			// run sees no lock.
			if (!repoUpgradeFile.delete()) {
				log.warn("Couldn't delete repository lock file " + repoUpgradeFile);
				repoUpgradeFile.deleteOnExit();
			}						
		}
	}
	
	
	/**
	 * Returns the update description to display, or an empty string if none is found.
	 * If the update is a Keeper version update, return the update description, merged
	 * with the addendum description if there is one.  Otherwise return the addendum
	 * description.
	 */
	protected static String getFullUpdateDescription() {
		// Loads UpdateInfo and compares its updater version with the running version to choose
		// which descriptions to show.
		boolean isKeeperUpdate = false;
		UpdateInfo updateInfo = new UpdateInfo();
		if (!updateInfo.isValid()) {
			log.info("Could not load the UpdateInfo.xml file on the server");
			return "";
		}
		isKeeperUpdate = checkKeeperVersionUpdate(updateInfo.getUpdaterVersion());
		String fullDescription = "";
		
		if (isKeeperUpdate) {
			String updateDescription = updateInfo.getUpdateDescription();
			if (StringUtils.isBlank(updateDescription)) {
				log.debug("No update description has been found");
				return "";
			}
			String addendumDescription = updateInfo.getAddendumDescription();
			if (StringUtils.isBlank(addendumDescription)) {
				// Just display the update description
				log.debug("This is a Keeper version update but no addendum description has been found");
				fullDescription = updateDescription;
			}
			else {
				// Merge the two sections
				log.debug("This is a Keeper version update with addendum description");
				// Both sections exist, so UpdateInfo combines them into one text.
				fullDescription = updateInfo.getMergedDescription(updateDescription, addendumDescription);
			}
		}
		else {
			// Not a newer Keeper version: only the addendum is shown, and a blank addendum gives
			// "".
			fullDescription = updateInfo.getAddendumDescription();
			if (StringUtils.isBlank(fullDescription)) {
				log.debug("Not a Keeper version update and no addendum description has been found");
				return "";
			}		
		}
		return fullDescription;
	}
	

	private static boolean checkKeeperVersionUpdate(String updaterVersion) {
		String currentVersion = 
			System.getProperty("version.major") + "." + 
			System.getProperty("version.minor") + "." +
			System.getProperty("version.patch") + "." +
			System.getProperty("version.build");
		
		if (updaterVersion == null || updaterVersion.equals(""))
			return false;
		
		// True only when the server's updater version sorts after the running version.
		return versionStringComparator.compare(updaterVersion, currentVersion) > 0;
	}
	

	/**
	 * Cancel button action: it closes the dialog on the Swing thread, then kills rsync and marks
	 * the update cancelled.
	 */
	private class CancelUpdateAction extends AbstractAction {
		public CancelUpdateAction(String label) {
			super(label);
		}
		
		public void actionPerformed(ActionEvent ignored) {
			if (progressDialog != null) {
				closeProgressDialog(progressDialog);
				progressDialog = null;
			}
			cancelUpdate();
		}
	}
}
