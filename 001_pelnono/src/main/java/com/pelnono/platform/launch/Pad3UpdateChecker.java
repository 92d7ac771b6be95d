package com.pelnono.platform.launch;

import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.util.ServerProperties;

/**
 * Turns the yum check's return code into update events. Only a clean check with no system updates
 * goes on to the application check.
 */
public class Pad3UpdateChecker extends UpdateChecker {

	public Pad3UpdateChecker(boolean applicationsOnly) {
		super(applicationsOnly);
	}
	
	public void checkForUpdates() {
		log.info("Checking for pad 3 updates");
		
		Pad3Updater pad3Updater = Pad3Updater.getInstance();
		int rc = pad3Updater.checkUpdates();
		log.info("Yum update check return code: "+ rc);
		switch (rc) {
			case Pad3Updater.YUM_RC_UPGRADE_NORMAL_EXIT:
				// rc = 0 means that the check completed, whether or not
				// updates were available
				if (pad3Updater.isUpdateAvailable()) {
					log.info("Pad updates detected");
					// 1: updates available
					fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.PAD_UPDATE, null));
				} else {
					log.info("No pad updates found");
					// With nothing to install, the repo lock is released and server properties
					// reloaded before the application check runs.
					PadUpdater.deleteRepoLockFile();
					ServerProperties.loadProperties(true); // reload the server properties as we want them to be up to date!
					checkForApplicationUpdates();
				}
				
				break;
			case Pad3Updater.YUM_RC_UPGRADE_CANCELLED: // rc == 1 means the user cancelled the yum check-update command
			case Pad3Updater.YUM_RC_UPGRADE_CANCELLED2: // the process was killed
				log.info("Yum has been cancelled with rc: " + rc);
				// A cancel code during an update in progress is reported as check error 5.
				if (CheckPackageUpdatesAction.isUpdateinProgress()) {
					// If this occurs when an update is in progress, means
					// that something out of the ordinary happened to the 
					// yum process
					log.error("Yum returned an unexpected cancel event");
					// 5: update check error
	    			fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.UPDATE_CHECK_ERROR, null));
				} else {
					// A cancel outside an update reports no event and only clears the flag.
					CheckPackageUpdatesAction.setUpdateinProgress(false);
				}
				break;
			case Pad3Updater.YUM_RC_UPGRADE_UNKNOWN_ERROR:
			case Pad3Updater.YUM_RC_UPGRADE_ERROR:
				// 3 means there was an error checking for updates, usually due to problems
				// in communicating with yum. Just as well, we receive a 200 when there are
				// connection problems even before the check is run.
				log.error("Yum check-update returned an error code: " + rc);
				fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.UPDATE_CHECK_ERROR, null));
				break;
			case Pad3Updater.YUM_RC_YUM_ALREADY_RUNNING:  // yum is already running
				log.error("Yum is already running, aborting: " + rc);
				fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.UPDATE_CHECK_ERROR, null));
				break;
			// Any code other than 0, 1, 3, 137, 200 and -56 is also reported as check error 5.
			default:
				log.error("Unexpected return code from yum upgrade (check): " + rc);
				fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.UPDATE_CHECK_ERROR, null));
				break;
		}
	}
}
