/*
 * A modal progress dialog that stands for a background update check and turns the checker's single
 * result event into the matching follow-up: a package, pad or keeper update dialog, a tray object,
 * or an error message. The constructor marks an update as in progress, registers itself as
 * listener, builds the UI and only then starts the checker thread. updatesFound later hides the
 * dialog and dispatches on the event type. The static in-progress flag on
 * CheckPackageUpdatesAction is shared state: cancel, errors and several result paths clear it, and
 * updatesFound drops events once it is cleared. Timers built with DIALOG_TIMEOUT cancel the check
 * through cancelCheckUpdatesDialog if no result arrives first.
 */
package com.pelnono.platform.launch;

import com.pelnono.guiutils.Cancelable;
import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.SystemTray;
import com.pelnono.guiutils.SystemTrayAction;
import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.PepperTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;
import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The dialog to pop up when the user selects Check for updates.
 */
public class CheckUpdatesDialog extends JDialog implements UpdatesFoundListener {

    /**
     * Parent frame for this dialog and the owner of the update dialogs it creates; error messages
     * use the program's main frame instead.
     */
    private JFrame owner;	// program main frame
    /**
     * When set, a package result with an empty list closes silently instead of showing an update
     * dialog.
     */
    private boolean quietMode = false;
    /**
     * When set, found updates are announced through a tray object, and server or check errors
     * produce no message box.
     */
    private boolean systemTrayMode = false;
    /**
     * Pad3UpdateChecker on Pad3, plain UpdateChecker otherwise; it runs on checkerThread and
     * reports back through updatesFound.
     */
    private UpdateChecker updateChecker;
    
    private final static String DIALOG_TITLE_KEY = "Launch.CheckUpdatesDialog.Title";
    private final static String DIALOG_CANCEL_KEY = "Launch.CheckUpdatesDialog.Cancel";
    private final static String DIALOG_BODY_KEY = "Launch.CheckUpdatesDialog.Body";
    private final static String CHECKING_KEY = "Launch.Status.Checking";
    private final static String COULD_NOT_REACH_SERVER_TITLE_KEY = "Launch.CouldNotReachServerDialog.Title";
    private final static String COULD_NOT_REACH_SERVER_BODY_KEY = "Launch.CouldNotReachServerDialog.Body";
    private final static String DIALOG_TIMEOUT_TITLE_KEY = "Launch.TimeoutDialog.Title";
    private final static String DIALOG_TIMEOUT_BODY_KEY = "Launch.TimeoutDialog.Body";
    
    private static final String UPDATES_FOUND_TRAY_NAME = "Launch.UpdatesFoundTrayName";
    private static final String UPDATES_FOUND_TRAY_TOOLTIP = "Launch.UpdatesFoundTrayTooltip";
    private static final String UPDATE_CHECK_FAILED_TITLE_KEY = "Launch.UpdateCheckFailedDialog.Title";
    private static final String UPDATE_CHECK_FAILED_BODY_KEY = "Launch.UpdateCheckFailedDialog.Body";
    
    /**
     * Resolved once at class load. The GUI services provider must be an AbstractPepperProgram or
     * this cast fails. It supplies messages, the main frame and the system tray.
     */
    private static AbstractPepperProgram binderProgram =
			(AbstractPepperProgram)ClientManager.getInstance().getGuiServicesProvider();

    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JPanel buttonWrapper;
    private JProgressBar progressBar;
    private JButton cancelButton;
    /**
     * When set and not in debug mode, found packages are installed at once through an Updater
     * instead of showing UpdateDialog.
     */
    private boolean autoApplicationUpdate = false;
    private ActionListener cancelActionListener;
    /**
     * A CancellableThread when only applications are checked, otherwise a plain Thread;
     * AppUpdateCheckTimeoutHandler depends on the former.
     */
    private Thread checkerThread;

	/**
	 * Null means no timeout is armed: setVisible(true) starts one only when this is null, and
	 * stopTimeoutTimer resets it to null.
	 */
	private transient PepperTimer timeoutTimer = null;
	
