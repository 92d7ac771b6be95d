/*
 * Drives package updates of the pad through the yum command. checkUpdates runs an interactive
 * upgrade, answers "N" at once so nothing installs, and parses yum's output for the total download
 * size; applyUpdates runs a non-interactive upgrade and turns its output into progress-dialog
 * updates. Each external command is launched by SecureUpdateExec inside a privileged block, with
 * monitor threads draining stdout and stderr into fields of the single shared instance, which
 * runnables on the Swing event thread then read. cancelUpdate kills yum and raises a flag that the
 * check, the apply run and the monitors all test. Every outcome of applyUpdates ends by clearing
 * CheckPackageUpdatesAction's in-progress flag.
 */
package com.pelnono.platform.launch;

import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.NumberFormatter;
import com.pelnono.platform.util.ServerProperties;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles checking for updates and applying them to the pad image
 *
 */
public class Pad3Updater {

	/**
	 * Message-catalog keys passed to binderProgram.getMessage for the progress dialog and for the
	 * result dialogs below.
	 */
	protected static final String UPDATE_PROGRESS_TITLE_KEY 		= "Launch.Pad3UpdateProgressDialog.Title";
	protected static final String UPDATE_PROGRESS_CANCEL_KEY 		= "Launch.Pad3UpdateProgressDialog.Cancel";
	protected static final String UPDATE_PROGRESS_STEP1_KEY     	= "Launch.Pad3UpdateProgressDialog.Step1";
	protected static final String UPDATE_PROGRESS_STEP2_KEY     	= "Launch.Pad3UpdateProgressDialog.Step2";
	protected static final String UPDATE_PROGRESS_STEP3_KEY     	= "Launch.Pad3UpdateProgressDialog.Step3";
	protected static final String UPDATE_PROGRESS_STEP4_KEY     	= "Launch.Pad3UpdateProgressDialog.Step4";
	protected static final String UPDATE_PROGRESS_DOWNLOAD_KEY    = "Launch.Pad3UpdateProgressDialog.DownloadProgressString";
	protected static final String UPDATE_COMPLETE_TITLE_KEY 		= "Launch.PadUpdateCompleteDialog.Title";
	protected static final String UPDATE_COMPLETE_BODY_KEY 		= "Launch.PadUpdateCompleteDialog.Body";
	protected static final String REBOOT_REQUIRED_TITLE_KEY 		= "Launch.RebootRequiredDialog.Title";
	protected static final String REBOOT_REQUIRED_YES_KEY 		= "Launch.RebootRequiredDialog.Yes";
	protected static final String REBOOT_REQUIRED_CANCEL_KEY 		= "Launch.RebootRequiredDialog.Cancel";
	protected static final String REBOOT_REQUIRED_BODY_KEY 		= "Launch.RebootRequiredDialog.Body";
	protected static final String RESTART_REQUIRED_TITLE_KEY 		= "Launch.RestartRequiredDialog.Title";
	protected static final String RESTART_REQUIRED_YES_KEY 		= "Launch.RestartRequiredDialog.Yes";
	protected static final String RESTART_REQUIRED_CANCEL_KEY 	= "Launch.RestartRequiredDialog.Cancel";
	protected static final String RESTART_REQUIRED_BODY_KEY 		= "Launch.RestartRequiredDialog.Body";
	protected static final String COULD_NOT_REACH_SERVER_TITLE_KEY = "Launch.CouldNotReachServerDialog.Title";
	protected static final String COULD_NOT_REACH_SERVER_BODY_KEY  = "Launch.CouldNotReachServerDialog.Body";
	protected static final String NOT_PLUGGED_IN_TITLE_KEY 		= "Launch.NotPluggedInDialog.Title";
	protected static final String NOT_PLUGGED_IN_BODY_KEY 		= "Launch.NotPluggedInDialog.Body";
	protected static final String INSTALL_FAILED_TITLE_KEY 		= "Launch.UpdateInstallFailedDialog.Title";
	protected static final String INSTALL_FAILED_BODY_KEY 		= "Launch.UpdateInstallFailedDialog.Body";

	/**
	 * Commands are argument arrays; SecureUpdateExec passes element 0 through Env.padPath on a
	 * copy before running it, so these paths are resolved against the pad root.
	 */
	private static final String YUM 						= "/usr/bin/yum"; 
	private static final String[] YUM_DASH_Y_UPGRADE 		= {YUM, "-y", "upgrade"};
	private static final String[] YUM_UPGRADE 				= {YUM, "upgrade"};
	private static final String[] CANCEL_YUM 				= {"/usr/bin/killall", "-9", "yum"};
	private static final String[] SLEEP_OFF					= {"/etc/init.d/pad-sleep", "stop"};
	private static final String[] PAD_REBOOT				= {"/sbin/reboot"};
	private static final String[] KEEPER_RESTART			= {"/etc/init.d/pepper", "restart"};
	/**
	 * Exit codes compared against the yum runs. applyUpdates treats 0 as success, 3 and 200 as
	 * install failure, and any other code as unexpected, which shows the same failure dialog.
	 */
	public static final int YUM_RC_UPGRADE_NORMAL_EXIT          = 0;
	public static final int YUM_RC_UPGRADE_CANCELLED            = 1;
	public static final int YUM_RC_UPGRADE_CANCELLED2           = 137;
	public static final int YUM_RC_UPGRADE_UNKNOWN_ERROR        = 3;
	public static final int YUM_RC_UPGRADE_ERROR                = 200;
	public static final int YUM_RC_YUM_ALREADY_RUNNING			= -56;

