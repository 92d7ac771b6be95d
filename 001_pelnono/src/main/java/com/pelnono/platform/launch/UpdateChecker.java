package com.pelnono.platform.launch;

import com.pelnono.platform.launch.cache.CacheManager;
import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.launch.jnlp.JNLPParseException;
import com.pelnono.platform.launch.util.VersionStringComparator;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.NetworkMonitor;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.platform.util.ServerProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * This class checks for updates. On a pad it first checks for pad updates; otherwise it checks
 * for a newer Keeper updater. If neither is found, it checks for Application updates. Results are
 * reported to listeners through UpdatesFoundEvents.
 * 
 */
public class UpdateChecker implements Runnable {
	protected boolean applicationsOnly = false;
	protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
	VersionStringComparator versionStringComparator;
	protected LightweightEventSupport eventSupportUpdatesFound;
	private static final String AC_FILE = Env.padPath("/proc/ac");
	private static final String AC_PLUGGED_IN = "1";
	private static final String AC_NOT_PLUGGED_IN = "0";

	// keep a reference to this stream so it can be force-closed while the PPLD descriptor is read
	private InputStream ppldInStream;

	/**
	 * Constructor
	 * 
	 * @param applicationsOnly
	 *            if true, it indicates that this instance should only check for applications
	 *            updates, if false it indicates all updates should be checked for, including for
	 *            platform and updater updates
	 */
	public UpdateChecker(boolean applicationsOnly) {
		this.applicationsOnly = applicationsOnly;
		versionStringComparator = new VersionStringComparator();
		eventSupportUpdatesFound = new LightweightEventSupport();
	}

	/**
	 * Runs the method that checks for updates.
	 */
	public void run() {
		if (applicationsOnly) {
			checkForApplicationUpdates();
		} else {
			checkForUpdates();
		}
	}