	/**
	 * Timeout in milliseconds for both handlers: 90000 ms is 90 s.
	 */
	private long DIALOG_TIMEOUT = 90000;
	
	/**
	 * Set true in the constructor; while it holds, padUpdate in tray mode both adds the tray
	 * object and shows the pad dialog right away.
	 */
	private boolean alwaysShowUpdateDialog;

	protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
	
    /**
     * Create the check updates dialog for the specified owner.
     */
    public CheckUpdatesDialog(JFrame owner) {
    	// Defaults to a full check with dialogs, no tray and no automatic update.
    	this(owner, false, false, false, false);
    }

    public CheckUpdatesDialog(JFrame owner, boolean quietMode,
    				boolean systemTrayMode, boolean applicationsOnly) {
    	this(owner, quietMode, systemTrayMode, applicationsOnly, false);
	}
    
    public CheckUpdatesDialog(JFrame owner, boolean quietMode,
    		boolean systemTrayMode, boolean applicationsOnly, 
    		boolean autoApplicationUpdate) {
		// The third argument true makes the dialog modal.
		super(owner, binderProgram.getMessage(DIALOG_TITLE_KEY), true);

		// Closing through the window frame does nothing, so the only ways out are cancel, the
		// cancel keys, a timeout or a result.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); 

		this.autoApplicationUpdate = autoApplicationUpdate;
		
		// Set before the checker starts so that updatesFound does not discard its result as stray.
		CheckPackageUpdatesAction.setUpdateinProgress(true);
		
		this.owner = owner;
		this.quietMode = quietMode;
		this.systemTrayMode = systemTrayMode;
		
		this.alwaysShowUpdateDialog = true;
		
		if (Env.isPad3()) {
			updateChecker = new Pad3UpdateChecker(applicationsOnly);
		}
		else {
	  		updateChecker = new UpdateChecker(applicationsOnly);
		}
		
		// Registered before the thread starts, so an early result cannot be missed.
		updateChecker.addUpdatesFoundListener(this);
		// Builds the UI, including progressBar, before any result can call setVisible or stop the
		// bar.
		initUI();
		
		// Example: with applicationsOnly true the app timer is armed here, so a later
		// setVisible(true) finds timeoutTimer non-null and starts no TimeoutHandler. After 90 s
		// without a result, AppUpdateCheckTimeoutHandler cancels both the dialog and the thread.
		if (applicationsOnly) {
			// timeout the update check process if we're just checking for applications
			timeoutTimer = new PepperTimer(DIALOG_TIMEOUT, new AppUpdateCheckTimeoutHandler(), false);
			timeoutTimer.start();
			
			checkerThread = new CancellableThread(updateChecker, "Update Checker");
	  		checkerThread.start();
		} else {
			checkerThread = new Thread(updateChecker, "Update Checker");
	  		checkerThread.start();
		}
    }