	/**
	 * Prefixes matched against yum output by the monitors below. Matching uses startsWith, so any
	 * longer line that begins with the same text also matches.
	 */
	private static final String INSTALL_KEY							= "Install ";
	private static final String UPDATE_KEY							= "Update ";
	private static final String REMOVE_KEY							= "Remove ";
	private static final String TOTAL_DOWNLOAD_SIZE_KEY				= "Total download size:";
	private static final String NO_PACKAGES_TO_UPDATE_KEY			= "No Packages marked";
	private static final String DOWNLOADING_KEY						= "Setting up repositories";
	private static final String RUNNING_TRANSACTION_TEST_KEY		= "Running Transaction Test";
	private static final String RUNNING_TRANSACTION_KEY				= "Running Transaction";
	private static final String OPEN_PAREN							= "(";
	private static final String CLOSE_PAREN							= ")";
	private static final String SLASH								= "/";
	/**
	 * Fixed column where the three-character percent of a download line starts; the parsing
	 * depends on yum keeping this layout.
	 */
	private static final int DL_PERCENT_VAL_INDEX					= 26;
	private static final String OPEN_BRACKET						= "[";
	private static final String CLOSE_BRACKET						= "]";
	private static final String INSTALL_PROGRESS_CHAR				= "#";
	/**
	 * Column where the '#' bar of an install line is taken to begin.
	 */
	private static final int PROGRESS_BAR_FIRST_INDEX				= 43;
	private static final float FLOAT_1                              = Float.parseFloat("1.0");
	private static final float FLOAT_100                            = Float.parseFloat("100.0");	
	/**
	 * Multipliers for the k, M and G suffixes of yum's download size; GB is 1073741824, which
	 * still fits in an int.
	 */
	private static final int KB										= 1024;
	private static final int MB										= KB * 1024;
	private static final int GB										= MB * 1024; 

	/**
	 * Created lazily by getInstance and then reused, so the fields below are shared by the check,
	 * the apply run and every callback and monitor thread.
	 */
	protected static Pad3Updater pad3Updater;
	private boolean updateAvailable;
	/**
	 * Total bytes from the last "Total download size" line parsed; checkUpdates resets
	 * updateAvailable but not this field, and getDownloadPercentMessage turns percents into bytes
	 * with it.
	 */
	private int updateSize 									      	= 0;
	private List updateList;
	/**
	 * Written by worker threads and read inside invokeLater runnables, so each runnable tests it
	 * for null; code sets it to null as soon as the dialog has been scheduled to close.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Progress counters shared by the ApplyUpdateStreamMonitor threads: the current item's
	 * percent, the overall percent on the bar, and the item index and item count parsed from yum's
	 * "(i/n)" or "[i/n]" markers.
	 */
	private int downloadPercent 							      	= 0;
	private int overallDownloadPercent                            	= 0;
	private int downloadItemIndex 									= 0;
	private int numInstallItems 									= 0;
	private int currentUpdatePhase;
	private boolean updateCancelled;
	private CancelUpdateAction cancelUpdateAction;
	/**
	 * Phases are in increasing order; ApplyUpdateStreamMonitor relies on that order when it treats
	 * any phase below INSTALLING as the download part of the run.
	 */
	private static final int GETTING_INFO        					= 0;
	private static final int DOWNLOADING          					= 1;
	private static final int VERIFYING            					= 2;
	private static final int INSTALLING           					= 3;
	/**
	 * Latest yum process started by checkUpdates or applyUpdates; it is null when the launch
	 * failed.
	 */
	private Process yumProcess;
	/**
	 * Resolved once at class load from ClientManager's GUI provider; it supplies the main frame
	 * and the message lookups for every dialog.
	 */
	private static AbstractPepperProgram binderProgram 	  = (AbstractPepperProgram) ClientManager.getInstance().getGuiServicesProvider();
	/**
	 * Marker files whose presence after a successful upgrade selects the reboot prompt or, failing
	 * that, the restart prompt; checkCompletedStatus deletes them afterwards.
	 */
	private static final String REBOOT_FILE = Env.padPath("/var/run/pup/reboot");
	private static final String RESTART_FILE = Env.padPath("/var/run/pup/restart");
	protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");

