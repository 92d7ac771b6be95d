/*
 * Tracks file downloads for the browser program and records their history. One shared
 * DownloadManager keeps live DownloadTask objects in a map keyed by id. Each task streams a URL
 * through a browser view's asyncOpen callbacks into a local file. The history is kept as
 * "download" elements in the data of the data/Downloads page and saved after each change. Unless a
 * task is quiet, its progress also shows as a row in a popup menu on a system tray object, updated
 * on the Swing event thread. The callbacks run as onStartRequest, then onDataAvailable repeatedly,
 * then onStopRequest, which starts a thread that calls copyComplete and downloadComplete; a
 * successful copy is then handed to a PackageContentDispatcher.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.launch.InstallEvent;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.actions.ShowPepperPageAction;
import com.pelnono.platform.util.CopyListener;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.NumberFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.mozilla.jrex.io.JRexInputStream;
import org.mozilla.jrex.io.JRexStreamListener;

public class DownloadManager {
	static Log log = LogFactory.getLog("com.pelnono.platform.program");

	public static final int DOWNLOAD_ERROR = -1;
	public static final int TASK_UNKNOWN = -2;
	/**
	 * Negative sentinel values. LENGTH_UNKNOWN is each task's starting length until a
	 * Content-Length header parses, and while it holds, getPercentComplete answers "??" and the
	 * row shows bytes copied instead of a percentage.
	 */
	public static final int LENGTH_UNKNOWN = -3;

	/**
	 * Created lazily by getInstance on first use, then returned to every caller.
	 */
	private static DownloadManager singleton;

	/**
	 * A download with this content type is written into the package installer's pending-installs
	 * directory under its plain name, and typeToDisplay shows it as a Pepper package.
	 */
	public static final String PKGLIST_MIME_TYPE = "application/x-pepper-pkglist-file";

	private static final String CONTENT_LENGTH = "content-length";
	private static final String CONTENT_DISPOSITION = "content-disposition";
	private static final String EQUALS = "=";
	private static final String FORWARD_SLASH = "/";

	/**
	 * Keys into the program's message catalog, resolved through getMessage or
	 * MessageCatalog.getString when shown.
	 */
	private static final String DOWNLOADING_KEY = "Download.downloading";
	private static final String DOWNLOAD_COMPLETE = "Download.complete";

	private static final String NOT_INSTALLED_KEY_LINUX = "Download.PackageNotInstalledLinux";
	private static final String NOT_INSTALLED_KEY_WINDOWS = "Download.PackageNotInstalledWindows";
	private static final String NOT_INSTALLED_TITLE_KEY = "Download.PackageNotInstalled.title";

	private static final String UNKNOWN_ERROR_KEY = "Download.UnknownError";
	private static final String UNKNOWN_ERROR_TITLE_KEY = "Download.UnknownError.title";

	protected static final String VIEW_PAGE_KEY = "Download.complete.view";
	protected static final String VIEW_PAGE_TITLE_KEY = "Download.complete.view.title";
	protected static final String VIEW_PAGE_ERROR_KEY = "Download.complete.view.error";
	protected static final String VIEW_PAGE_ERROR_TITLE_KEY = "Download.complete.view.title.error";

	protected static final String DOWNLOAD_STATUS_DOWNLOADING = "Download.status.downloading";
	protected static final String DOWNLOAD_STATUS_COMPLETED = "Download.status.completed";
	protected static final String DOWNLOAD_STATUS_UNKNOWN = "Download.status.unknown";
	protected static final String DOWNLOAD_STATUS_ERROR = "Download.status.error";
	protected static final String DOWNLOAD_STATUS_PENDING = "Download.status.pending";
	protected static final String DOWNLOAD_STATUS_CANCELED = "Download.status.canceled";

	private static final String UNKNOWN_KEY = "Download.Type.Unknown";
	private static final String COMPRESSED_FILE_KEY = "Download.Type.CompressedFile";
	private static final String PEPPER_PKG_KEY = "Download.Type.PepperPackage";
	private static final String PDF_KEY = "Download.Type.PDF";
	private static final String WORD_DOC_KEY = "Download.Type.Word";
	private static final String POWERPOINT_KEY = "Download.Type.Powerpoint";
	private static final String EXCEL_KEY = "Download.Type.Excel";
	private static final String UNIX_ARCHIVE_KEY = "Download.Type.UnixArchive";
	private static final String APPLICATION_KEY = "Download.Type.Application";
	private static final String MP3_PLAYLIST_KEY = "Download.Type.MP3Playlist";
	private static final String MP3_AUDIO_KEY = "Download.Type.MP3Audio";
	private static final String AUDIO_PLAYIST_KEY = "Download.Type.AudioPlaylist";
	private static final String AUDIO_KEY = "Download.Type.Audio";
	private static final String JAVASCRIPT_KEY = "Download.Type.Javascript";
	private static final String VB_SCRIPT_KEY = "Download.Type.VBScript";
	private static final String TEXT_KEY = "Download.Type.Text";

	/**
	 * Names of the metadata pairs that downloadComplete passes to the PackageContentDispatcher,
	 * holding the task's referer and its URL.
	 */
	public static final String REFERER_STR = "referer";

	public static final String ORIGIN_STR = "origin";

	/**
	 * Every lookup passes this as the section and WEB_DOWNLOAD_PAGE as the page. addToDOM and
	 * updateDOM also compare it with the current section id to decide whether to refresh the view.
	 */
	public static final String WEB_TOC_PAGE = "data/Downloads";

	public static final String WEB_DOWNLOAD_PAGE = "data/Downloads";

	/**
	 * Element and attribute names of one saved download record; updateDOM and
	 * pkglistInstallComplete write the same names as literal strings.
	 */
	public static final String DOWNLOAD_EL = "download";

	public static final String ATTR_ID = "id";

	public static final String ATTR_TITLE = "title";

	public static final String ATTR_SIZE = "size";

	public static final String ATTR_PERCENT = "percent";

	public static final String ATTR_STATUS = "status";

	public static final String ATTR_URL = "url";

	public static final String ATTR_PEPPER_URL = "pepperURL";

	public static final String ATTR_DEST_PKG = "destPkg";

	public static final String ATTR_LOCATION = "location";

	public static final String ATTR_REFERER = "referer";

	public static final String ATTR_TYPE = "type";

	public static final String ATTR_CONTENT_TYPE = "contentType";

	public static final String ATTR_DATE = "date";

	public static final String ATTR_TIMESTAMP = "time";

	/**
	 * Maps task id strings to DownloadTask. Entries are added by downloadURL and removed only by
	 * the event-thread code queued in updateSystemTray.
	 */
	private HashMap tasks;

	/**
	 * Built once, by the first download that is not quiet, and reused afterwards; initDownload
	 * adds it to the tray whenever no object with DOWNLOAD_TRAY_ID is present.
	 */
	private SystemTrayObject trayObject = null;

	/**
	 * Popup holding the close item and one DownloadMenuItem per task; DownloadMenuItem's open
	 * listener hides it directly.
	 */
	DownloadMenu trayMenu = null;

	static final String DOWNLOAD_TRAY_ID = "DownloadTrayObject";

	private DownloadManager() {
		tasks = new HashMap();
	}

	public static DownloadManager getInstance() {
		if (singleton == null) {
			singleton = new DownloadManager();
		}
		return singleton;
	}

	/**
	 * Ids that are not tracked, including finished tasks already removed from the map, report
	 * false.
	 */
	public boolean isRunning(String taskId) {
		DownloadTask task = (DownloadTask) tasks.get(taskId);

		if (task != null) {
			if (task.isRunning()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A live task's percent comes from getPercentComplete, where "??" (length unknown) counts as
	 * 0. Otherwise the saved element's percent attribute is read, and with neither the value stays
	 * 0. Example: length 2000 with 1500 bytes copied gives "75", so false; an element saved with
	 * "100" gives true.
	 */
	public boolean isComplete(String taskId) {
		DownloadTask task = (DownloadTask) tasks.get(taskId);
		int percentComplete = 0;

		if (task != null) {
			String livePc = task.getPercentComplete();
			percentComplete = "??".equals(livePc) ? 0 : Integer.parseInt(livePc);
		} else {
			Element taskEl = getTaskFromDOM(null, taskId);

			if (taskEl != null) {
				String pc = taskEl.getAttributeValue(ATTR_PERCENT);
				percentComplete = Integer.parseInt(pc);
			}
		}
		return percentComplete >= 100;
	}

	/**
	 * With a null document, the downloads page of the currently visible program is used and loaded
	 * first if needed. Download children are scanned for a matching id, and null is returned when
	 * none matches or when any exception is logged.
	 */
	private Element getTaskFromDOM(Document jdom, String taskId) {
		try {
			if (jdom == null) {
				Page page = null;

				page = ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getPage(WEB_TOC_PAGE,
				WEB_DOWNLOAD_PAGE);

				if (!page.isLoaded()) {
					page.load();
				}
				jdom = page.getPageData();
			}

			// Every reader and writer of this page data in the class locks the Document itself, so
			// scans don't interleave with additions or removals.
			synchronized (jdom) {
				Element root = jdom.getRootElement();

				List downloadElList = root.getChildren(DOWNLOAD_EL);

				int size = downloadElList.size();

				Element downloadEl = null;

				String fileName = null;
				String pepperURL = null;

				for (int i = 0; i < size; i++) {
					downloadEl = (Element) downloadElList.get(i);
					if (downloadEl.getAttributeValue(ATTR_ID).equals(taskId)) {
						// A detached copy is returned so the caller can read it after the lock is
						// released, unaffected by later edits to the page.
						return (Element) downloadEl.clone();
					}
				}
				return null;
			}
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Untracked ids, including completed ones, read as "0" rather than their saved percent.
	 */
	public String getPercentComplete(String downloadId) {
		DownloadTask task = (DownloadTask) tasks.get(downloadId);

		if (task == null) {
			return "0";
		}
		return task.getPercentComplete();
	}

	/**
	 * Untracked ids get the literal "Error", not a catalog message.
	 */
	public String getStatus(String downloadId) {
		DownloadTask task = (DownloadTask) tasks.get(downloadId);

		if (task == null) {
			return "Error";
		}
		return task.getStatus();
	}

	/**
	 * Builds the tray object with the static downloading icon and attaches the popup. The object
	 * is not put into the tray here; that happens in initDownload.
	 */
	private void initTrayObject(AbstractPepperProgram browserProgram) {
		trayObject = new SystemTrayObject(DOWNLOAD_TRAY_ID, "Downloading..", new ImageIcon(getClass().getResource(
		"/resources/icons/downloading_static.gif")));

		trayMenu = new DownloadMenu(browserProgram);
		trayObject.setMenu(trayMenu);
	}

	/**
	 * Queued on the event thread. It drops the task from the map, shows the popup if it is hidden
	 * so the row's final state is visible, and removes the tray object once no tasks remain.
	 * Called from stopDownload and downloadComplete.
	 */
	private void updateSystemTray(final DownloadTask task) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				int remaining;
				// Locks the manager, the same monitor the synchronized methods use, so the removal
				// and the remaining count can't race with downloadURL adding a task.
				synchronized (DownloadManager.this) {
					tasks.remove(task.getId());
					remaining = tasks.size();
				}

				boolean menuVisible = trayMenu.isVisible();

				if (!menuVisible) {
					trayObject.showMenu();
				}

				if (remaining == 0) {
					// We're not doing any longer downloads so no need to show the menu.
					task.getBrowserProgram().getGSP().getSystemTray().remove(DOWNLOAD_TRAY_ID);
				}
			}
		});
	}

	public SystemTrayObject getTrayObject() {
		return trayObject;
	}

	/**
	 * Creates and registers a task. When requestInProgress is false the task runs on a new thread,
	 * where run calls initDownload(false) and the request is issued. Quiet mode skips the tray
	 * object and the status-line message, and the task gets no menu row.
	 */
	public synchronized DownloadTask downloadURL(String contentType, String url,
	AbstractPepperProgram browserProgram, boolean requestInProgress, String destPackageType, boolean quietMode) {
		// The tray object and trayMenu must exist before the event-thread code queued by
		// initDownload adds this task's row to them.
		if (!quietMode) {
			if (trayObject == null) {
				initTrayObject(browserProgram);
			}
		}

		DownloadTask task = new DownloadTask(contentType, url, browserProgram, destPackageType, quietMode);

		tasks.put(task.getId(), task);

		if (!requestInProgress) {
			// Just set this thing off and have it download the url - otherwise
			// the calling object will just start it.

			Thread t = new Thread(task);

			t.start();
		}

		if (!quietMode) {
			GuiServicesProvider provider = ClientManager.getInstance().getGuiServicesProvider();
			String message = browserProgram.getMessage(DOWNLOADING_KEY);
			provider.writeStatus(message);
		}
		return task;
	}

	/**
	 * Stops every running task, strips all download elements from this program's downloads page,
	 * saves the page and optionally refreshes the view. Stopped tasks stay in the map. Any
	 * exception is logged rather than thrown.
	 */
	public synchronized void removeAllDownloads(AbstractPepperProgram browserProgram, boolean refresh) {
		try {
			stopAllDownloads();

			Page downloadPage = null;

			downloadPage = browserProgram.getPage(WEB_TOC_PAGE, WEB_DOWNLOAD_PAGE);

			if (!downloadPage.isLoaded()) {
				downloadPage.load();
			}

			Document doc = downloadPage.getPageData();

			synchronized (doc) {
				Element rootEl = doc.getRootElement();

				rootEl.removeChildren(DOWNLOAD_EL);
			}

			downloadPage.save();

			if (refresh) {
				browserProgram.refreshCurrentPage();
			}

			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
				}
			});
		} catch (Exception e) {
			log.error("Error removing downloads", e);
		}
	}

	/**
	 * Stops only tasks whose isRunning flag is set; entries stay in the map. Runs while
	 * removeAllDownloads holds the manager lock.
	 */
	private void stopAllDownloads() {
		Iterator iter = tasks.keySet().iterator();

		DownloadTask task = null;

		while (iter.hasNext()) {
			task = (DownloadTask) tasks.get(iter.next());

			if (task != null && task.isRunning()) {
				task.stop();
			}
		}
	}

	/**
	 * A null or empty id array does nothing. Each tracked task is stopped and handed to
	 * updateSystemTray, which later drops it from the map. With delete set, matching saved
	 * elements are removed even for ids no longer tracked. The cancel link calls this with delete
	 * true and refresh false.
	 */
	public synchronized void stopDownload(AbstractPepperProgram browserProgram, String[] taskIds, boolean delete,
	boolean refresh) {
		if (taskIds == null || taskIds.length == 0) {
			return;
		}

		DownloadTask task = null;

		for (int i = 0; i < taskIds.length; i++) {
			task = (DownloadTask) tasks.get(taskIds[i]);
			if (task != null) {
				task.stop();
				updateSystemTray(task);
			}
		}

		if (delete) {
			removeFromDOM(browserProgram, taskIds);
		}
		if (refresh) {
			browserProgram.refreshCurrentPage();
		}
	}

	/**
	 * Resolves this program's downloads page; if getPage returns null the failure is only logged.
	 */
	void removeFromDOM(AbstractPepperProgram browserProgram, String[] taskIds) {
		Page downloadPage = null;

		downloadPage = browserProgram.getPage(WEB_TOC_PAGE, WEB_DOWNLOAD_PAGE);

		if (downloadPage != null) {
			removeFromDOM(downloadPage, taskIds);
		} else {
			log.error("couldn't find downloads page in package:" + browserProgram.getPackageId());
		}
	}

	/**
	 * Returns {location + "/" + title, pepperURL} from the saved element; for example location
	 * "/home/u/dl" and title "a.zip" give "/home/u/dl/a.zip". If there is no element, the
	 * exception is logged and both entries stay null.
	 */
	public String[] getOpenInfo(String taskId) {
		String[] results = new String[2];

		try {
			Element taskEl = getTaskFromDOM(null, taskId);

			String fileName = taskEl.getAttributeValue(ATTR_LOCATION) + "/" + taskEl.getAttributeValue(ATTR_TITLE);
			String pepperURL = taskEl.getAttributeValue(ATTR_PEPPER_URL);

			results[0] = fileName == null ? "" : fileName;
			results[1] = pepperURL == null ? "" : pepperURL;
		} catch (Exception e) {
			log.error(e);
		}
		return results;
	}

	/**
	 * Removes the first element matching each id, then saves the page directly rather than through
	 * SecurePageSaver. Exceptions are logged.
	 */
	private void removeFromDOM(Page page, String[] taskIds) {
		try {
			if (!page.isLoaded()) {
				page.load();
			}

			Document jdom = page.getPageData();

			synchronized (jdom) {
				Element root = jdom.getRootElement();

				List downloadElList = null;
				int size = 0;
				String theTaskId = null;
				Element downloadEl = null;

				for (int j = 0; j < taskIds.length; j++) {
					theTaskId = taskIds[j];
					// The child list is fetched again for each id because removeContent changes
					// it. The break after a removal keeps the inner loop from indexing past the
					// shortened list.
					downloadElList = root.getChildren(DOWNLOAD_EL);

					size = downloadElList.size();

					downloadEl = null;

					for (int i = 0; i < size; i++) {
						downloadEl = (Element) downloadElList.get(i);
						if (downloadEl.getAttributeValue(ATTR_ID).equals(theTaskId)) {
							root.removeContent(downloadEl);
							break;
						}
					}
				}
			}
			page.save();
		} catch (Exception e) {
			log.error("Error removing download from DOM", e);
		}
	}

	/**
	 * Runs on the thread onStopRequest starts, through copyComplete. For a task that is not quiet,
	 * it queues the tray update and writes the final percent and status to the saved element. Copy
	 * status 1 hands the file to a PackageContentDispatcher. A PepperProgramException shows an
	 * OS-specific "not installed" dialog, and any other exception shows a generic error dialog;
	 * both mark the row "Add failed".
	 */
	protected void downloadComplete(DownloadTask task, int copyStatus) {
		if (!task.isQuietMode()) {
			updateSystemTray(task);
			updateDOM(task, copyStatus, false);
		}
		if (copyStatus == 1 && task != null) {
			try {
				List metadata = new ArrayList();

				// The referer and the task URL travel with the content as named metadata for the
				// dispatcher.
				NameValue nv = new NameValue(REFERER_STR, task.getReferer());
				metadata.add(nv);
				nv = new NameValue(ORIGIN_STR, task.getLocation());
				metadata.add(nv);

				PackageContentDispatcher dispatcher = new PackageContentDispatcher(task, metadata);

				// Run directly on this thread, so a failure surfaces in the catch blocks below.
				dispatcher.run();
			} catch (PepperProgramException e) {
				log.info("package not found for download url=" + task.getLocation());
				ClientManager.getInstance().getGuiServicesProvider();
				// The current program supplies the localized messages and owns the dialog's frame.
				final AbstractPepperProgram program = ClientManager.getInstance().getCurrentProgram();

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						// Quiet tasks never get a row, so the null check keeps the error path
						// working for them.
						if (task.getMenuItem() != null) {
							task.getMenuItem().removeCancel("Add failed", Color.red);
						}
						String message = null;

						if (Env.isWindows()) {
							message = program.getMessage(NOT_INSTALLED_KEY_WINDOWS);
						} else {
							message = program.getMessage(NOT_INSTALLED_KEY_LINUX);
						}
						String title = program.getMessage(NOT_INSTALLED_TITLE_KEY);
						JOptionPane.showMessageDialog(program.getMainFrame(), message, title,
						JOptionPane.ERROR_MESSAGE);
					}
				});
				return;
			} catch (Exception e) {
				log.error("Unknown error", e);
				ClientManager.getInstance().getGuiServicesProvider();
				final AbstractPepperProgram program = ClientManager.getInstance().getCurrentProgram();

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						if (task.getMenuItem() != null) {
							task.getMenuItem().removeCancel("Add failed", Color.red);
						}
						String message = program.getMessage(UNKNOWN_ERROR_KEY);
						String title = program.getMessage(UNKNOWN_ERROR_TITLE_KEY);
						JOptionPane.showMessageDialog(program.getMainFrame(), message, title,
						JOptionPane.ERROR_MESSAGE);
					}
				});
				return;
			}
		}
	}

	/**
	 * Inserts a placeholder record when a task starts: id, "0" percent and size, pending status,
	 * and empty location, pepperURL, destPkg, referer and type. Its title is the URL's path, or
	 * the raw string if it does not parse. updateDOM later finds the record by id and fills in the
	 * real values.
	 */
	private synchronized void addToDOM(DownloadTask task) {
		try {
			AbstractPepperProgram browserProgram = task.getProgram();
			Page page = browserProgram.getPage(WEB_TOC_PAGE, WEB_DOWNLOAD_PAGE);

			if (!page.isLoaded()) {
				page.load();
			}

			Document jdom = page.getPageData();

			synchronized (jdom) {
				Element root = jdom.getRootElement();

				Element downloadEl = new Element(DOWNLOAD_EL);
				// set original size to be zero since it is unknown at this point and length
				// will be set later, only update what may change or is unknown at this point

				downloadEl.setAttribute(ATTR_ID, task.getId());
				downloadEl.setAttribute(ATTR_PERCENT, "0");
				downloadEl.setAttribute(ATTR_STATUS, browserProgram.getMessage(DOWNLOAD_STATUS_PENDING));

				String name = task.getURLString();

				URL url = null;

				// If the string does not parse as a URL, the raw string is kept as title and url.
				try {
					url = new URL(task.getURLString());
					name = url.getPath();
				} catch (Exception e) {
					log.warn("couldn't make URL from " + task.getURLString());
				}

				downloadEl.setAttribute(ATTR_TITLE, name);
				downloadEl.setAttribute(ATTR_SIZE, "0");
				downloadEl.setAttribute(ATTR_REFERER, "");

				downloadEl.setAttribute(ATTR_LOCATION, "");
				downloadEl.setAttribute(ATTR_PEPPER_URL, "");
				downloadEl.setAttribute(ATTR_DEST_PKG, "");

				if (url != null) {
					downloadEl.setAttribute(ATTR_URL, url.toExternalForm());
				} else {
					downloadEl.setAttribute(ATTR_URL, task.getURLString());
				}

				Date now = new Date();
				// The date is stored formatted for display, and the timestamp as epoch
				// milliseconds.
				downloadEl.setAttribute(ATTR_DATE, DateFormat.getDateTimeInstance().format(now));
				downloadEl.setAttribute(ATTR_TIMESTAMP, String.valueOf(now.getTime()));
				downloadEl.setAttribute(ATTR_TYPE, "");

				// Inserted at index 0, so the newest download comes first in the page data.
				root.addContent(0, downloadEl);
			}

			// doPrivileged makes the save run with this class's permissions instead of those of
			// the callers on the stack.
			AccessController.doPrivileged(new SecurePageSaver(page));

			// Refreshes only when this program is the visible one and it is showing the downloads
			// section.
			if (ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getPackageId()
			.equals(browserProgram.getPackageId())
			&& WEB_TOC_PAGE.equals(browserProgram.getCurrentSection().getId())) {
				browserProgram.refreshCurrentPage();
			}
		} catch (Exception e) {
			log.error("error adding to DOM", e);
		}
	}

	/**
	 * After a package list installs, finds the first package registered as "browser". If it is
	 * running, every record whose title equals the installed list file's name has its location set
	 * to the installer's installed directory. The page is saved only when at least one record
	 * matched.
	 */
	public synchronized void pkglistInstallComplete(InstallEvent event) {
		try {
			List browserList = PackageLocator.findPackages("browser");

			if (browserList.size() == 0) {
				log.error("Browser package not installed so can't update downloads page");
				return;
			}

			NameValue nv = (NameValue) browserList.get(0);
			String packageID = (String) nv.getValue();

			AbstractPepperProgram app = ProcessMgr.getInstance().getPackage(packageID);

			if (app == null) {
				log.debug("Browser package not running so can't update downloads page");
				return; // package no longer running so no need to update page
			}

			Page page = app.getPage(WEB_TOC_PAGE, WEB_DOWNLOAD_PAGE);

			if (!page.isLoaded()) {
				page.load();
			}

			Document jdom = page.getPageData();
			boolean found = false;

			synchronized (jdom) {
				Element root = jdom.getRootElement();

				List downloadElList = root.getChildren(DOWNLOAD_EL);

				String fileName = event.getPackageListFile().getName();

				int size = downloadElList.size();

				for (int i = 0; i < size; i++) {
					Element downloadEl = (Element) downloadElList.get(i);
					if (downloadEl.getAttributeValue("title").equals(fileName)) {
						downloadEl.setAttribute("location", ClientManager.getInstance().getPackageInstaller()
						.getInstalledDir().getPath().replace('\\', '/'));
						found = true;
					}
				}
			}
			if (found) {
				AccessController.doPrivileged(new SecurePageSaver(page));
			}
		} catch (Exception e) {
			log.error("Error updating DOM for pkglistInstallComplete", e);
		}
	}

	/**
	 * Only marks the row "Add failed" in red. Quiet tasks have no row and are skipped.
	 */
	public void pageCreationError(final DownloadTask task, Exception e, AbstractPepperProgram destProg) {
		if (!task.isQuietMode()) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					task.getMenuItem().removeCancel("Add failed", Color.red);
				}
			});
		}
	}

	/**
	 * Stores pepperURL, when it is not null, and the destination package title in the matching
	 * record, saving only if the record was found. The row is then updated on the event thread.
	 */
	synchronized void pageCreated(final DownloadTask task, final String pepperURL, final String pageId,
	final String sectionId, final Object pageArg, final AbstractPepperProgram destinationProg) {
		try {
			Page page = task.getProgram().getPage(WEB_TOC_PAGE, WEB_DOWNLOAD_PAGE);

			if (!page.isLoaded()) {
				page.load();
			}

			Document jdom = page.getPageData();
			boolean found = false;

			synchronized (jdom) {
				Element root = jdom.getRootElement();

				List downloadElList = root.getChildren(DOWNLOAD_EL);

				int size = downloadElList.size();

				Element downloadEl = null;

				for (int i = 0; i < size; i++) {
					downloadEl = (Element) downloadElList.get(i);
					if (downloadEl.getAttributeValue(ATTR_ID).equals(task.getId())) {
						if (pepperURL != null) {
							downloadEl.setAttribute(ATTR_PEPPER_URL, pepperURL);
						}
						downloadEl.setAttribute(ATTR_DEST_PKG, destinationProg.getPackageTitle());
						found = true;
						break;
					}
				}
			}
			if (found) {
				AccessController.doPrivileged(new SecurePageSaver(page));
			}
		} catch (Exception e) {
			log.error("Error updating DOM for pageCreated for task:" + task.getId() + " pepperURL=" + pepperURL, e);
		}
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				if (pepperURL != null) {
					if (pepperURL.startsWith("pepper://")) {
						task.getMenuItem().showOpen(// set the menu item so we can show that the download is complete
						new ShowPepperPageAction(destinationProg.getPackageId(), "Open", pageId, sectionId, pageArg));
					} else {
						task.getMenuItem().showOpen(new AbstractAction("Open") {

							public void actionPerformed(ActionEvent event) {
								log.debug("calling showWebPage on url=" + pepperURL);
								destinationProg.getGSP().showWebPage(destinationProg, pepperURL, sectionId);
							}
						});
					}
				} else {
					task.getMenuItem().removeCancel("Finished", Color.green);//  set the menu item so we can show that the download is complete
				}
			}
		});
	}

	/**
	 * With firstUpdate (called from onStartRequest once headers are read), the record gets the
	 * destination file name, size, referer, location, content type, URL and display type.
	 * Otherwise (from downloadComplete) only percent "100" and the task's status are written.
	 * Afterwards the view is refreshed for the visible program, as described below.
	 */
	synchronized void updateDOM(DownloadTask task, int copyStatus, boolean firstUpdate) {
		try {
			Page page = task.getProgram().getPage(WEB_TOC_PAGE, WEB_DOWNLOAD_PAGE);

			if (!page.isLoaded()) {
				page.load();
			}

			Document jdom = page.getPageData();
			boolean found = false;
			synchronized (jdom) {
				Element root = jdom.getRootElement();
				List downloadElList = root.getChildren(DOWNLOAD_EL);
				int size = downloadElList.size();

				Element downloadEl = null;

				for (int i = 0; i < size; i++) {
					downloadEl = (Element) downloadElList.get(i);
					if (downloadEl.getAttributeValue("id").equals(task.getId())) {
						if (firstUpdate) {
							downloadEl.setAttribute("id", task.getId());
							downloadEl.setAttribute("percent", "0");
							downloadEl.setAttribute("status", task
							.getProgram().getMessage(DOWNLOAD_STATUS_DOWNLOADING));
							String name = task.getDestinationFileName();
							downloadEl.setAttribute("title", name);
							// When no Content-Length arrived, getLength returns LENGTH_UNKNOWN, so
							// the stored size is "-3".
							downloadEl.setAttribute("size", Long.toString(task.getLength()));
							downloadEl.setAttribute("referer", (task.getReferer() == null) ? "" : task.getReferer());

							String contentType = task.getContentType();

							// set if its a pepper package
							if ((contentType != null) && contentType.equals(PKGLIST_MIME_TYPE)) {
								// Package lists are recorded in the pending-installs directory,
								// matching where fileFromName writes them.
								downloadEl.setAttribute("location", ClientManager
								.getInstance().getPackageInstaller().getPendingInstallsDir().getPath()
								.replace('\\', '/'));
							} else {
								downloadEl.setAttribute("location", task.getDirPath().replace('\\', '/'));
							}
							downloadEl.setAttribute("contentType", (contentType == null) ? "" : contentType);
							downloadEl.setAttribute("url", task.getURL().toExternalForm());
							String typeToDisplay = typeToDisplay(task.getContentType(), task.getProgram()
							.getMessageCatalog());
							downloadEl.setAttribute("type", typeToDisplay);
						} else {
							downloadEl.setAttribute("percent", "100");
							downloadEl.setAttribute("status", task.getStatus());
						}
						found = true;
						break;
					}
				}
			}
			if (found) {
				AccessController.doPrivileged(new SecurePageSaver(page));
				// test if we need to update the page
				if (ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getPackageId()
				.equals(task.getProgram().getPackageId())) {
					// Only applies when the task's program is visible. The first update refreshes
					// when the downloads section is current; later updates refresh only if this
					// task's monitor component exists and is visible.
					Component comp = task.getProgram().getComponent("monitorComponent-" + task.getId());
					if (firstUpdate && task.getProgram().getCurrentSection().getId().equals(WEB_TOC_PAGE)) {
						task.getProgram().refreshCurrentPage();
					} else if (comp != null && comp.isVisible()) {
						task.getProgram().refreshCurrentPage();
					}
				}
			}
		} catch (Exception e) {
			log.error("Error updating DOM for task:" + task.getId(), e);
		}
	}

	/**
	 * reset clears all rows and puts back the close item and a separator; initDownload calls it
	 * when the tray object is being added anew.
	 */
	class DownloadMenu extends JPopupMenu {
		Action showAction = null;
		JMenuItem closeMenuItem = null;

		public DownloadMenu(AbstractPepperProgram browserProgram) {
			ImageIcon closeIcon = new ImageIcon(getClass().getResource("/resources/icons/close1.jpg"));
			closeMenuItem = new JMenuItem(browserProgram.getMessageCatalog().getString("Download.close"), closeIcon);
		}

		public void reset() {
			removeAll();
			add(closeMenuItem);
			addSeparator();
		}
	}

	/**
	 * One popup row per task: a text label on the left, and a Cancel link on the right that
	 * showOpen can replace with an Open link. After removeCancel sets dontCancel, clicks on the
	 * cancel label are ignored.
	 */
	class DownloadMenuItem extends JPanel {
		JLabel label = null;
		JLabel openLabel = null;

		JLabel cancelLabel = null;
		DownloadTask downloadTask = null;
		Action openAction = null;
		/**
		 * Returned by all three size getters, so every row has the same fixed size inside the
		 * popup.
		 */
		Dimension DIM = new Dimension(325, 31);
		JPanel leftLabelPanel = null;
		JPanel rightLabelPanel = null;
		boolean dontCancel = false;

		public DownloadMenuItem(DownloadTask task, String message) {
			Color bgColor = (Color) UIManager.get("Menu.background");
			Color fgColor = (Color) UIManager.get("Menu.foreground");
			setBackground(bgColor);
			setForeground(fgColor);
			setLayout(new PartitionLayout(false, "r,p", 10, 5, 10, "downloadMenu"));

			// this panel will always be 250 with the remaining left unused when there is no free space
			leftLabelPanel = new JPanel();
			leftLabelPanel.setBackground(bgColor);
			leftLabelPanel.setForeground(fgColor);
			leftLabelPanel.setLayout(new BorderLayout(0, 0));
			leftLabelPanel.setMinimumSize(new Dimension(250, 31));

			rightLabelPanel = new JPanel();
			rightLabelPanel.setBackground(bgColor);
			rightLabelPanel.setForeground(fgColor);
			rightLabelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

			downloadTask = task;

			label = new JLabel(message);
			label.setFont((Font) UIManager.get("MenuItem.font"));
			label.setBackground((Color) UIManager.get("MenuItem.background"));
			leftLabelPanel.add(label, BorderLayout.CENTER);

			// The anchor only gives the label link styling; the click itself is handled by the
			// mouse listener below.
			cancelLabel = new JLabel("<html><body><a href=\"http://www.vendor.example\">Cancel</a></body></html>");
			cancelLabel.setFont((Font) UIManager.get("MenuItem.font"));
			cancelLabel.setBackground((Color) UIManager.get("MenuItem.background"));
			cancelLabel.addMouseListener(new MouseAdapter() {

				// The task is stopped and the row updated right away on the event thread.
				// stopDownload runs on a new thread because it is synchronized on the manager,
				// which keeps the event thread from waiting on that lock; delete true removes the
				// saved record.
				public void mouseReleased(MouseEvent event) {
					if (dontCancel) {
						return;
					}
					final String id = downloadTask.getId();
					downloadTask.stop();
					removeCancel("", Color.red);
					setText("Download cancelled - " + downloadTask.friendlyFileName);

					Thread t = new Thread() {

						public void run() {
							DownloadManager.getInstance().stopDownload(
							downloadTask.getBrowserProgram(), new String[] {id}, true, false);
						}
					};

					t.start();
				}
			});

			openLabel = new JLabel("<html><body><a href=\"http://www.vendor.example\">Open</a></body></html>");
			openLabel.setFont((Font) UIManager.get("MenuItem.font"));
			openLabel.setBackground((Color) UIManager.get("MenuItem.background"));
			openLabel.addMouseListener(new MouseAdapter() {

				// The Open link appears only after showOpen has stored openAction, which then runs
				// on its own thread once the popup is hidden.
				public void mouseReleased(MouseEvent event) {
					log.debug("mouse released");
					trayMenu.setVisible(false);
					// the open action runs on its own thread
					Thread t = new Thread() {

						public void run() {
							openAction.actionPerformed(null);
						}
					};
					t.start();
				}
			});

			rightLabelPanel.add(cancelLabel);

			add(leftLabelPanel);
			add(rightLabelPanel);

		}

		public Dimension getPreferredSize() {
			return DIM;
		}

		public Dimension getMaximumSize() {
			return DIM;
		}

		public Dimension getMinimumSize() {
			return DIM;
		}
		/**
		 * Sets dontCancel and turns the cancel link into plain status text in the given color; an
		 * empty message clears it. Completion and error paths call it with "Adding...", "Finished"
		 * or "Add failed".
		 */
		public void removeCancel(String message, Color color) {
			dontCancel = true;
			cancelLabel.setText(message);
			cancelLabel.setForeground(color);
			rightLabelPanel.revalidate();
			rightLabelPanel.repaint();
		}

		/**
		 * Replaces the Cancel link with the Open link and keeps the action that the Open label's
		 * mouse listener will run.
		 */
		public void showOpen(Action openAction) {
			// this is set so that we can do the open
			rightLabelPanel.remove(cancelLabel);
			rightLabelPanel.add(openLabel);
			rightLabelPanel.revalidate();
			revalidate();
			repaint();
			this.openAction = openAction;
		}

		public void setText(String message) {
			label.setText(message);
		}

		private void handleCancel() {
			log.info("cancel pressed");
		}

		private void handleOpenButton() {
			log.info("open pressed");
		}
	}

	/**
	 * One download. run is the thread entry used by downloadURL. The JRexStreamListener callbacks
	 * receive the response from asyncOpen and write it to a file, and the CopyListener methods
	 * keep the byte count that drives the progress text. Once stop sets shouldStop, later
	 * callbacks abort.
	 */
	public class DownloadTask implements Runnable, CopyListener, JRexStreamListener {
		private String id;
		private long total = 0;
		/**
		 * Bytes written so far, updated through bytesCopied and read by getPercentComplete and
		 * getBytesCopied.
		 */
		private long current = 0;
		private String percentComplete;
		private boolean shouldStop = false;
		private File f;
		private String destFileName;
		private AbstractPepperProgram browserProgram;
		private String contentType = null;
		private URL theURL = null;
		private String urlString = null;
		private String name = null;
		String friendlyFileName = null;
		private String referer = null;
		private String contentDisposition = null;
		private String path = null;
		private long length = LENGTH_UNKNOWN;
		String formattedLength = null;

		private FileOutputStream fileOutputStream = null;
		private BufferedOutputStream bufOutputStream = null;
		/**
		 * Running byte count for the current request; onStartRequest resets it to 0.
		 */
		private int bytesCopied = 0;

		private String status = null;

		private boolean isRunning = false;
		private String destPackageType = null;

		private DownloadMenuItem menuItem = null;
		private boolean quietMode = false;
		/**
		 * Set when the output file can't be prepared or a write fails, so that onStopRequest
		 * reports failure even when the status code is 0.
		 */
		private boolean transferFailed = false;

		DownloadTask(String contentType, String url, AbstractPepperProgram browserProgram,
		String destPackageType, boolean quietMode) {
			log.debug("created downloadTask for contentType=" + contentType);
			// The id is the creation time in milliseconds, as a decimal string.
			id = "" + System.currentTimeMillis();
			this.contentType = contentType;
			this.urlString = url;
			this.browserProgram = browserProgram;
			this.destPackageType = destPackageType;
			this.quietMode = quietMode;
		}

		AbstractPepperProgram getBrowserProgram() {
			return browserProgram;
		}

		public String getDestPackageType() {
			return destPackageType;
		}

		public boolean isRunning() {
			return isRunning;
		}

		public boolean isQuietMode() {
			return quietMode;
		}

		public void run() {
			initDownload(false);
		}

		DownloadMenuItem getMenuItem() {
			return menuItem;
		}

		/**
		 * Inits the Download. If the request is in progress, then it will not
		 * ask the webbrowser to asynchronously open the request (we are likely
		 * already doing the open).
		 *
		 * @param requestInProgress boolean
		 */
		public void initDownload(boolean requestInProgress) {
			try {
				if (!quietMode) {
					// Queued UI work: derives the display name from the URL path and builds the
					// row. If no tray object with DOWNLOAD_TRAY_ID is present, the menu is reset
					// and the tray object added; otherwise an open popup is hidden before the row
					// is added. The popup is then shown.
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							friendlyFileName = urlString;

							URL url = null;

							try {
								url = new URL(friendlyFileName);
								friendlyFileName = url.getPath();
							} catch (Exception e) {
								log.warn("couldn't make URL from " + urlString);
							}

							if (friendlyFileName.length() > 30) {
							}
							menuItem = new DownloadMenuItem(DownloadTask.this, "Download pending for " + friendlyFileName);

							if (browserProgram.getGSP().getSystemTray().getSystemTrayObject(DOWNLOAD_TRAY_ID) == null) {
								trayMenu.reset();
								trayMenu.add(menuItem);
								browserProgram.getGSP().getSystemTray().add(trayObject);
							} else {
								if (trayMenu.isVisible()) {
									trayMenu.setVisible(false);
								}
								trayMenu.add(menuItem);
							}
							trayObject.showMenu();
						}
					});
				}

				// Marked running before the request is issued, so stopAllDownloads sees the task.
				isRunning = true;

				if (!quietMode) {
					// The placeholder record must exist before onStartRequest, because updateDOM
					// only changes a record whose id matches.
					addToDOM(this);
				}

				// Ready to go so start the download.
				if (!requestInProgress) {
					// A task that is not quiet uses its own program's active view, falling back to
					// the visible program's. A quiet task takes the visible program's view through
					// getBrowserContainer.
					WebBrowserView view = null;
					if (!quietMode) {
						// Get a browser to do the actual copy.

						WebBrowserContainer container = browserProgram.getWebBrowserContainer();
						view = container.getActiveView();

						if (view == null) {
							view = browserProgram.getGSP().getVisibleProgram().
							getWebBrowserContainer().getActiveView();
						}
					} else {
						view = ClientManager.getInstance().getGuiServicesProvider()
						.getVisibleProgram().getBrowserContainer().getActiveView();
					}
					// asyncOpen makes the view call back onStartRequest, onDataAvailable and
					// onStopRequest on this listener.
					view.asyncOpen(urlString, this);
				}
			} catch (Exception e) {
				log.error("AsyncOpen error", e);
				isRunning = false;
			}
		}

		/**
		 * Returning true accepts the response body; false aborts it. The first stop check and a
		 * null connectionInfo both set percent "100" with a canceled or error status. A failure
		 * while preparing the file also sets transferFailed, so onStopRequest reports the download
		 * as failed.
		 */
		public boolean onStartRequest(String requestURI, int requestStatus, boolean isRequestPending,
		Object ctxt, Hashtable connectionInfo) {
			log.debug(
			"DownloadTask - onStartRequest uri=" + requestURI + " requestStatus=" + requestStatus + " isRequestPending=" + isRequestPending + " ctxt=" + ctxt);

			if (connectionInfo != null) {
				log.debug(connectionInfo.toString());
			}

			isRunning = true;

			bytesCopied = 0;

			setStatus(getProgram().getMessage(DOWNLOAD_STATUS_DOWNLOADING));

			if (shouldStop()) {
				setPercentComplete("100");
				setStatus(getProgram().getMessage(DOWNLOAD_STATUS_CANCELED));
				isRunning = false;
				return false;
			}

			try {
				try {
					urlString = requestURI;
					theURL = new URL(urlString);

					if (connectionInfo == null) {
						log.error("onStartRequest did not get a valid connectionInfo object - aborting");
						setPercentComplete("100");
						setStatus(getProgram().getMessage(DOWNLOAD_STATUS_ERROR));
						isRunning = false;
						return false;
					}

					// Header names are tried in two capitalizations because Hashtable lookups are
					// case-sensitive.
					contentDisposition = (String) connectionInfo.get("Content-Disposition");
					if (contentDisposition == null) {
						contentDisposition = (String) connectionInfo.get("content-disposition");
						// this is so we can pull out the friendly name ourselves
					}

					path = theURL.getPath();

					try {
						String theLen = (String) connectionInfo.get("Content-Length");

						if (theLen == null) {
							theLen = (String) connectionInfo.get("content-length");
						}
						// A missing or unparsable length leaves LENGTH_UNKNOWN in place.
						if (theLen != null) {
							length = Long.parseLong(theLen);
							formattedLength = NumberFormatter.formatBytes(length);
							log.debug("content-length=" + length);
						}
					} catch (Exception le) {
						// tried and failed
					}

					referer = (String) connectionInfo.get("Referer");

					// A content type of null or "*" given at creation is replaced by the
					// response's Content-Type.
					if (contentType == null || contentType.equals("*")) {
						contentType = (String) connectionInfo.get("Content-Type");
						log.debug("got contentType from URLConnection=" + contentType);
					}

					// Example: a Content-Disposition of attachment; filename="report.pdf" yields
					// report.pdf. Without that header, the path /files/a.zip yields a.zip.
					name = conjureName(contentDisposition, path);

					name = URLDecoder.decode(name);
					// keep only the last path element so the file stays in the target directory
					while (name.length() > 1 && (name.endsWith("/") || name.endsWith("\\"))) {
						name = name.substring(0, name.length() - 1);
					}
					int sepIdx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
					if (sepIdx != -1 && sepIdx < name.length() - 1) {
						name = name.substring(sepIdx + 1);
					}
					// A bare "." or ".." would name a directory, so it is replaced with "Unknown".
					if (name.equals("..") || name.equals(".")) {
						name = "Unknown";
					}
					if (name.length() > 30) {
						friendlyFileName = name;
					} else {
						friendlyFileName = name;
					}

					// Sets destFileName as a side effect, which the first updateDOM call below
					// stores as the record's title.
					f = fileFromName(contentType);

					if (f.getParent() != null) {
						File parentDir = new File(f.getParent());

						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}
					}
					if (!quietMode) {
						// Run only after the name, length and file are known, since the first
						// update writes them.
						updateDOM(this, 1, true);
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								if (length != LENGTH_UNKNOWN) {
									menuItem.setText(
									getPercentComplete() + "% of " + formattedLength + " - " + friendlyFileName);
								} else {
									menuItem.setText(
									NumberFormatter.formatBytes(getBytesCopied()) + " - " + friendlyFileName);
								}
							}
						});
					}

					// SecureFileOutputStreamCreator returns null when opening fails, so null is
					// turned into an IOException and reaches the error path below.
					fileOutputStream = (FileOutputStream) AccessController.doPrivileged(new SecureFileOutputStreamCreator(f));
					if (fileOutputStream == null) {
						throw new IOException("could not open " + f);
					}
					// Writes go through a 64 KiB buffer; onStopRequest flushes and closes both
					// streams.
					bufOutputStream = new BufferedOutputStream(fileOutputStream, 65536);

					return true;
				} catch (Exception e) {
					log.error("Download error", e);
					setPercentComplete("100");
					setStatus(getProgram().getMessage(DOWNLOAD_STATUS_ERROR));
					isRunning = false;
					transferFailed = true;
					return false;
				}
			} catch (Throwable e1) {
				throw e1;
			}
		}

		/**
		 * Reads up to count bytes into a new buffer and appends them to the file. Example: with
		 * length 4000 and 1000 bytes already written, a 1000-byte read raises current to 2000 and
		 * the row shows "50% of ...". Returning false after stop or a write error tells the view
		 * to abort.
		 */
		public boolean onDataAvailable(String requestURI, int requestStatus, boolean isRequestPending,
		Object ctxt, JRexInputStream in,  int off,int count) {

			if (shouldStop()) {
				return false;
			}
			int results = 0;
			byte[] buffer = new byte[count];

			try {
				results = in.read(buffer,0,count);
				// When the read returns -1, nothing is written and the row is not updated.
				if (results != -1) {
					bytesCopied += results;
					bufOutputStream.write(buffer, 0, results);
					bytesCopied(bytesCopied);

					if (!quietMode) {
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								if (!shouldStop()) {
									if (length != LENGTH_UNKNOWN) {
										menuItem.setText(
										getPercentComplete() + "% of " + formattedLength + " - " + friendlyFileName);
									} else {
										menuItem.setText(
										NumberFormatter.formatBytes(getBytesCopied()) + " - " + friendlyFileName);
									}
								}
							}
						});
					}
				}
			} catch (Exception e) {
				log.error("Download write error", e);
				transferFailed = true;
				return false;
			}
			return true;
		}

		/**
		 * Closes the streams, then reports the outcome. The finally block runs even when closing
		 * throws, so the row update and the completion thread still happen. A stopped task skips
		 * both, because the cancel path has already updated the row and the tray.
		 */
		public void onStopRequest(String requestURI, final int requestStatus, boolean isRequestPending,
		Object ctxt, final int statusCode) {
			log.debug("onStopRequest uri=" + requestURI + " requestStatus=" + requestStatus + " isRequestPending=" + isRequestPending + " ctxt=" + ctxt + " statusCode=" + statusCode);
			isRunning = false;
			// Computed before the streams are closed, from the status code and any failure flagged
			// in the earlier callbacks.
			final boolean succeeded = (statusCode == 0) && !transferFailed;
			try {
				if (bufOutputStream != null) {
					bufOutputStream.flush();
					bufOutputStream.close();
				}

				if (fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			} catch (Exception e) {
				log.error("Error Closing Stream", e);
				return;
			} finally {
				if (!quietMode && !shouldStop()) {
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							// A statusCode of 0 with no failed open or write counts as success and
							// is passed on as copy status 1; anything else becomes 0.
							String text = succeeded
							? "Download complete - " + friendlyFileName
							: "Download failed - " + friendlyFileName;

							menuItem.setText(text);
							if (succeeded) {
								menuItem.removeCancel("Adding...", Color.blue);
							} else {
								menuItem.removeCancel("", Color.red);
							}
						}
					});
				}

				// copyComplete leads to downloadComplete, which runs the package dispatcher and
				// synchronized page updates. A separate thread keeps that work off the stream
				// callback thread.
				Thread t = new Thread() {

					public void run() {
						copyComplete(succeeded ? 1 : 0);
					}
				};

				if (!shouldStop()) {
					t.start();
				}
			}
		}

		public AbstractPepperProgram getProgram() {
			return browserProgram;
		}

		public String getContentType() {
			return contentType;
		}

		public String getPath() {
			return path;
		}

		public long getLength() {
			return length;
		}

		public String getReferer() {
			return referer;
		}

		public String getName() {
			return name;
		}

		public URL getURL() {
			return theURL;
		}

		public String getURLString() {
			return urlString;
		}

		/**
		 * theURL is set by onStartRequest, so this is usable only after the response has started.
		 */
		public String getLocation() {
			return getURL().toString();
		}

		public File getFile() {
			return f;
		}

		/**
		 * A package list goes into the pending-installs directory under its exact name. Any other
		 * file goes into the directory chosen by getDirPath, through FileUtils.generateUniqueFile.
		 * Either way, destFileName records the resulting file's name.
		 */
		private File fileFromName(String contentType) {
			if ((contentType != null) && contentType.equals(PKGLIST_MIME_TYPE)) {
				File pendingInstallsDir = ClientManager.getInstance().getPackageInstaller().getPendingInstallsDir();
				File pkglistFile = new File(pendingInstallsDir, getName());
				destFileName = pkglistFile.getName();
				return pkglistFile;
			} else {
				String dirpath = getDirPath();
				File f = FileUtils.generateUniqueFile(new File(dirpath, getName()));
				destFileName = f.getName();
				return f;
			}
		}

		public String getDestinationFileName() {
			return destFileName;
		}

		public String getId() {
			return id;
		}

		/**
		 * Picks a default user directory from the lowercase extension of the name. Example:
		 * "Song.MP3" gives "mp3", which goes to directory 2 if the audio player lists it. Image
		 * extensions go to directory 1, and video to 3 when Media.isVideo accepts the extension.
		 * No extension, no match or a blank path gives directory 4.
		 */
		public String getDirPath() {
			String dirPath = null;
			String lower = getName().toLowerCase();
			AudioPlayer ap = ClientManager.getInstance().getAudioPlayer();
			List list = ap.getSupportedFileTypes();
			int idx = lower.lastIndexOf(".");
			if (idx != -1) {
				String ext = lower.substring(idx+1);
				if (list.contains(ext)) {
					dirPath = Env.getDefaultUserDirectory(2);
				} else if (lower.endsWith(".jpg") ||
						lower.endsWith(".jpeg") ||
						lower.endsWith(".gif") ||
						lower.endsWith(".png")) {
					dirPath = Env.getDefaultUserDirectory(1);
				} else if (Media.isVideo(ext)) {
					dirPath = Env.getDefaultUserDirectory(3);
				}
			}
			if (dirPath == null || dirPath.trim().length() <= 0) {
				dirPath = Env.getDefaultUserDirectory(4);
			}
			return dirPath;
		}

		public void setPercentComplete(String complete) {
			percentComplete = complete;
		}

		/**
		 * Computed from the live byte count, not from the value setPercentComplete stores.
		 * Example: length 4000 and current 1000 give (100*1000)/4000 = "25". A zero length gives
		 * "100", and results above 100 are capped.
		 */
		public String getPercentComplete() {
			long length = getLength();
			if (length == LENGTH_UNKNOWN) {
				return "??";
			} else if (length == 0) {
				return "100";
			}

			int complete = (int) ((100 * current) / length);

			if (complete > 100) {
				complete = 100;
			}
			return "" + complete;
		}

		/**
		 * Falls back lazily to the localized pending message until a status is set.
		 */
		public String getStatus() {
			if (status == null) {
				status = getProgram().getMessage(DOWNLOAD_STATUS_PENDING);
			}
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void copyStarted() {
		}

		public void bytesCopied(long bytesCopied) {
			current = bytesCopied;
		}

		public long getBytesCopied() {
			return current;
		}

		/**
		 * Sets the final status, completed for 1 and error otherwise, and then hands the task to
		 * downloadComplete on the calling thread.
		 */
		public void copyComplete(int status) {
			if (total == LENGTH_UNKNOWN) {
				total = current;
			}
			if (status == 1) {
				setPercentComplete("100");
				setStatus(getProgram().getMessage(DOWNLOAD_STATUS_COMPLETED));
			} else {
				setPercentComplete("100");
				setStatus(getProgram().getMessage(DOWNLOAD_STATUS_ERROR));
			}
			DownloadManager.getInstance().downloadComplete(this, status);
		}

		public boolean shouldStop() {
			return shouldStop;
		}

		/**
		 * Only sets flags and the canceled status. The request stops when the next callback sees
		 * shouldStop and returns false.
		 */
		public void stop() {
			isRunning = false;
			shouldStop = true;

			setStatus(getProgram().getMessage(DOWNLOAD_STATUS_CANCELED));
		}

		/**
		 * Both inputs null give "Unknown". The text after the first '=' in the disposition is used
		 * unless '=' is the last character; if it starts with a quote, its first and last
		 * characters are dropped. Otherwise the last path segment is used, or the whole path when
		 * it has no slash or ends with one.
		 */
		private String conjureName(String contentDisposition, String path) throws IOException {
			if ((contentDisposition == null) && (path == null)) {
				return "Unknown";
			}
			int idx = -1;
			if (contentDisposition != null) {
				idx = contentDisposition.indexOf(EQUALS);
			}
			if (idx != -1 && idx != contentDisposition.length() - 1) {
				String result = contentDisposition.substring(idx + 1);
				if (result.startsWith("\"")) {
					result = result.substring(1, result.length() - 1);
				}
				return result;
			} else {
				idx = path.lastIndexOf(FORWARD_SLASH);
				if (idx != -1 && idx != path.length() - 1) {
					return path.substring(idx + 1);
				} else {
					return path;
				}
			}
		}
	}

	/**
	 * Opens the output stream inside a privileged block. An IOException is logged and null is
	 * returned instead, so callers must check the result.
	 */
	private class SecureFileOutputStreamCreator implements PrivilegedAction {
		private File theFile;

		SecureFileOutputStreamCreator(File theFile) {
			this.theFile = theFile;
		}

		public Object run() {
			Object results = null;
			try {
				results = new FileOutputStream(theFile);
			} catch (IOException ioe) {
				log.error("IOException encountered by SecureFileOutputStreamCreator: " + ioe, ioe);
			}

			return results;
		}
	}
	/**
	 * Saves a page inside a privileged block; any exception is logged and not rethrown, and the
	 * result is always null.
	 */
	private class SecurePageSaver implements PrivilegedAction {
		private Page thePage;

		SecurePageSaver(Page thePage) {
			this.thePage = thePage;
		}

		public Object run() {

			try {
				thePage.save();
			} catch (Exception e) {
				log.error("Exception saving page encountered by SecurePageSaver: " + e, e);
			}

			return null;
		}
	}

	/**
	 * Maps a MIME type to a localized label: null gives the unknown label, the package-list type
	 * its own label, and otherwise the part before the first '/' picks a family. Example:
	 * "application/vnd.ms-excel" contains "excel" and gets the Excel label, while "image/png" is
	 * not mapped and shows the raw main type "image".
	 */
	private String typeToDisplay(String type, MessageCatalog catalog) {
		String result = catalog.getString(UNKNOWN_KEY);
		if (type != null) {
			if (type.equals(PKGLIST_MIME_TYPE)) {
				result = catalog.getString(PEPPER_PKG_KEY);
			} else {
				String main = type.substring(0, type.indexOf("/"));
				String sub = type.substring(type.indexOf("/") + 1, type.length());

				if (main.equals("application")) {
					// application/zip
					if (sub.equals("zip")) {
						result = catalog.getString(COMPRESSED_FILE_KEY);
					} else if (sub.equals("pdf")) {
						result = catalog.getString(PDF_KEY);
					} else if (sub.equals("msword") || sub.equals("rtf")) {
						result = catalog.getString(WORD_DOC_KEY);
					} else if (sub.indexOf("powerpoint") != -1) {
						result = catalog.getString(POWERPOINT_KEY);
					} else if (sub.indexOf("excel") != -1) {
						result = catalog.getString(EXCEL_KEY);
					} else if (sub.indexOf("tar") != -1) {
						result = catalog.getString(UNIX_ARCHIVE_KEY);
					} else {
						result = catalog.getString(APPLICATION_KEY);
					}
				} else if (main.equals("audio")) {
					if (sub.equals("mpegurl") || sub.equals("x-mpegurl")) {
						result = catalog.getString(MP3_PLAYLIST_KEY);
					} else if (sub.equals("mpeg") || sub.equals("mp3")) {
						result = catalog.getString(MP3_AUDIO_KEY);
					} else if (sub.equals("x-scpls")) {
						result = catalog.getString(AUDIO_PLAYIST_KEY);
					} else {
						result = catalog.getString(AUDIO_KEY);
					}
				} else if (main.equals("text")) {
					if (sub.equals("javascript")) {
						result = catalog.getString(JAVASCRIPT_KEY);
					} else if (sub.equals("vbscript")) {
						result = catalog.getString(VB_SCRIPT_KEY);
					} else {
						result = catalog.getString(TEXT_KEY);
					}
				} else {
					result = main;
				}
			}
		}
		return result;
	}
}
