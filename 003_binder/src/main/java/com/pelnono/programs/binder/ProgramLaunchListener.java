/*
 * Turns platform events about package installs, downloads, updates, launches and running processes
 * into changes on the BinderProgram passed to the constructor: status bar text, the progress bar,
 * splash screens, flags and error dialogs. Each handler reads the event, looks up localized text
 * in the program's message catalog using the key constants below, and calls the program. The
 * per-package launch-in-progress flag in HyperlinkHelper is cleared when a program process starts
 * or stops and when a launch fails or aborts. Failure dialogs are queued with
 * SwingUtilities.invokeLater so that they run on the event dispatch thread. packageInstalled also
 * registers the program and sets the ownership recorded in the package's package.ppld file.
 */
package com.pelnono.programs.binder;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.launch.CheckUpdatesDialog;
import com.pelnono.platform.launch.InstallEvent;
import com.pelnono.platform.launch.InstallListener;
import com.pelnono.platform.launch.LaunchEvent;
import com.pelnono.platform.launch.LaunchListener;
import com.pelnono.platform.launch.cache.PackageDownloadEvent;
import com.pelnono.platform.launch.cache.PackageDownloadListener;
import com.pelnono.platform.launch.cache.PackageInstallEvent;
import com.pelnono.platform.launch.cache.PackageInstallListener;
import com.pelnono.platform.launch.cache.PackageUpdateEvent;
import com.pelnono.platform.launch.cache.PackageUpdateListener;
import com.pelnono.platform.launch.jnlp.InformationDesc;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.process.ProcessEvent;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.DownloadManager;
import com.pelnono.platform.program.HyperlinkHelper;
import com.pelnono.platform.program.PepperProgramProcess;

import java.io.File;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to the install, launch, download, process and update events of packages
 * and reflects them in the binder program.
 */