	/**
	 * Retrieves our singleton instance
	 * @return our singleton instance
	 */
	public static Pad3Updater getInstance() {
		if (pad3Updater == null) {
			pad3Updater = new Pad3Updater();
		}
		return pad3Updater;
	}
	
		
	/**
	 * Checks for pad updates.  If the yum command returns without error and update packages are found,
	 * the isUpdateAvailable() method will return true and getUpdateSize() will return the total number of bytes
	 * to be downloaded to install all of the update packages marked for install.
	 * <p>
	 * The return code values are as follows:
	 * <ul>
	 *  <li>
	 * Normal exit: rc == YUM_RC_UPGRADE_NORMAL_EXIT
	 *  <li>
	 * Cancelled from the user interface: 
	 * rc == YUM_RC_UPGRADE_CANCELLED or 
	 * rc == YUM_RC_UPGRADE_CANCELLED2
	 * <li>
	 * Something else went wrong : rc == YUM_RC_UPGRADE_UNKNOWN_ERROR or rc == YUM_RC_UPGRADE_ERROR
	 * </ul>
	 */
	public int checkUpdates() {
		// Results are reset first, so a failed or cancelled run does not report availability left
		// over from an earlier check.
		updateAvailable = false;
		// Starts at 1, the same value as YUM_RC_UPGRADE_CANCELLED, and stays 1 when yum could not
		// be launched.
		int rc = 1;
		updateCancelled = false;
		updateList = new ArrayList();

		// When PadUpdater.REPOSITORY_LOCK_FILE is missing, PadUpdater.upgradeRepositoryIfNecessary
		// runs first, and its failure ends the check before yum is started.
		File repoUpgradeFile = new File(PadUpdater.REPOSITORY_LOCK_FILE);
		if (!repoUpgradeFile.exists()) {
			if (!PadUpdater.upgradeRepositoryIfNecessary()) {
				log.warn("Repository upgrade failed, cancelling the update check");

				// The failure dialog and the flag reset run on the event thread; the method itself
				// returns 1, the same value as YUM_RC_UPGRADE_CANCELLED.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							closeProgressDialog(progressDialog);
							progressDialog = null;
						}
						JOptionPane.showMessageDialog(binderProgram.getMainFrame(),
								binderProgram.getMessage(INSTALL_FAILED_BODY_KEY),
								binderProgram.getMessage(INSTALL_FAILED_TITLE_KEY),						
								JOptionPane.INFORMATION_MESSAGE);  
						
						CheckPackageUpdatesAction.setUpdateinProgress(false);
					}
				});
				return 1;
			}
		}
		// Both stdout and stderr are parsed by a CheckUpdateStreamMonitor, so a size or
		// no-packages line on either stream is recorded; SecureUpdateExec attaches and starts
		// them.
		CheckUpdateStreamMonitor outMon = new CheckUpdateStreamMonitor();
		CheckUpdateStreamMonitor errMon = new CheckUpdateStreamMonitor();
		yumProcess = (Process) AccessController.doPrivileged(
					new SecureUpdateExec(YUM_UPGRADE, outMon, errMon));
		// Immediately send the 'N' answer so that nothing gets installed
		if (yumProcess != null) {
			// If writing the answer fails, cancelUpdate kills yum and sets updateCancelled, so the
			// check reports YUM_RC_UPGRADE_CANCELLED below.
			try {
				Writer yumWriter = new BufferedWriter(new OutputStreamWriter(yumProcess.getOutputStream()));
				String justSayNo = "N\n"; 
				yumWriter.write(justSayNo);
				yumWriter.flush();
				yumWriter.close();
			} catch (IOException ioe) {
				log.info("Sending cancel string to yum input didn't succeed, so cancelling directly");
				cancelUpdate();
			}
		}
		if (yumProcess != null) {
			try {
				// The monitors are joined after the exit so every output line has been parsed,
				// which makes updateSize and updateAvailable final when the caller reads them.
				rc = yumProcess.waitFor();
 				log.debug("Yum update check has returned rc: " + rc);
				outMon.join();
				errMon.join();
			} catch (InterruptedException ie) {
				log.error("InterruptedException during check pad updates process");
			}
		} else {
			log.error("Null process returned from runtime exec while checking updates");
		}

		// A cancel during the check overrides whatever exit code yum gave.
		if (updateCancelled) {
			rc = YUM_RC_UPGRADE_CANCELLED;
		}
		
		return rc;	
	}
	

	/**
	 * Once checkUpdates has been called and it has returned normally without cancelling, and
	 * isUpdateAvailable() returns true, call applyUpdates to install all of the update packages.
	 */
	public void applyUpdates() {
		// Installing is refused unless UpdateChecker reports the pad plugged in; no command is
		// launched, and the message and flag reset run on the event thread.
		if (!UpdateChecker.isPluggedIn()) {
			log.info("Pad update aborted, pad not plugged in");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {	
					JOptionPane.showMessageDialog(binderProgram.getMainFrame(),  
							binderProgram.getMessage(NOT_PLUGGED_IN_BODY_KEY),
							binderProgram.getMessage(NOT_PLUGGED_IN_TITLE_KEY),						
							JOptionPane.INFORMATION_MESSAGE);

					CheckPackageUpdatesAction.setUpdateinProgress(false);
				}
			});
			return;	
		}
		// The phase and the cancel flag are reset before anything starts, so a cancel left from an
		// earlier run does not stop this run's monitors.
		setCurrentUpdatePhase(GETTING_INFO);
		updateCancelled = false;
		// createProgressDialog also stores the dialog in the field and builds a new
		// CancelUpdateAction; the runnable below dereferences that action, so this call has to
		// come first.
		progressDialog = createProgressDialog(binderProgram.getMessage(UPDATE_PROGRESS_TITLE_KEY));

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Clear out messages in dialog 
				if (progressDialog != null) {
					progressDialog.setInfoMessage(binderProgram.getMessage(UPDATE_PROGRESS_STEP1_KEY));
					progressDialog.setStatusMessage("");
					progressDialog.getProgressBar().setIndeterminate(true);
					progressDialog.getProgressBar().setStringPainted(false);
				}
				cancelUpdateAction.setEnabled(false);
			}
		});
		int rc = 1;		
		// Both streams go to ApplyUpdateStreamMonitor instances that share the progress fields and
		// drive the dialog; with -y yum installs without asking.
		yumProcess = (Process) AccessController.doPrivileged(
				new SecureUpdateExec(YUM_DASH_Y_UPGRADE, new ApplyUpdateStreamMonitor(), new ApplyUpdateStreamMonitor()));

			if (yumProcess != null) {
				OutputStream dummyOut = null;
				try {
					// "yum -y upgrade" does not prompt, so this waits until the
					// yum session has finished
					dummyOut = yumProcess.getOutputStream();
					// Only the process is waited for; the monitor threads are not joined here.
					rc = yumProcess.waitFor();
				} catch (InterruptedException ie) {
					log.info("InterruptedException during yum upgrade process");
				} finally {
					if (dummyOut != null) {
						try {
							dummyOut.close();
						} catch (IOException ioe) {}
					}
				}					
			} else {
				log.error("Null process returned from runtime exec while issuing yum upgrade command");
			}
			// After a cancel the exit code is not examined; cancelUpdate has already cleared the
			// in-progress flag, and the else branch clears it again.
			if (!updateCancelled) {
				switch (rc) {
				// Exit 0 leads to the marker-file check, which chooses the reboot, restart or
				// completion dialog.
				case YUM_RC_UPGRADE_NORMAL_EXIT :
					checkCompletedStatus();
					break;
				// Error exits close the dialog at once and show the failure message through
				// handleInstallFailed.
				case YUM_RC_UPGRADE_UNKNOWN_ERROR :
				case YUM_RC_UPGRADE_ERROR :
					if (progressDialog != null) {
						closeProgressDialog(progressDialog);
						progressDialog = null;
					}
					handleInstallFailed();
					break;
				// Any other code, including the initial 1 left when yum could not be launched,
				// gets the failure dialog plus a log entry of the code.
				default :
					log.error("Unexpected return code from YUM upgrade: " + rc);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (progressDialog != null) {
								closeProgressDialog(progressDialog);
								progressDialog = null;
							}
							JOptionPane.showMessageDialog(binderProgram.getMainFrame(),  
									binderProgram.getMessage(INSTALL_FAILED_BODY_KEY),
									binderProgram.getMessage(INSTALL_FAILED_TITLE_KEY),						
									JOptionPane.INFORMATION_MESSAGE);
							CheckPackageUpdatesAction.setUpdateinProgress(false);
						}
					});
					break;
				}
			} else {
				CheckPackageUpdatesAction.setUpdateinProgress(false);
			}	

		// Closes the dialog if no branch above has done so yet. Every close sets the field to
		// null, so a deferred close in the default branch finds null and does not close it twice.
		if (progressDialog != null) {
			closeProgressDialog(progressDialog);
			progressDialog = null;
		}
	}
		
	/**
	 * Starts "killall -9 yum" on its own thread so callers such as CancelUpdateAction on the event
	 * thread do not block; the flag is raised at once, before the kill has run.
	 */
	public void cancelUpdate() {
		log.info("Cancelling yum");
		Thread t = new Thread(new Runnable() {
			public void run() {
				OutputStream dummyOut = null;
				try { 
					Process process = (Process) AccessController.doPrivileged(
							new SecureUpdateExec(CANCEL_YUM, new UpdateStreamMonitor(), new UpdateStreamMonitor()));			
					// A null process from a failed launch throws here, and the catch below only
					// logs it.
					dummyOut = process.getOutputStream();
					process.waitFor();
				} catch (Exception e) {
					log.info("Tried but could not cancel yum");
				} finally {
					if (dummyOut != null) {
						try {
							dummyOut.close();
						} catch (IOException ioe) {}
					}
				}										
			}
		}, "Cancel yum"
		);
		t.start();
		// Once set, checkUpdates reports a cancel, applyUpdates skips its exit-code handling, and
		// ApplyUpdateStreamMonitor stops reading.
		updateCancelled = true;
		CheckPackageUpdatesAction.setUpdateinProgress(false);
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}
	
	public int getUpdateSize() {
		return updateSize;
	}

	public List getUpdateList() {
		return updateList;
	}

	/**
	 * Runs on the thread that called applyUpdates after yum exits with 0. The dialog is closed
	 * before the choice of prompt, and that prompt is shown later on the event thread.
	 */
	private void checkCompletedStatus() {
		//Check here if we need to do keeper restart or pad reboot
		if (progressDialog != null) {
			closeProgressDialog(progressDialog);
			progressDialog = null;
		}
		File rebootIndicator = new File(REBOOT_FILE);
		File restartIndicator = new File(RESTART_FILE);
		// Reboot is checked first, so when both markers exist only the reboot prompt appears; the
		// restart marker is still deleted below.
		if (rebootIndicator.exists()) {
			handleRebootRequired();
		} else if (restartIndicator.exists()) {
			handleRestartRequired();
		} else {
			handleInstallComplete();
		}

		// Each marker is removed so the next update does not prompt again; if delete fails,
		// deleteOnExit removes the file when the JVM exits.
		if (rebootIndicator.exists()) {
			if (!rebootIndicator.delete()) {
				rebootIndicator.deleteOnExit();
			}
		}
		if (restartIndicator.exists()) {
			if (!restartIndicator.delete()) {
				restartIndicator.deleteOnExit();
			}
		}

		// The flag is cleared here before the scheduled prompt has been answered; the prompt's
		// runnable clears it again when it finishes.
		CheckPackageUpdatesAction.setUpdateinProgress(false);
		PadUpdater.deleteRepoLockFile();
		ServerProperties.loadProperties(true);
	}

	/**
	 * Shows the failure message on the event thread and clears the flag once the modal dialog is
	 * dismissed.
	 */
	private void handleInstallFailed() {
		log.info("Pad update could not complete, Yum returned error code");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {		
				JOptionPane.showMessageDialog(binderProgram.getMainFrame(),  
						binderProgram.getMessage(INSTALL_FAILED_BODY_KEY),
						binderProgram.getMessage(INSTALL_FAILED_TITLE_KEY),						
						JOptionPane.INFORMATION_MESSAGE);
				CheckPackageUpdatesAction.setUpdateinProgress(false);
			}
		});
	}

	/**
	 * Same pattern as handleInstallFailed, but with the completion message.
	 */
	private void handleInstallComplete() {
		log.info("Pad update complete");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {			
				JOptionPane.showMessageDialog(binderProgram.getMainFrame(),
						binderProgram.getMessage(UPDATE_COMPLETE_BODY_KEY),
						binderProgram.getMessage(UPDATE_COMPLETE_TITLE_KEY),
						JOptionPane.INFORMATION_MESSAGE);
				CheckPackageUpdatesAction.setUpdateinProgress(false);
			}
		});
	}

	/**
	 * Asks whether to reboot now; on yes a separate thread starts the busy animation and runs the
	 * commands, so they stay off the event thread, and on no only the flag is cleared.
	 */
	private void handleRebootRequired() {
		log.info("Pad update complete, pad restart required");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {			
				String[] optionsText = {binderProgram.getMessage(REBOOT_REQUIRED_YES_KEY), binderProgram.getMessage(REBOOT_REQUIRED_CANCEL_KEY)};
				int dialogReturn = JOptionPane.showOptionDialog(binderProgram.getMainFrame(),
						binderProgram.getMessage(REBOOT_REQUIRED_BODY_KEY),
						binderProgram.getMessage(REBOOT_REQUIRED_TITLE_KEY),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, optionsText, optionsText[0]);
				if (dialogReturn == JOptionPane.YES_OPTION) {
					// Do actual pad reboot here
					Thread t = new Thread(new Runnable() {
						public void run() {
							// Start animation
							ClientManager.getInstance().getGuiServicesProvider().animate(true, true);
							try {
								// The sleep service is stopped before the reboot is launched;
								// SecureUpdateExec only starts each command, and neither process
								// is waited for here.
								AccessController.doPrivileged(
										new SecureUpdateExec(SLEEP_OFF, new UpdateStreamMonitor(), new UpdateStreamMonitor()));
								AccessController.doPrivileged(
										new SecureUpdateExec(PAD_REBOOT, new UpdateStreamMonitor(), new UpdateStreamMonitor()));
							} catch (Exception e) {
								log.error("Exception during restart after update: ", e);
							}
							CheckPackageUpdatesAction.setUpdateinProgress(false);
						}
					});
					t.start();
				} else {
					CheckPackageUpdatesAction.setUpdateinProgress(false);
				}
			}
		});
	}

	/**
	 * Same flow as handleRebootRequired, but yes restarts the pepper init service instead of
	 * rebooting and starts no animation.
	 */
	private void handleRestartRequired() {
		log.info("Pad update complete, Keeper restart required");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {			
				String[] optionsText = {binderProgram.getMessage(RESTART_REQUIRED_YES_KEY), binderProgram.getMessage(RESTART_REQUIRED_CANCEL_KEY)};
				int dialogReturn = JOptionPane.showOptionDialog(binderProgram.getMainFrame(),
						binderProgram.getMessage(RESTART_REQUIRED_BODY_KEY),
						binderProgram.getMessage(RESTART_REQUIRED_TITLE_KEY),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, optionsText, optionsText[0]);
				if (dialogReturn == JOptionPane.YES_OPTION) {
					// Restart Keeper here
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								AccessController.doPrivileged(
										new SecureUpdateExec(KEEPER_RESTART, new UpdateStreamMonitor(), new UpdateStreamMonitor()));
							} catch (Exception e) {
								log.error("Exception during restart after update: ", e);
							}
							CheckPackageUpdatesAction.setUpdateinProgress(false);
						}
					});
					t.start();
				} else {
					CheckPackageUpdatesAction.setUpdateinProgress(false);
				}
			}
		});
	}

    /**
     * The cancel action is built first because the dialog takes it as a constructor argument. The
     * dialog is stored in the field as well as returned, then packed, centred on the main frame
     * and shown later on the event thread.
     */
    private ProgressDialog createProgressDialog(final String title) {
    	cancelUpdateAction = new CancelUpdateAction(binderProgram.getMessage(UPDATE_PROGRESS_CANCEL_KEY));
		
    	progressDialog = new ProgressDialog(binderProgram.getGSP().getMainFrame(), title, true,
    			binderProgram.getMessageCatalog(), cancelUpdateAction, null, true);
				
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {					
				progressDialog.pack();
				progressDialog.setLocationRelativeTo(binderProgram.getGSP().getMainFrame());
				progressDialog.show();							
			}
		});
		return progressDialog;
    }
    
    /**
     * Takes the dialog as a parameter rather than reading the field, so callers can null the field
     * right after the call and the deferred runnable still closes the right instance.
     */
    private void closeProgressDialog(final ProgressDialog progressDialog) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressDialog.getProgressBar().setIndeterminate(false);
				progressDialog.setVisible(false);
				progressDialog.dispose();				
			}
		});
    }
	
    /**
     * Written by the apply thread and the monitor threads; ApplyUpdateStreamMonitor reads it
     * through getCurrentUpdatePhase to decide how to parse each line.
     */
    private synchronized void setCurrentUpdatePhase(int currentUpdatePhase) {
    	this.currentUpdatePhase = currentUpdatePhase;
    }
    
    private int getCurrentUpdatePhase() {
    	return currentUpdatePhase;
    }
           
	
	/**
	 * PrivilegedAction that launches cmd and wires the two monitors to the new process's streams.
	 * It returns the Process, or null when exec throws IOException, and callers cast and
	 * null-check the result.
	 */
	private class SecureUpdateExec implements PrivilegedAction {
		String[] cmd;
		UpdateStreamMonitor outMon;
		UpdateStreamMonitor errMon;
		boolean wait;

		SecureUpdateExec(String[] cmd, UpdateStreamMonitor outMon, UpdateStreamMonitor errMon) {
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
				// Env.getEnv() supplies the child environment; the monitors are started only after
				// exec succeeds, so after a failure they never run.
				process = Runtime.getRuntime().exec(padCmd, Env.getEnv());
				outMon.setInputStream(process.getInputStream());
				errMon.setInputStream(process.getErrorStream());
				errMon.start();
				outMon.start();
			} catch (IOException ioe) {
				// Arrays compare by identity, so this matches only when the CANCEL_YUM constant
				// itself was passed, as cancelUpdate does; for that command the failure shows up
				// in cancelUpdate's own log line.
				if (!cmd.equals(CANCEL_YUM)) {
					log.warn("IOException encountered when executing: " + cmd, ioe);
				}
			}
			return process;
		}
	}
	
	/**
	 * Base monitor thread: it reads the attached stream line by line until end of stream, hands
	 * each line to processLine, then closes the stream. Draining both outputs keeps the child from
	 * blocking on a full pipe. setInputStream must be called before start.
	 */
	private class UpdateStreamMonitor extends Thread {
		InputStream is;
		
		public void setInputStream(InputStream is) {
			this.is = is;
		}
		
		public void processLine(String line) {
			log.debug("YUM: " + line);
		}
		
		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				
				while ((line = br.readLine()) != null) {
					processLine(line);
				}
			} catch (Exception e) {
				log.error("Error reading from process stream", e);
			}
			
			try {
				is.close();	
			} catch (IOException ioe) {
				log.error("Error closing stream", ioe);
			}
		}
	}

	/**
	 * Monitor for the check run: it logs every line and records updateAvailable and updateSize
	 * from the summary lines; Install, Update and Remove matches are only logged.
	 */
	private class CheckUpdateStreamMonitor extends UpdateStreamMonitor {
		public CheckUpdateStreamMonitor() {
		}
        
		public void processLine(String line) {
			log.debug("Yum (check): " + line);
			if (line.startsWith(INSTALL_KEY)) {
				log.debug(">> Install key detected");
			} else if (line.startsWith(UPDATE_KEY)) {
				log.debug(">> Update key detected");
			} else if (line.startsWith(REMOVE_KEY)) {
				log.debug(">> Remove key detected");
			} else if (line.startsWith(TOTAL_DOWNLOAD_SIZE_KEY)) {
				log.debug("Yum output indicates updates have been found with download size: ");
				String sizeStr = line.substring(TOTAL_DOWNLOAD_SIZE_KEY.length());
				sizeStr = sizeStr.trim();
				// Only this size line sets updateAvailable to true, and a later "No Packages
				// marked" line sets it back to false.
				updateSize = convertYumDownloadSizeStringToBytes(sizeStr);
				updateAvailable = true;						
			} else if (line.startsWith(NO_PACKAGES_TO_UPDATE_KEY)) {
				log.debug("Yum output indicates no updates found");
				updateAvailable = false;						
			}					
		}	
		
		/**
		 * Splits off the last character as the unit: "12 M" gives "12" and "M", so 12 × 1048576 =
		 * 12582912 bytes, and "850 k" gives 870400. Units are case-sensitive; a string with no
		 * known unit is parsed whole, so "512" gives 512. A parse failure returns 0.
		 */
		private int convertYumDownloadSizeStringToBytes(String sizeStr) {
			String num = sizeStr.substring(0, sizeStr.length() - 1).trim();
			String type = sizeStr.substring(sizeStr.length() - 1);
			float sizeInBytes;
			try {
				if (type.equals("k")) {
					sizeInBytes = Float.parseFloat(num) * KB;
				} else if (type.equals("M")) {
					sizeInBytes = Float.parseFloat(num) * MB;
				} else if (type.equals("G")) {
					sizeInBytes = Float.parseFloat(num) * GB;
				} else {
					sizeInBytes = Float.parseFloat(sizeStr);
				}
			} catch (NumberFormatException nfe) {
				log.warn("Could not parse download size return by Yum: " + sizeStr);
				return 0;
			}
			// Float-to-int conversion saturates, so a size above Integer.MAX_VALUE, such as "2.5
			// G", comes back as 2147483647.
			return new Float(sizeInBytes).intValue();
		}
	}

	/**
	 * Monitor for the install run. While the phase is below INSTALLING it reads download lines,
	 * and after that it reads the '#' bars of install lines, moving the phase and the dialog along
	 * as yum's output passes each marker.
	 */
	private class ApplyUpdateStreamMonitor extends UpdateStreamMonitor {
		
		public ApplyUpdateStreamMonitor() {

		}	        
		
		public void processLine(String line) {
			log.debug("YUM: " + line);

			String downloadPercentStr = "";

			if (getCurrentUpdatePhase() < INSTALLING) {
				// A download line starts with "(i/n)": for example, "(3/5): ..." sets
				// downloadItemIndex to 3 and numInstallItems to 5, and the item's percent is read
				// from columns 26 to 28.
				if (line.startsWith(OPEN_PAREN)) {
					String itemOfTotal = line.substring(1, line.indexOf(CLOSE_PAREN));
					String[] s = itemOfTotal.split(SLASH);
					try {
						downloadItemIndex = Integer.parseInt(s[0]); 
						numInstallItems = Integer.parseInt(s[1]);
					} catch (NumberFormatException nfe) {
						log.warn("Could not parse download progress itemOfTotal value for Yum line: " + line);
					}

					try {
						downloadPercentStr = line.substring(DL_PERCENT_VAL_INDEX, DL_PERCENT_VAL_INDEX + 3).trim();
						downloadPercent = Integer.parseInt(downloadPercentStr);
					} catch (NumberFormatException nfe) {
						log.error("Could not parse download percent as integer: " + downloadPercentStr
								+ ", for Yum line: " + line);
					}
					// With item 3 of 5 at 40%, this gives 40/5 + 3×100/5 = 8 + 60 = 68.
					overallDownloadPercent = getOverallDownloadPercent(downloadPercent);

					// The runnable reads overallDownloadPercent when it runs, so it may show a
					// newer value than the one computed for this line.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (progressDialog != null) {
								progressDialog.getProgressBar().setValue(overallDownloadPercent);
								progressDialog.setStatusMessage(
										getDownloadPercentMessage(overallDownloadPercent));
							}
						}
					});

					// The last item reaching 100% ends the download: the phase becomes VERIFYING
					// and the cancel action is disabled.
					if (downloadItemIndex == numInstallItems && downloadPercent == 100) {
						setCurrentUpdatePhase(VERIFYING);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (progressDialog != null) {
									progressDialog.setInfoMessage(
											binderProgram.getMessage(UPDATE_PROGRESS_STEP3_KEY));
									progressDialog.getProgressBar().setIndeterminate(true);
									progressDialog.setStatusMessage("");
									progressDialog.getProgressBar().setStringPainted(false);
								}
								cancelUpdateAction.setEnabled(false);
							}
						});
					}
				} else if (line.startsWith(DOWNLOADING_KEY)) {
					// "Setting up repositories" switches the bar from indeterminate to a byte
					// counter starting at 0 and enables cancelling; in this class, this is the
					// only place the action is enabled.
					setCurrentUpdatePhase(DOWNLOADING);

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (progressDialog != null) {
								progressDialog.setInfoMessage(
										binderProgram.getMessage(UPDATE_PROGRESS_STEP2_KEY));
								progressDialog.getProgressBar().setIndeterminate(false);
								progressDialog.getProgressBar().setValue(0);
								progressDialog.getProgressBar().setStringPainted(true);
								progressDialog.setStatusMessage(
										getDownloadPercentMessage(0));
							}
							cancelUpdateAction.setEnabled(true);
						}
					});
				} else if (line.startsWith(RUNNING_TRANSACTION_KEY)) {
					// Matched by prefix, so a "Running Transaction Test" line also switches to
					// INSTALLING. The counters are reset after the UI change is scheduled, and
					// that change uses 0 directly.
					setCurrentUpdatePhase(INSTALLING);

					SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							if (progressDialog != null) {
								progressDialog.setInfoMessage(
										binderProgram.getMessage(UPDATE_PROGRESS_STEP4_KEY));
								progressDialog.getProgressBar().setIndeterminate(false);
								progressDialog.getProgressBar().setValue(0);
								progressDialog.getProgressBar().setStringPainted(true);
								progressDialog.setStatusMessage(
										getDownloadPercentMessage(0));
							}
						}
					}
					);
					overallDownloadPercent = 0;
					downloadItemIndex = 0;
					downloadPercent = 0;
				}
			} else {
				// In the install phase, each line containing '[' is read as an item marker
				// followed by a '#' bar.
				int installOpenBracketIndex = line.indexOf(OPEN_BRACKET);
				if (installOpenBracketIndex != -1) {
					String itemOfTotal = line.substring(installOpenBracketIndex + 1, line.indexOf(CLOSE_BRACKET));
					String[] s = itemOfTotal.trim().split(SLASH);
					try {
						downloadItemIndex = Integer.parseInt(s[0]);
						numInstallItems = Integer.parseInt(s[1]);
					} catch (NumberFormatException nfe) {
						log.warn("Could not parse install progress itemOfTotal value for Yum line: "
								+ line);
					}
					// The untrimmed bracket text sets the bar width: " 2/4" is 4 characters, so
					// 100% is 24 characters. A bar of 12 characters from column 43 to the last '#'
					// gives 50%, and the overall value is 50/4 + 2×100/4 = 62.5, truncated to 62.
					int totalCharsFor100Percent = 28 - itemOfTotal.length();
					String installProgressStr = "";
					if (line.indexOf(INSTALL_PROGRESS_CHAR) != -1) {
						installProgressStr = line.substring(PROGRESS_BAR_FIRST_INDEX,
								line.lastIndexOf(INSTALL_PROGRESS_CHAR) + 1);
						downloadPercent = convertProgressStringToPercent(installProgressStr,
								totalCharsFor100Percent);
						overallDownloadPercent = getOverallDownloadPercent(downloadPercent);						

						SwingUtilities.invokeLater(
								new Runnable() {
									public void run() {
										if (progressDialog != null) {
											progressDialog.getProgressBar().setValue(
													overallDownloadPercent);
											progressDialog.setStatusMessage("");
										}
									}
								}
						);
						if (downloadPercent == 100) {
							downloadPercent = 0;
						}
					}
				}
			}
		}		
		
        /**
         * Treats each item as an equal share: overall = itemPercent/n + index×100/n, clamped to
         * 100. Item i of n at 100% gives (i+1)×100/n, so item 5 of 5 gives 120, shown as 100. With
         * numInstallItems 0 the ratio is float infinity; a NaN result converts to 0 and an
         * infinite one is clamped to 100.
         */
        private int getOverallDownloadPercent(int downloadPercent) {
            final int totalNumItems = numInstallItems;  

            float ratio = FLOAT_1 / new Integer(totalNumItems).floatValue();
            float odpF = (new Integer(downloadPercent).floatValue() * ratio) +
                         ((new Integer(downloadItemIndex).floatValue() * ratio) * FLOAT_100);
            int odp = new Float(odpF).intValue();  
            odp = (odp > 100) ? 100 : odp;
            log.debug("Download progress: " + odp + "%");
            return odp;
        }

        /**
         * Scales updateSize by the percent: 12582912 bytes at 50% gives a current value of
         * 6291456, and both numbers are formatted by NumberFormatter.formatBytes into the catalog
         * message.
         */
        private String getDownloadPercentMessage(int overallDownloadPercent) {
            float odpF = new Integer(overallDownloadPercent).floatValue();
            float totalF = new Integer(getUpdateSize()).floatValue();
            float currentF = (totalF * odpF) / FLOAT_100;
            long current = new Float(currentF).longValue();
            long total = new Integer(getUpdateSize()).longValue();

            return binderProgram.getMessageCatalog().getMessage(UPDATE_PROGRESS_DOWNLOAD_KEY,
                    NumberFormatter.formatBytes(current), 
                    NumberFormatter.formatBytes(total));
        }

		/**
		 * Bar length divided by the characters for a full bar, times 100 and truncated, so 12 of
		 * 24 gives 50; this method does not cap the result at 100.
		 */
		private int convertProgressStringToPercent(String installProgressStr, int totalCharsFor100Percent) {
			int installProgress = installProgressStr.length();
			float ratioF = new Integer(installProgress).floatValue() / 
					new Integer(totalCharsFor100Percent).floatValue();
			float percentF = ratioF * FLOAT_100;
			int percent = new Float(percentF).intValue();
			log.debug("Install progress: " + percent + "%");
			return percent;
		}


		/**
		 * Overrides the base loop to reset the shared counters and phase before reading and to
		 * stop reading once updateCancelled is set; both monitors of a run perform this reset.
		 */
		public void run() {
			 
			try {
				downloadPercent = 0;
				overallDownloadPercent = 0;
				downloadItemIndex = 0;
				setCurrentUpdatePhase(GETTING_INFO);
				
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;

				while (!updateCancelled && (line = br.readLine()) != null) {
					processLine(line);
				}
			} catch (Exception e) {
				log.error("Error reading from process stream", e);
			}
			
			try {
				is.close();	
			} catch (IOException ioe) {
				log.error("Error closing stream", ioe);
			}
		}
	}	
    
	/**
	 * Cancel button of the progress dialog: it schedules the dialog to close, nulls the field so
	 * other code skips it, then starts the kill through cancelUpdate.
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
