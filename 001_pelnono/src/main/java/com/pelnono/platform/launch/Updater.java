/*
 * Downloads a list of packages one at a time through the package launcher's cache manager, running
 * as the task given to a progress bar. Before each package it checks the network and, if offline,
 * shows a notice and stops. After the last package it clears the in-progress flag, the browser and
 * jar URL caches, notifies listeners and writes a status message.
 */
package com.pelnono.platform.launch;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.NetworkMonitor;
import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.util.JarUtils;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Updater implements Runnable
{
	private static final String APPLICATION_UPDATES_COMPLETE    = "Launch.ApplicationUpdatesComplete";	
	private static final String COULD_NOT_REACH_SERVER_TITLE_KEY = "Launch.CouldNotReachServerDialog.Title"; 
	private static final String COULD_NOT_REACH_SERVER_BODY_KEY  = "Launch.CouldNotReachServerDialog.Body";
	
	/**
	 * Package-private and set only by the constructor; run passes it to updatePackages.
	 */
	List packagesToUpdate;
	
	// logging information
	protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
	/**
	 * Looked up when each Updater is constructed, so the GUI services provider must already be an
	 * AbstractPepperProgram.
	 */
	private  AbstractPepperProgram binderProgram =
		(AbstractPepperProgram)ClientManager.getInstance().getGuiServicesProvider();
	
	
	public Updater (List packagesToUpdate)
	{
		this.packagesToUpdate = packagesToUpdate;
	}
	
	public void run()
	{
		updatePackages(packagesToUpdate);
	}
	
	
	public void updatePackages(List packagesToUpdate)
	{

		// An empty list only clears the in-progress flag; no caches are cleared and no completion
		// event is fired.
		if (packagesToUpdate.size() == 0) 
		{
			CheckPackageUpdatesAction.setUpdateinProgress(false);
			return;
		}

		// update the packages one at a time
		for (int i=0; i<packagesToUpdate.size(); i++) 
		{
			
			// ensure still connected to server
			if (NetworkMonitor.getInstance().isOnline() == false)
			{
				
				// Packages before this index stay updated, but returning skips the cache clearing
				// and the completion notice. The flag is cleared on the event thread once the
				// dialog is dismissed.
				log.info("Lost connection to server, application updates could not complete.");
				// Show 'could not reach server' dialog
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run() 
							{
								JOptionPane.showMessageDialog(binderProgram.getMainFrame(),
											binderProgram.getMessage(COULD_NOT_REACH_SERVER_BODY_KEY),
											binderProgram.getMessage(COULD_NOT_REACH_SERVER_TITLE_KEY),
											JOptionPane.INFORMATION_MESSAGE);
								CheckPackageUpdatesAction.setUpdateinProgress(false);										
							}
					});
				return;
			}
			else
			{
				// Update packages to install list
				InstalledPackageInfo info = (InstalledPackageInfo)packagesToUpdate.get(i);
				// Passes the zero-based index and the total, so the second of three packages is
				// reported as 1 of 3.
				updatePackage(info.getPackageId(), info.getPackageName(), info.getPackageType(),
							  i, packagesToUpdate.size());
			}	
		}
		
		// All downloads done
		CheckPackageUpdatesAction.setUpdateinProgress(false);
		
		// Clear browser cache
		binderProgram.getBrowserContainer().clearInternalCaches();
		
		// Flush jar URL cache
		JarUtils.clearJarURLCache();

		// Notify applicaitons of updates
		ClientManager.getInstance()
			.getPackageLauncher()
			.getCacheManager()
			.firePackageUpdatesComplete(packagesToUpdate);

		// Notify user
		ClientManager.getInstance().getGuiServicesProvider().writeStatus(binderProgram.getMessage(APPLICATION_UPDATES_COMPLETE), 
																			true, false);		
	}



	public void updatePackage(String packageId, String packageName, String packageType, int packageIndex, int totalPackages) 
	{
		ClientManager.getInstance().getPackageLauncher().getCacheManager().updatePackageCode(packageId, packageName, packageType,
																							packageIndex, totalPackages);
	}
}