    /**
     * Initialize the user interface.
     */
	private void initUI() {
		// Shared by the Cancel button, Escape and, on Mac OS, Cmd+period. It closes this dialog
		// first and then cancels any running pad update.
		cancelActionListener = 
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					cancelCheckUpdatesDialog();
					if (Env.isPad3())
						Pad3Updater.getInstance().cancelUpdate();
					else if (Env.isPadOS())
						PadUpdater.getInstance().cancelUpdate();
				}
			};
			
		getRootPane().registerKeyboardAction(cancelActionListener,
							KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
							JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		getContentPane().setLayout(new PartitionLayout(true, "p,p", 10));
	
		mainPanel = getMainPanel();
		buttonPanel = getButtonPanel();

		buttonWrapper = new JPanel();
		buttonWrapper.setLayout(new BorderLayout());
		buttonWrapper.add(buttonPanel, BorderLayout.EAST);

		getContentPane().add(mainPanel);
		getContentPane().add(buttonWrapper);
		// The bar is visible only during pack so the dialog is sized with room for it. It is then
		// hidden, and startProgressBar queues showing it again on the EDT with the checking text.
		progressBar.setVisible(true);
		pack();
		setLocationRelativeTo(owner);
		progressBar.setVisible(false);
		startProgressBar(binderProgram.getMessage(CHECKING_KEY));
	}

	/**
	 * May be called off the EDT; follow-up dialogs are therefore shown via invokeLater, and
	 * setVisible moves the hide onto the EDT.
	 */
	public void updatesFound(UpdatesFoundEvent ufe) {
		// if the dialog has been cancelled, don't
		// do anything since this is just a stray thread
		if(! CheckPackageUpdatesAction.isUpdateinProgress())
			return;

		// A result has arrived, so the pending timeout, whichever handler it carries, must not
		// fire and cancel the follow-up.
		stopTimeoutTimer();
		
		// retrieve parameters from event
		int updateType = ufe.getUpdateType();
		List updatesList = ufe.getPackageUpdatesList();
		switch (updateType) {
			case UpdatesFoundEvent.KEEPER_UPDATE: // keeper update
				keeperUpdate();
				break;
			case UpdatesFoundEvent.PAD_UPDATE: // pad update
				padUpdate();
				break;
			case UpdatesFoundEvent.PACKAGE_UPDATE: // package update
				packageUpdate(updatesList);
				break;
			case UpdatesFoundEvent.COULD_NOT_REACH_SERVER: // could not reach server
				couldNotReachServer();
				break;
			case UpdatesFoundEvent.UPDATE_CHECK_ERROR: // update check error
				updateCheckError();
				break;
			// Unknown types close the dialog and clear the flag, so no follow-up dialog appears.
			default:
				log.error("Unrecognized updateType value in UpdatesFoundEvent: " + updateType);
				setVisible(false);
				CheckPackageUpdatesAction.setUpdateinProgress(false);
				return; 
		}
	}

	private void packageUpdate(List updatesList) {
		// Example: quietMode true with an empty list only hides the dialog and clears the flag.
		// quietMode false with the same empty list still goes on to show UpdateDialog.
		if (quietMode && updatesList.isEmpty()) {
			setVisible(false);
			
			CheckPackageUpdatesAction.setUpdateinProgress(false);
		}
		else {
			setVisible(false);		

			// Debug mode always falls through to the interactive UpdateDialog, even with
			// autoApplicationUpdate set.
			if (autoApplicationUpdate && !AbstractPepperProgram.isDebugMode()) {
	    		Updater updater = new Updater(updatesList);
	    		
	    	            ClientManager.getInstance().getGuiServicesProvider().showProgressBar(	updater, 
	    	            		binderProgram.getMessage("Progress.Updating.Title"), 
	    	            		false, true, false);
	    	} else {
	    		final JDialog updateDialog = new UpdateDialog(owner, updatesList);
	    		
	    		// In tray mode the package dialog is not shown now; it is only reachable from the
	    		// tray menu.
	    		if (systemTrayMode) {
					showUpdatesFoundSystemTrayObject(updateDialog);
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateDialog.setVisible(true);
						}
					});
				}
				
			}
			
		}
	}
	
	private void padUpdate() {
		setVisible(false);
		
		final JDialog updateDialog = new PadUpdateDialog(owner);
    	
		if (systemTrayMode) {
			showUpdatesFoundSystemTrayObject(updateDialog);
			
			if(alwaysShowUpdateDialog) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateDialog.setVisible(true);
					}
				});
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateDialog.setVisible(true);
				}
			});
		}
	}

	private void keeperUpdate() {
		setVisible(false);
		final JDialog keeperUpdateDialog = new KeeperUpdateDialog(owner);
		
		if (systemTrayMode) {
			showUpdatesFoundSystemTrayObject(keeperUpdateDialog);
			// In tray mode the flag is cleared at once; otherwise it is cleared only after
			// keeperUpdateDialog.setVisible returns on the EDT.
			CheckPackageUpdatesAction.setUpdateinProgress(false);
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					keeperUpdateDialog.setVisible(true);
					CheckPackageUpdatesAction.setUpdateinProgress(false);
				}
			});
	  	}
	}

	private void couldNotReachServer() {
		setVisible(false);
		// Tray mode reports nothing to the user; the failure only ends the in-progress state.
		if (systemTrayMode) {
			CheckPackageUpdatesAction.setUpdateinProgress(false);
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(binderProgram.getMainFrame(),
										binderProgram.getMessage(COULD_NOT_REACH_SERVER_BODY_KEY),
										binderProgram.getMessage(COULD_NOT_REACH_SERVER_TITLE_KEY),
										JOptionPane.INFORMATION_MESSAGE);
					// Cleared only after the message box is dismissed, because showMessageDialog
					// blocks until then.
					CheckPackageUpdatesAction.setUpdateinProgress(false);
				}
			});
	  	}
	}
	
	private void updateCheckError() {
		setVisible(false);
		if (systemTrayMode) {
			CheckPackageUpdatesAction.setUpdateinProgress(false);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(binderProgram.getMainFrame(),
										binderProgram.getMessage(UPDATE_CHECK_FAILED_BODY_KEY),
										binderProgram.getMessage(UPDATE_CHECK_FAILED_TITLE_KEY),
										JOptionPane.INFORMATION_MESSAGE);
					CheckPackageUpdatesAction.setUpdateinProgress(false);
				}
			
			});
		}
	}

	private void showUpdatesFoundSystemTrayObject(JDialog updatesFoundDialog) {
		SystemTray systemTray = ((GuiServicesProvider)binderProgram).getSystemTray();
		SystemTrayObject updatesFoundTrayObject = systemTray.getSystemTrayObject("UpdatesFoundTrayObject");
		// An existing tray object with this id is left as is, so its menu keeps the dialog it was
		// first built with and the new dialog is not linked.
		if (updatesFoundTrayObject == null) {
			// display the updates found system tray object
			updatesFoundTrayObject = new SystemTrayObject("UpdatesFoundTrayObject",
														binderProgram.getMessage(UPDATES_FOUND_TRAY_NAME),
														new ImageIcon(getClass().getResource("/resources/icons/updates_found.png")));
			updatesFoundTrayObject.setTooltipText(binderProgram.getMessage(UPDATES_FOUND_TRAY_TOOLTIP));
			updatesFoundTrayObject.setMenuWithAction(null,
													 new UpdatesFoundTrayAction(updatesFoundTrayObject,
													 							updatesFoundDialog));
	
			((GuiServicesProvider)binderProgram).getSystemTray().add(updatesFoundTrayObject);
		}
	
	}
	
	/**
	 * Also assigns the progressBar field, so this must run before initUI touches the bar.
	 */
	private JPanel getMainPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new PartitionLayout(true, "p,p", 2));
		
		JLabel mainLabel = new JLabel(binderProgram.getMessage(DIALOG_BODY_KEY));
		mainPanel.add(mainLabel);

		progressBar = new JProgressBar();
		progressBar.setBackground(Color.white);
		progressBar.setVisible(false);
		mainPanel.add(progressBar);

		return mainPanel;
	}

	/**
	 * Attaches cancelActionListener, so initUI must assign that listener before calling this.
	 */
	private JPanel getButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new PartitionLayout(false, "p,p", 2));

		cancelButton = new JButton(binderProgram.getMessage(DIALOG_CANCEL_KEY));
		cancelButton.addActionListener(cancelActionListener);
		if (Env.isMacOS()) {
			cancelButton.registerKeyboardAction(cancelActionListener,
							KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, Event.META_MASK),
							JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
		buttonPanel.add(cancelButton);
		// As the default button, Cancel is also triggered by Enter.
		getRootPane().setDefaultButton(cancelButton);

		return buttonPanel;
	}

	/**
	 * Every bar change is queued with invokeLater, so callers on any thread can use this.
	 */
	private void startProgressBar(final String label) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setString(label);
				progressBar.setIndeterminate(true);
				progressBar.setVisible(true);
				progressBar.setStringPainted(true);
			}
		});
	}
	
	private void stopProgressBar() {
		SwingUtilities.invokeLater(new Runnable() {		
			public void run() {
				if (progressBar != null)
					progressBar.setIndeterminate(false);
			}
		});
		
	}
	
	private void stopTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.stop();
			timeoutTimer = null;
		}
	}
	
	/**
	 * Overrides the deprecated hide so that this path also stops the bar animation.
	 */
	public void hide() {
		stopProgressBar();
				
		super.hide();
	}
	
	/**
	 * Hiding stops the timer and the bar. Showing starts a new 90 s TimeoutHandler timer unless
	 * a timer is already running. The actual show or hide always happens on the EDT.
	 */
	public void setVisible(final boolean visible) {
		if (visible == false) {
			stopTimeoutTimer();
			stopProgressBar();
		} else {
			// start timer
			if (timeoutTimer == null) {
				timeoutTimer = new PepperTimer(DIALOG_TIMEOUT, new TimeoutHandler(), false);
				timeoutTimer.start();
			}
		}
		
		// On the EDT the change is applied at once; from another thread it is only queued, and the
		// call returns immediately.
		if (SwingUtilities.isEventDispatchThread()) {
			super.setVisible(visible);
		} else {
			SwingUtilities.invokeLater(new Runnable() {		
				public void run() {
					CheckUpdatesDialog.super.setVisible(visible);
				}
			});
		}
	}

	/**
	 * Function to clean up handling of cancelled updates 
	 */
	protected void cancelCheckUpdatesDialog() {
		// Hiding first stops the timeout timer, so a timeout cannot fire after cancel.
		setVisible(false);
		// The listener is removed and then the flag is cleared, so later or in-flight results from
		// the checker are ignored by updatesFound.
		updateChecker.removeUpdatesFoundListener(this);
		
		CheckPackageUpdatesAction.setUpdateinProgress(false);

		if (progressBar != null)
			progressBar.setIndeterminate(false);
			
		dispose();
	}
	
	/**
     * The System Tray menu action that will take the user to the updates found dialog.
     */
    private class UpdatesFoundTrayAction extends SystemTrayAction {

    	JDialog updatesFoundDialog = null;
    	
    	public UpdatesFoundTrayAction(SystemTrayObject info, JDialog updatesFoundDialog) {
			super(info);
			this.updatesFoundDialog = updatesFoundDialog;
    	}
    	
		public void actionPerformed(ActionEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
			    	// The Cancelable check runs once setVisible returns. A dialog that does not
			    	// implement Cancelable counts as not cancelled, so its tray object is removed.
			    	updatesFoundDialog.setVisible(true);
	
					// if it hasn't been cancelled, remove the tray object
			    	boolean wasCancelled = false;
			    	if (updatesFoundDialog instanceof Cancelable)
			    		wasCancelled = ((Cancelable)updatesFoundDialog).wasCancelled();
			    	if (! wasCancelled) {
	            		((GuiServicesProvider)binderProgram).getSystemTray().remove("UpdatesFoundTrayObject");
			    	}
				}
			});
		}

    }

	/**
	 * Armed by setVisible(true); it cancels the check, cancels any pad update, and then tells the
	 * user that the check timed out.
	 */
	private class TimeoutHandler implements Runnable {
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					log.info("Update dialog has timed out after " + DIALOG_TIMEOUT + " ms");
					cancelCheckUpdatesDialog();
					if (Env.isPad3())
						Pad3Updater.getInstance().cancelUpdate();
					else if (Env.isPadOS())
						PadUpdater.getInstance().cancelUpdate();
					
					JOptionPane.showMessageDialog(binderProgram.getMainFrame(),
							binderProgram.getMessage(DIALOG_TIMEOUT_BODY_KEY),
							binderProgram.getMessage(DIALOG_TIMEOUT_TITLE_KEY),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
	}
	
	/**
	 * Armed only for applications-only checks. It closes the checker's open streams and cancels
	 * its thread, with no message box. The cast of checkerThread holds because this handler is
	 * only created in the branch that makes a CancellableThread.
	 */
	private class AppUpdateCheckTimeoutHandler implements Runnable {
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					log.info("Application updates check has timed out after " + DIALOG_TIMEOUT + " ms");
					cancelCheckUpdatesDialog();
					
					updateChecker.forceCloseAllOpenStreams();
					((CancellableThread)checkerThread).cancel();
				}
			});
		}
	}
}