public class ProgramLaunchListener
		implements PackageInstallListener, LaunchListener, PackageDownloadListener, ProcessListener,
		PackageUpdateListener, InstallListener
{
	/**
	 * One logger shared by every instance, named after the binder package rather than this class.
	 */
	static Log log = LogFactory.getLog("com.pelnono.programs.binder");
	
	/**
	 * Message catalog keys for status bar text and the launch error dialog.
	 */
	private final static String PACKAGE_RUNNING_KEY = "Status.PackageRunning";
	private final static String PACKAGE_LAUNCHING_KEY = "Status.PackageLaunching";
	private final static String LAUNCHING_KEY = "Status.Launching";
	private final static String LAUNCH_FAILED_KEY = "Status.LaunchFailed";
	private final static String LAUNCH_ERROR_KEY = "Message.LaunchError";
	private final static String LAUNCH_ERROR_TITLE_KEY = "Title.LaunchError";
	
	/**
	 * Keys for the dialog shown when a launch aborts because the package is out of date.
	 */
	private final static String PACKAGE_OUT_OF_DATE_KEY = "Message.PackageOutOfDate";
	private final static String CHECK_FOR_UPDATES_KEY = "Option.CheckForUpdates";
	private final static String CANCEL_KEY = "Option.Cancel";
	private final static String PKG_UPDATES_NEEDED_TITLE_KEY = "Title.PackageUpdatesNeeded";
	
	/**
	 * Keys for the dialog shown when a launch aborts because the Keeper is out of date.
	 */
	private final static String KEEPER_OUT_OF_DATE_KEY = "Message.KeeperOutOfDate";
	private final static String GET_UPGRADE_KEY = "Option.GetUpgrade";
	private final static String KEEPER_UPGRADE_NEEDED_TITLE_KEY = "Title.KeeperUpgradeNeeded";
	
	/**
	 * Keys for download status, the download progress label and the download error dialog.
	 */
	private final static String DOWNLOADING_STATUS_KEY = "Status.DownloadingPackage";
	private final static String DOWNLOADING_PROGRESS_KEY = "Progress.Downloading";
	private final static String DOWNLOAD_FAILED_KEY = "Status.DownloadFailed";
	private final static String DOWNLOAD_ERROR_KEY = "Message.DownloadError";
	private final static String DOWNLOAD_ERROR_TITLE_KEY = "Title.DownloadError";
	
	/**
	 * Keys for update status, the update progress text and the update error dialog.
	 */
	private final static String UPDATE_COMPLETE_KEY = "Status.UpdateComplete";
	private final static String UPDATING_KEY = "Progress.Updating";
	private final static String UPDATE_FAILED_KEY = "Status.UpdateFailed";
	private final static String UPDATE_ERROR_KEY = "Message.UpdateError";
	private final static String UPDATE_ERROR_TITLE_KEY = "Title.UpdateError";

	/**
	 * The program whose UI every handler updates; it is set once by the constructor.
	 */
	BinderProgram m_program = null;




	public ProgramLaunchListener(BinderProgram program)
	{
		m_program = program;
	}

	final BinderProgram getProgram()
	{
		return m_program;
	}

	public void installStart (InstallEvent event) {
		log.debug("install start");
	}
	
	/**
	 * Passes the finished install event to the DownloadManager singleton's package-list completion
	 * step.
	 */
	public void installFinish (InstallEvent event) {
		log.debug("install finish") ;
		DownloadManager.getInstance().pkglistInstallComplete(event) ;
	}


	/**
	 * Writes the running status first. For a PepperProgramProcess it then blanks the status, hides
	 * the progress bar and notifies the program, so the running text stays only for other process
	 * types.
	 */
	public void processStarted(ProcessEvent pe)
	{
		//update the status bar that the program is running.
		getProgram().writeStatus(m_program.getMessage(PACKAGE_RUNNING_KEY),false);
		log.debug("getting processStarted event!!!");
		if (pe.getProcess() instanceof PepperProgramProcess)
		{
		    // Keyed by the package id of the process's program, the same key that launchFailed and
		    // launchAborted clear.
		    HyperlinkHelper.
		        setLaunchInProgress(((PepperProgramProcess) (pe.getProcess())).getProgram().getPackageId(), false);
			getProgram().writeStatus("",false);
			getProgram().hideProgressBar();
			getProgram().programStarted((PepperProgramProcess) pe.getProcess());
		}
	}

	/**
	 * Events from processes that are not PepperProgramProcess are ignored.
	 */
	public void processStopped(ProcessEvent pe)
	{
		if (pe.getProcess() instanceof PepperProgramProcess)
		{
		    HyperlinkHelper.
		        setLaunchInProgress(((PepperProgramProcess) (pe.getProcess())).getProgram().getPackageId(), false);
			getProgram().programStopped((PepperProgramProcess) pe.getProcess());
		}
	}

	/**
	 * A registration failure is only logged, so the ownership check below still runs for the
	 * package.
	 */
	public void packageInstalled(PackageInstallEvent pie)
	{
		log.debug(">> Received a package installed event for package at URL:" + pie.getURL());
		try
		{
			getProgram().registerProgram(pie);
		} catch (Exception ex)
		{
			log.error("Couldn't register program", ex);
		}
		// A null owner is replaced by the binder's package id. Otherwise the stored MAC must parse
		// to currOwner.hashCode() + packageID.hashCode(), which wraps on int overflow. For
		// example, owner "a" (hash 97) and package "b" (hash 98) need MAC "195".
		InformationDesc desc = pie.getJNLPDescriptor().getInformationDesc() ;
		String currOwner = desc.getPackageOwner() ;
		String currOwnerMAC = desc.getPackageOwnerMAC();
		String packageID = desc.getPackageId() ;
		String pepperHome = ClientManager.getInstance().getPepperHome() ;
		// The ownership file is <pepperHome>/<packageID>/package.ppld.
		File ppldFile = new File(pepperHome, packageID+"/package.ppld") ; 
		if (currOwner == null) { // no owner yet - assign ownership
			String owner = m_program.getPackageId() ;
			AbstractPepperProgram.setOwnerName(ppldFile, owner,packageID) ;
		}
		else
		{
			//verify MAC
			int calcMac = currOwner.hashCode() + packageID.hashCode();
			// A null MAC also lands in the NumberFormatException handler, because Integer.parseInt
			// throws it for null. The owner is then marked as "PepperInvalidOwner".
			try
			{
				if ( Integer.parseInt(currOwnerMAC) != calcMac )
				{
					log.error("MAC doesn't match owner");
					AbstractPepperProgram.setOwnerName(ppldFile, "PepperInvalidOwner",packageID);
				}
				else {
                    // With a valid MAC, an owner containing "Keeper-" anywhere is taken over by
                    // the binder; any other valid owner is left unchanged.
                    if (currOwner.indexOf("Keeper-") > -1) {
                        String owner = m_program.getPackageId();
                        AbstractPepperProgram.setOwnerName(ppldFile, owner, packageID);
                    }
                }
			}
			catch (NumberFormatException nfe)
			{
				//curr_owner_mac couldn't be parsed
				log.error("MAC couldn't be parsed: "+currOwnerMAC);
				AbstractPepperProgram.setOwnerName(ppldFile, "PepperInvalidOwner",packageID);
			}
		}
	}

	/**
	 * A package missing from the content section page goes through the full packageInstalled path.
	 * A known package refreshes its entry only when at least one cache file changed, so a count of
	 * 0 does nothing.
	 */
	public void packageCacheUpdated(PackageInstallEvent pie)
	{
		log.debug("in packageCacheUpdated.. numFilesUdpated=" + pie.getCacheFilesUpdated());
		
		if (! getProgram().getContentSectionPage().containsPackage(pie.getPackageId()))
		{
			log.info("in packageCacheUpdated: couldn't find package " + pie.getPackageId() + " so installing it...");
			this.packageInstalled(pie);
		}
		else
		{
			if (pie.getCacheFilesUpdated() > 0)
			{
				try
				{
					getProgram().updateProgramEntry(pie.getPackageId(), pie.getJNLPDescriptor());
				}
				catch (Exception e)
				{
					log.error("error updating program entry", e);
				}
			}  
		}  
	}

	public void launchInitiated(LaunchEvent le)
	{
		log.debug("launchInitiated");
		getProgram().writeStatus(m_program.getMessage(PACKAGE_LAUNCHING_KEY),false);
	}

	/**
	 * Clears a non-blank "updateStatus" attribute once the launch completes. A null, empty or
	 * whitespace-only value is not rewritten.
	 */
	public void launchCompleted(LaunchEvent le)
	{
		log.debug("launch completed");
		String packageID = le.getPackageID() ;
		String updateAttr = m_program.getPackageAttr(packageID, "updateStatus") ;
		if ( !  (updateAttr == null || updateAttr.trim().equals("")))  {// there's an update status
			m_program.setPackageAttr(packageID, "updateStatus", "") ;
		}
	}

	/**
	 * The launch flag is cleared at once on the calling thread, and the UI reset is queued to the
	 * event thread. Because showMessageDialog is modal, removing the flag, reselecting a flag and
	 * terminating the process all wait until the user closes the dialog.
	 */
	public void launchFailed(final LaunchEvent le)
	{
		final String packageId = le.getPackageID() ;

		log.info("Received a launch failed event for package: " + le.getPackageName());

		HyperlinkHelper.setLaunchInProgress(packageId, false) ;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_program.animate(false) ;  // just in case it was animating
				m_program.writeStatus(m_program.getMessage(LAUNCH_FAILED_KEY),false);
				m_program.hideProgressBar() ;
				m_program.showPackageSplashScreen(packageId, null, null, false) ;

				String msg = m_program.getMessageCatalog().getMessage(LAUNCH_ERROR_KEY, le.getPackageName());
				JOptionPane.showMessageDialog(getProgram().getMainFrame(), msg,
						m_program.getMessage(LAUNCH_ERROR_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
				m_program.removeFlag(packageId);
				// After the failed package's flag is removed, the flag of whichever program is
				// currently visible is selected.
				m_program.selectFlag(m_program.getVisibleProgram().getPackageId()) ;

				// terminate the failed process off the event thread
				Thread t = new Thread() {
				    public void run() {
				        try
				        {
				            ProcessMgr.getInstance().terminateProcess(le.getPepperProcess());
				        }
				        catch (Exception e)
				        {
				            log.error( e );
				        }
				    }
				};
				
				t.start();
			}
		});
	}

	/**
	 * Reason code 2 is treated as the package being out of date, and any other code as the Keeper
	 * being out of date. Each branch hides the progress bar and offers two options, with the first
	 * one as the default.
	 */
	public void launchAborted(final LaunchEvent le)
	{
		log.info("Received a launch aborted event for package: " + le.getPackageName());
		final String packageID = le.getPackageID() ;
		HyperlinkHelper.setLaunchInProgress(packageID, false) ;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (le.getReasonForAbort() == 2)
				{  // program out of date wrt the package : check for updates
					log.info("    Reason for launch abort is that the package is out of date");
					
					getProgram().getGSP().animate(false); // just in case it was animating

					
					getProgram().hideProgressBar();					
					getProgram().showPackageSplashScreen(packageID,null,null,false) ;
					
					String msg = m_program.getMessageCatalog().getMessage(PACKAGE_OUT_OF_DATE_KEY,
									le.getPackageName());
					String[] optionsText = {m_program.getMessage(CHECK_FOR_UPDATES_KEY),
												m_program.getMessage(CANCEL_KEY) };

					// With a custom options array, showOptionDialog returns the index of the
					// chosen option. Index 0 (YES_OPTION) is "check for updates"; Cancel (1) and
					// closing the dialog (CLOSED_OPTION, -1) do nothing.
					int dialogReturn = JOptionPane.showOptionDialog(getProgram().getMainFrame(), msg,
							m_program.getMessage(PKG_UPDATES_NEEDED_TITLE_KEY), JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE,
							null, optionsText, optionsText[0]);

					if (dialogReturn == JOptionPane.YES_OPTION)
					{
						GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider() ;
						CheckUpdatesDialog updatesDialog = new CheckUpdatesDialog(gsp.getMainFrame(), false, false,true) ;
						updatesDialog.setVisible(true);
						// Releases the dialog's window resources once setVisible returns.
						updatesDialog.dispose();
					}
				}
				else
				{  // Keeper out of date wrt the package
					// Unlike the package branch, this branch does not stop the animation or reset
					// the splash screen.
					log.info("    Reason for launch abort is that the Keeper is out of date");
					log.info("    Minimum required Keeper version: " + le.getRequiredKeeperVersion());
					log.info("    Current Keeper version: " + getProgram().getKeeperVersion());
					
					getProgram().hideProgressBar();	
				
					String msg = m_program.getMessageCatalog().getMessage(KEEPER_OUT_OF_DATE_KEY,
									le.getPackageName());
					String[] optionsText = {m_program.getMessage(GET_UPGRADE_KEY),
												m_program.getMessage(CANCEL_KEY) };

					int dialogReturn = JOptionPane.showOptionDialog(getProgram().getMainFrame(), msg,
							m_program.getMessage(KEEPER_UPGRADE_NEEDED_TITLE_KEY), JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE,
							null, optionsText, optionsText[0]);

					if (dialogReturn == JOptionPane.YES_OPTION)
					{
						GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider() ;
						// Opens the updater web page inside the currently visible program.
						gsp.showWebPage(gsp.getVisibleProgram(), "http://www.vendor.example/updater/", null) ;						
					}
				}
			}
		}) ;
	}



	/**
	 * In quiet mode, initiated, progress, completed and failed downloads all skip every UI change.
	 */
	public void downloadInitiated(PackageDownloadEvent pde)
	{
		log.debug("Received downloadInitiated()");
		if (pde.isQuietMode() == false)
		{
			getProgram().writeStatus(m_program.getMessageCatalog().getMessage(
					DOWNLOADING_STATUS_KEY, pde.getPackageName()), false);
		}
	}

	public void downloadProgress(PackageDownloadEvent pde)
	{
		log.debug("Received downloadProgress()");
		if (pde.isQuietMode() == false)
		{
			int percentComplete = pde.getOverallPercentComplete();
			// A value of 0 marks a new package. The max is set to 100 and the bar is shown before
			// the value is set. Non-zero values only move the bar, so this method shows the bar
			// only on a 0 event.
			if (percentComplete == 0)
			{
				/*
				 * Started downloading a new package, so set the max value for
				 * the progress bar to 100, and make the progress bar visible.
				 */
				getProgram().setProgressBarMax(100);
				getProgram().showProgressBar(m_program.getMessage(DOWNLOADING_PROGRESS_KEY), false);
				getProgram().setProgressBarValue(percentComplete);
			}
			else
			{
				getProgram().setProgressBarValue(percentComplete);
			}
		}
	}

	public void downloadCompleted(PackageDownloadEvent pde)
	{
		log.debug("Received downloadCompleted()");
		if (pde.isQuietMode() == false)
		{
			getProgram().hideProgressBar();
		}
	}

	public void validationInitiated(PackageDownloadEvent pde)
	{
		log.debug("validation initiated");
	}

	public void validationCompleted(PackageDownloadEvent pde)
	{
		log.debug("validation completed");
	}

	/**
	 * The status and progress bar are changed on the calling thread. The message is built now,
	 * into a final local that the Runnable captures, and only the dialog is deferred to the event
	 * thread.
	 */
	public void downloadFailed(PackageDownloadEvent pde)
	{
		if (pde.isQuietMode() == false)
		{
			getProgram().writeStatus(m_program.getMessage(DOWNLOAD_FAILED_KEY), false);
			getProgram().hideProgressBar();
			final String msg = m_program.getMessageCatalog().getMessage(DOWNLOAD_ERROR_KEY, pde.getPackageName());

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(getProgram().getMainFrame(), msg, m_program.getMessage(
							DOWNLOAD_ERROR_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	/**
	 * An exception from refreshing the entry is logged and not rethrown, so the event source
	 * carries on.
	 */
	public void packageUpdated(PackageUpdateEvent pue)
	{
		log.debug("Package update complete: " + pue.getPackageName()
				+ " packageId=" + pue.getPackageId());
		try
		{
			getProgram().updateProgramEntry(pue.getPackageId(), pue.getJNLPDescriptor());
		}
		catch (Exception ex)
		{
			log.error( ex);
		}
	}

	/**
	 * The whole update run has ended: the progress bar goes and the status says so.
	 */
	public void packageUpdatesComplete(PackageUpdateEvent pue)
	{
		log.debug("Package updates complete");
		getProgram().hideProgressBar();
		getProgram().writeStatus(m_program.getMessage(UPDATE_COMPLETE_KEY), false);
	}

	/**
	 * Writes status through the one-argument writeStatus on every event. Unlike downloadProgress,
	 * this method never calls showProgressBar; it only sets the max on 0 and then the value.
	 */
	public void packageUpdateProgress(PackageUpdateEvent pue)
	{
		int percentComplete = pue.getOverallPercentComplete();

		getProgram().writeStatus(m_program.getMessageCatalog().getMessage(UPDATING_KEY,
				pue.getPackageName()));

		if (percentComplete == 0)
		{
			getProgram().setProgressBarMax(100);
			getProgram().setProgressBarValue(percentComplete);
		}
		else
		{
			getProgram().setProgressBarValue(percentComplete);
		}
	}

	/**
	 * Not filtered by quiet mode: every failed update writes the status and queues an error
	 * dialog.
	 */
	public void packageUpdateFailed(PackageUpdateEvent pue)
	{
		log.info("Package update failed: " + pue.getPackageName());
		getProgram().writeStatus(m_program.getMessageCatalog().getMessage(UPDATE_FAILED_KEY,
				pue.getPackageName()), false);
		final String msg = m_program.getMessageCatalog().getMessage(UPDATE_ERROR_KEY, pue.getPackageName());
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(getProgram().getMainFrame(), msg, m_program.getMessage(
						UPDATE_ERROR_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
			}
		});
	}
	
	/**
	 * Saves the wrapped page inside a PrivilegedAction; run logs any exception from save and
	 * returns null whether or not the save succeeded.
	 */
	private class SecurePageSaver implements PrivilegedAction
	{
		private Page thePage ;
		SecurePageSaver (Page thePage) {
			this.thePage = thePage ;			
		}
		public Object run() {
			try
			{
				thePage.save() ;
			}
			catch (Exception e)
			{
				log.error("Exception saving page encountered by SecurePageSaver: " + e, e);
			}
			return null ;
		}
	}
}