	/**
	 * Checks for Pad, Updater and Application updates. This method may fire UpdatesFoundEvents for
	 * an empty list of updates; listeners decide what to present to the user.
	 */
	public void checkForUpdates() {
		int rc;

		if (Env.isPadOS()) {
			log.info("Checking for pad updates");
			PadUpdater padUpdater = PadUpdater.getInstance();
			rc = padUpdater.checkUpdates();

			// Event types fired here: 3 for an unreachable server, 1 for pad updates. The same
			// type 3 is fired by checkForApplicationUpdates when offline.
			switch (rc) {
				case PadUpdater.PUP_RC_NOP_OR_GENERIC_ERROR: {
					// update check was cancelled
					log.info("Update check was cancelled");
					return;
				}

				case PadUpdater.PUP_RC_SYNC_FAILED: {
					// failed to sync the update repo
					log.info("Updates sync failed, could not reach update server");

					fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.COULD_NOT_REACH_SERVER, null));
					
					return;
				}

				case PadUpdater.PUP_RC_UPDATES_FOUND: {
					// pad updates available
					log.info("Pad updates detected");
					fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.PAD_UPDATE, null));
					return;
				}

				case PadUpdater.PUP_RC_NO_UPDATES_FOUND: {
					// no pad updates
					log.info("No pad updates found");
					// Runs only when the pad is up to date. Server properties are reloaded before
					// the application check, so that check uses fresh values.
					PadUpdater.deleteRepoLockFile();
					// load new properties from server
					ServerProperties.loadProperties(true);

					checkForApplicationUpdates();
					return;
				}

				// An unknown code is logged only: no event is fired and applications are not
				// checked.
				default: {
					// unexpected return code, log it
					log.error("Unexpected return code from PUP -c: " + rc);
				}
			}
		} else {
			UpdateInfo info = new UpdateInfo();
			// An update server that is not set in pup.conf, or not reached, is reported as event 3.
			if (!info.isValid()) {
				log.info("Could not reach the update server");
				fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.COULD_NOT_REACH_SERVER, null));
				return;
			}
			// A newer Keeper updater takes precedence; event 0 is fired and the application check
			// is skipped.
			if (info != null && info.isValid() && keeperUpdateAvailable(info.getUpdaterVersion())) {
				log.info("Keeper updater detected, updater is version: " + info.getUpdaterVersion());
				fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.KEEPER_UPDATE, null));
				return;
			}

			checkForApplicationUpdates();
		}
	}

	/**
	 * Method checks for application updates. If the server can't be reached, an UpdatesFoundEvent
	 * reporting this is fired; otherwise an UpdatesFoundEvent with the (possibly empty) List of
	 * updates is fired unless the check was cancelled.
	 */
	public void checkForApplicationUpdates() {

		if (!NetworkMonitor.getInstance().isOnline()) {
			// we have lost connection to the server, return.
			log.info("Lost connection to server, could not check for application updates.");
			fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.COULD_NOT_REACH_SERVER, null));
			return;
		}

		log.info("Checking for application updates");
		List installedPackages = ClientManager.getInstance().getPackageInstaller().getInstalledPackagesList();
		List packagesToUpdate = checkAvailableUpdates(installedPackages);

		// only fire an event if not cancelled
		if (!CancellableThread.isThreadCancelled()) {
			fireUpdatesFound(new UpdatesFoundEvent(this, UpdatesFoundEvent.PACKAGE_UPDATE, packagesToUpdate));
		}
	}

	/**
	 * This method checks whether there are any Application updates available and collects the
	 * installed packages that have a newer version on the server.
	 * 
	 * @param installedPackages the list of installed package elements
	 * @return List the list of InstalledPackageInfo instances with updates, empty if cancelled
	 */
	public List checkAvailableUpdates(List installedPackages) {

		ArrayList updatesList = new ArrayList();
		Iterator i = installedPackages.iterator();

		while (i.hasNext()) {
			// Checked before each package. Cancelling discards updates already found and returns
			// an empty list.
			if (CancellableThread.isThreadCancelled()) {
				return new ArrayList();
			}

			// Every entry must be a JDOM Element, or the cast throws.
			Element programElt = (Element) i.next();
			InstalledPackageInfo info = new InstalledPackageInfo(programElt);
			if (updateAvailable(info)) {
				updatesList.add(info);
			}
		}
		return updatesList;
	}

	/**
	 * Method determines whether an update is available.
	 * 
	 * @param info the InstalledPackageInfo whose latest update is sought
	 * @return boolean true if there is an update, false if the package is up to date
	 */
	protected boolean updateAvailable(InstalledPackageInfo info) {
		String remoteUpdaterVersion = getRemoteUpdaterVersion(info.getPackageType());

		// getRemoteUpdaterVersion returns "" on any failure, so an unreachable or unparsable PPLD
		// counts as no update.
		if (remoteUpdaterVersion == null || remoteUpdaterVersion.equals("")) {
			return false;
		}

		String installedVersion = info.getPackageVersion();

		// The remote version must be strictly newer; an equal version is not an update. A package
		// with no recorded version is always treated as updatable.
		if (installedVersion != null && !installedVersion.equals("")) {
			return (versionStringComparator.compare(remoteUpdaterVersion, installedVersion) > 0);
		}

		return true;
	}

	/**
	 * Method determines whether the given updater version is newer than the running version.
	 * 
	 * @param updaterVersion the version of the available updater
	 * @return boolean true if the updater version is newer
	 */
	protected boolean keeperUpdateAvailable(String updaterVersion) {
		String currentVersion = System.getProperty("version.major") + "." + System.getProperty("version.minor") + "."
			+ System.getProperty("version.patch") + "." + System.getProperty("version.build");

		if (updaterVersion != null && !updaterVersion.equals("")) {
			return (versionStringComparator.compare(updaterVersion, currentVersion) > 0);
		}

		return false;
	}

	/**
	 * Method gets the updater version for an app of the given package type on the server.
	 * 
	 * @param packageType the package type of the package whose updater version is sought
	 * @return String the updater version on the server
	 */
	protected String getRemoteUpdaterVersion(String packageType) {
		URL updaterPPLDURL = null;
		String updaterPPLDSpec = null;

		try {
			// For example, a base URL ending in "/" yields ".../package.ppld"; the base must end with
			// a separator for this to form a valid path.
			updaterPPLDSpec = CacheManager.generateUpdaterBaseURL(packageType) + "package.ppld";
			updaterPPLDURL = new URL(updaterPPLDSpec);
		} catch (MalformedURLException mue) {
			String msg = "MalformedURLException encountered for updater PPLD URL: " + updaterPPLDSpec;
			log.error(msg, mue);
			return "";
		}

		try {
			// synchronous call to get the PPLD
			URLConnection conn = updaterPPLDURL.openConnection();
			ppldInStream = conn.getInputStream();
			InputStreamReader ppldReader = new InputStreamReader(ppldInStream);
			JNLPDescriptor jnlpDesc;

			jnlpDesc = new JNLPDescriptor(ppldReader);
			String updaterVersion = jnlpDesc.getApplicationDesc().getPackageVersion();
			// Closing the stream from forceCloseAllOpenStreams while JNLPDescriptor is still
			// reading makes the read fail. That failure falls into the catches below and returns
			// "".
			ppldInStream.close();

			return updaterVersion;
		} catch (IOException ioe) {
			String msg = "Checked but could not reach remote updater PPLD version at: " + updaterPPLDURL.toString();
			log.info(msg);
		} catch (JNLPParseException jpe) {
			String msg = "JNLPParseException encountered when checking remote updater PPLD version at: "
				+ updaterPPLDURL.toString();
			log.warn(msg);
		} catch (Exception e) {
			String msg = "Checked but could not reach remote updater PPLD version at: " + updaterPPLDURL.toString();
			log.info(msg);
		} finally {
			forceCloseAllOpenStreams();
		}

		return "";
	}

	/**
	 * Fires an UpdatesFound event.
	 * 
	 * @param ufe the UpdatesFoundEvent to be fired
	 */
	protected void fireUpdatesFound(UpdatesFoundEvent ufe) {
		eventSupportUpdatesFound.fireEvent(UpdatesFoundListener.class, "updatesFound", ufe);
	}

	/**
	 * Method forces all the open streams to close.
	 */
	protected void forceCloseAllOpenStreams() {
		try {
			if (ppldInStream != null) {
				ppldInStream.close();
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Method adds a listener.
	 * 
	 * @param listener the listener to be added
	 */
	public void addUpdatesFoundListener(UpdatesFoundListener listener) {
		eventSupportUpdatesFound.addEventListener(listener);
	}

	/**
	 * Method removes a listener.
	 * 
	 * @param listener the listener to be removed
	 */
	public void removeUpdatesFoundListener(UpdatesFoundListener listener) {
		eventSupportUpdatesFound.removeEventListener(listener);
	}

	/**
	 * Method gets the status of the AC adapter in a pad.
	 * 
	 * @return boolean false if running on battery; true if plugged in, if the AC state can't be
	 *         read, or if client is not running on a pad (or is in debug mode)
	 */
	public static boolean isPluggedIn() {
		// The AC file is read only on a pad outside debug mode; everywhere else the result is
		// true.
		if (Env.isPadOS() && !ClientManager.isDebugMode()) {
			boolean ret = true;
			FileReader acReader = null;
			BufferedReader buffReader = null;

			try {
				acReader = new FileReader(new File(AC_FILE));
				buffReader = new BufferedReader(acReader);
				// Only the first line is used, trimmed, and it must be exactly "1" or "0". Any
				// other value, a missing file or a read error yields true, so an unknown state is
				// never reported as on battery.
				String acValue = buffReader.readLine();
				acValue = (acValue == null) ? "" : acValue.trim();

				if (acValue.equals(AC_PLUGGED_IN)) {
					ret = true;
				} else if (acValue.equals(AC_NOT_PLUGGED_IN)) {
					ret = false;
				} else {
					log.warn("Unexpected value found in /proc/ac: " + acValue);
					ret = true;
				}
			} catch (FileNotFoundException e) {
				log.warn("Couldn't read AC state, the /proc/ac file was not found!");
				ret = true;
			} catch (IOException e) {
				log.warn("Exception while reading AC state file: " + e.getMessage());
				ret = true;
			} finally {
				if (acReader != null) {
					try {
						acReader.close();
					} catch (Exception e) {
					}
				}
			}

			return ret;
		}
		return true;
	}
}
