/*
 * Hosts the browser views of one program. The Mozilla engine, driven through JRex, is started once
 * per process by init, which fills the static factory, window manager and tabbed browser fields
 * that every container shares; each instance keeps its own view-id list and its own cache of
 * Java-backed views. createView either wraps a JavaSection in a panel added as a card of the
 * program's TabbedSectionMgr, or waits for the engine and opens a Mozilla tab or window whose view
 * id is its JRex window id. getView checks the Java cache first and then the window manager, and
 * removeView, destroy and viewChange all resolve ids through it. addPackagePrefs does nothing
 * until the engine has started and init has finished.
 */
package com.pelnono.guiutils.mozilla;

import com.pelnono.guiutils.browser.JavaView;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.JavaSection;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.TabbedSectionMgr;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.JRexFactory;
import org.mozilla.jrex.event.window.WindowListener;
import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.ui.JRexCanvas;
import org.mozilla.jrex.window.JRexBrowserData;

/**
 * 
 * Represents a container of WebBrowserViews
 * 
 */
public class MozillaContainer implements WebBrowserContainer {

	static Log log = LogFactory.getLog("com.pelnono.guiutils.mozilla");

	private AbstractPepperProgram theProg = null;
	/**
	 * Ids of this container's views, held as strings. A Mozilla view id is its JRex window id,
	 * which is parsed back with Integer.parseInt. destroy drains this list.
	 */
	private ArrayList viewIDs;
	private static JRexFactory myFactory; // A Singleton factory class which provides access to instances
	// being used by JRex and XPCOM.
	private static MozillaWindowManagerImpl winManager; // implements the WebWindowManager interface
	private static MozillaTabbedBrowser tabbedBrowser; // Special JRex class for managing tabs within GUI
	/**
	 * Static, so once any container finishes init, later init calls on every container return at
	 * once; shutdown clears it.
	 */
	private static boolean inited = false;
	/**
	 * JRex peer id of the first window reported to the window listener, used as the parent of each
	 * new tab or window. It goes back to 0 when that window is disposed while the visible program
	 * is neither stopping nor deleting, and the next created window then takes its place.
	 */
	private static int initialWindowId = 0;
	/**
	 * Volatile because the polling loop in waitForEngineStart reads it, so a write from the thread
	 * running init becomes visible there.
	 */
	private static volatile boolean engineStarted = false;

	/**
	 * Maps view id to the JavaView built from a JavaSection. The JRex window manager does not know
	 * these views, so getView must look here first.
	 */
	private HashMap javaViews = null;

	// the mouse is on if this file exists
	private static String TMP_MOUSE_FILE = "/var/run/mouse";

	/**
	 * Does not start the engine; init must be called separately.
	 */
	public MozillaContainer(AbstractPepperProgram theProg) {
		this.theProg = theProg;
		this.viewIDs = new ArrayList();
		javaViews = new HashMap();
	}

	/**
	 * Each jrex.* system property keeps any non-blank value given at launch and otherwise gets a
	 * default. For example, with no jrex.gre.path and a pepper home of /opt/app/, the GRE path
	 * becomes /opt/app/jrex_gre and the profile path defaults to that same directory. Any
	 * exception is logged and leaves inited false, so a later call starts over.
	 */
	public void init() {

		if (inited) {
			return;
		}

		try {

			log.info("Starting XPCom engine..");
			// get jrex factory => ref to jrex factory and therein to XPCom engine
			System.setProperty("jrex.impl.file", "jrex.impl.pepper");

			myFactory = JRexFactory.getInstance();

			String jrexGrePath = System.getProperty("jrex.gre.path");
			if (jrexGrePath == null || jrexGrePath.trim().equals("")) {
				jrexGrePath = ClientManager.getInstance().getPepperHome() + "jrex_gre";
			}

			String jrexProfilePath = System.getProperty("jrex.profile.path");
			if (jrexProfilePath == null || jrexProfilePath.trim().equals("")) {
				jrexProfilePath = jrexGrePath;
			}

			String jrexProfileName = System.getProperty("jrex.profile.name");
			if (jrexProfileName == null || jrexProfileName.trim().equals("")) {
				jrexProfileName = ".JRex";
			}

			String jrexDomEnable = System.getProperty("jrex.dom.enable");
			if (jrexDomEnable == null || jrexDomEnable.trim().equals("")) {
				jrexDomEnable = "true";
			}
			// Enable DOM or JSObject wrapping
			System.setProperty("jrex.dom.enable", jrexDomEnable);
			System.setProperty("jrex.gre.path", jrexGrePath);
			System.setProperty("jrex.profile.path", jrexProfilePath);
			System.setProperty("jrex.profile.name", jrexProfileName);

			// A missing prefs.js is looked up only when the profile directory already exists; a
			// missing directory is just logged.
			File dotJRex = new File(jrexProfilePath, jrexProfileName);
			if (dotJRex.exists()) {
				File prefsFile = new File(dotJRex, "prefs.js");
				if (!prefsFile.exists()) {
					// preferences file not found - let PrefHelper locate one
					PrefHelper.findPrefFile(dotJRex);
				}
			} else {
				log.info(".JRex does not exists..");
			}

			if (log.isDebugEnabled()) {
				log.debug("jrex.gre.path=" + System.getProperty("jrex.gre.path"));
				log.debug("jrex.profile.path=" + System.getProperty("jrex.profile.path"));
				log.debug("jrex.profile.name=" + System.getProperty("jrex.profile.name"));
				String libPath = System.getProperty("java.library.path");
				log.debug("Library path is:" + libPath);
			}

			// jrex checks a system property called "mouse" to
			// tell if the touch screen is active
			if (Env.isPadOS()) { // check to see if the mouse is on or off
				try {
					File tempFile = new File(MozillaContainer.TMP_MOUSE_FILE);
					if (tempFile.exists()) {
						System.setProperty("mouse", "on");
					} else {
						System.setProperty("mouse", "off");
					}
				} catch (Exception fe) {
					log.error("error reading file:" + MozillaContainer.TMP_MOUSE_FILE, fe);
				}
			} else if (Env.isLinuxOS()) {
				// On Linux systems other than the pad OS the mouse is treated as on; on the
				// remaining platforms the property keeps its launch value.
				System.setProperty("mouse", "on");
			}

			log.info("starting jrex engine..");
			// engineStarted is set as soon as startEngine returns, before the window manager,
			// tabbed browser, listener and preferences are set up below.
			myFactory.startEngine();
			log.info("finished starting jrex engine..");
			engineStarted = true;
			winManager = (MozillaWindowManagerImpl) myFactory.getImplInstance("WindowManager");

			// always create the browser with no tabs in pepper because we are
			// supplying our own tabs using tabsection
			tabbedBrowser = winManager.createTheBrowser(2);

			winManager.addJRexWindowListener(new WindowListener() {
				public void windowCreated(int jrexPeerID) {
					log.debug("windowCreated: " + jrexPeerID);
					if (initialWindowId == 0) {
						initialWindowId = jrexPeerID;
					}
				}

				public void windowDisposing(int jrexPeerID) {
					AbstractPepperProgram currentProg = ClientManager.getInstance().getGuiServicesProvider()
							.getVisibleProgram();
					log.debug("windowDisposing: " + jrexPeerID + " for "
							+ currentProg.getPackageId());

					if (currentProg.isStopping() || currentProg.isDeleting()) {// program is closing
						log.debug("windowDisposing returning - program is closing");
					} else {
						// Forgetting the initial window lets the next windowCreated event supply a
						// new parent id. While the program is stopping or deleting, the id is
						// kept.
						if (jrexPeerID == initialWindowId) {
							initialWindowId = 0;
						}
					}
				}
			});

			setUserPreferences();

			// Outside Windows, pass focus lost on to the mozilla canvas so that
			// mozilla's focus and the AWT focus stay in step.
			if (!Env.isWindows())
			{
				KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				fm.addPropertyChangeListener(new MozillaFocusListener());
			}
			inited = true;

		} catch (Exception e1) {
			log.error("Error : Unable to start JRexFactoryEngine", e1);
		}
	}

	public static MozillaWindowManagerImpl getWindowManager() {
		return winManager;
	}

	public void addPackagePrefs(String packageId) throws Exception {
		String packageLower = packageId.toLowerCase();
		String packageSite = "pepper://" + packageLower;
		if (!isInitialized()) {
			log.error("can't add preference because engine not yet initialized");
			return;
		}

		final PrefHelper prefs = PrefHelper.getInstance();

		try {
			PrefHelper.loadPrefs();
		} catch (Exception e) {
			log.error("Exception loading preferences", e);
		}

		String grantedPrefName = "capability.principal." + packageLower + ".granted";
		String idPrefName = "capability.principal." + packageLower + ".id";
		String allowedSitesPrefName = "capability.policy.localfilelinks.sites";

		boolean addToFileList = true;
		boolean addXPConnect = true;
		// Stays null when the pref cannot be read, which makes the code below create the pref
		// instead of appending to it.
		String sites = null;
		try {
			sites = PrefHelper.getCharPref(allowedSitesPrefName);
			if (!StringUtils.isBlank(sites)) {
				// Tokens are compared exactly, so a listed site that differs only by case or a
				// trailing slash counts as absent.
				StringTokenizer tokenizer = new StringTokenizer(sites, " ");
				while (tokenizer.hasMoreTokens()) {
					String nextToken = tokenizer.nextToken();
					if (nextToken.equals(packageSite)) {
						addToFileList = false;
						break;
					}
				}
			}
		} catch (Exception es) {
			// ignore - the pref may not exist
		}

		if (addToFileList) {
			if (sites == null) {
				// add pref
				log.debug("adding pref " + allowedSitesPrefName + " = " + packageSite);
				prefs.setCharPref(allowedSitesPrefName, packageSite);
			} else {
				sites = sites + " " + packageSite;
				// modify pref
				log.debug("modifying pref " + allowedSitesPrefName + " = " + sites);
				prefs.setCharPref(allowedSitesPrefName, sites);
			}
		} else {
			log.debug("package already added to sitelist");
		}

		// If either principal pref is blank, both are rewritten. If reading throws, addXPConnect
		// keeps its default of true.
		try {
			addXPConnect = StringUtils.isBlank(PrefHelper.getCharPref(grantedPrefName))
					|| StringUtils.isBlank(PrefHelper.getCharPref(idPrefName));
		} catch (Exception ee) {
			// ignored - a missing pref causes an exception rather than null
		}

		if (addXPConnect) {
			log.debug("settings security pref for " + packageId);
			prefs.setCharPref(grantedPrefName, "UniversalXPConnect");
			prefs.setCharPref(idPrefName, packageSite);
		} else {
			log.debug("security pref already set for " + packageId);
		}

		// Nothing is saved when both the site list and the principal prefs were already in place.
		if ((addToFileList || addXPConnect)&& Env.isPadOS()) // only force a flush on pad
		{
			prefs.savePrefs(); // setCharPref doesn't flush
		}

	}

	public void removePackagePrefs(String packageId) throws Exception {
	}

	/**
	 * Called once from init after the engine has started. The first setter that throws skips all
	 * the rest, and the error is logged.
	 */
	private void setUserPreferences() {
		// optimize the preferences (such as making tabs behave like windows)
		final PrefHelper prefs = PrefHelper.getInstance();

		try {
			PrefHelper.loadPrefs();
			prefs.setBoolPref("signed.applets.codebase_principal_support", true); // needed for cross frame
			// scripting
			prefs.setIntPref("browser.sessionhistory.max_viewers", 4);
			prefs.setCharPref("capability.policy.policynames", "localfilelinks");
			prefs.setCharPref("capability.policy.localfilelinks.checkloaduri.enabled", "allAccess");
			prefs.setBoolPref("security.checkloaduri", false);

			// set the max script run time to 10 on pad
			if (Env.isPadOS()) {
				prefs.setIntPref("dom.max_script_run_time", 10);
			}
			prefs.setBoolPref("browser.tabs.loadInBackground", false);
			// Suppress enter/leave secure dialogs
			prefs.setBoolPref("security.warn_entering_secure", false);
			prefs.setBoolPref("security.warn_entering_weak", false);
			prefs.setBoolPref("security.warn_leaving_secure", false);
			prefs.setBoolPref("security.warn_viewing_mixed", false);
			prefs.setBoolPref("security.warn_submit_insecure", false);
			
			// Java in pages is enabled only when Env.isPad3() is true and disabled otherwise.
			prefs.setBoolPref("security.enable_java", Env.isPad3());
			
			if (!Env.isPadOS()) {
				prefs.setIntPref("nglayout.initialpaint.delay", 0); // paint without delay
			}
			
			
			// save changes on all prefs set above for pad only
			if (Env.isPadOS()) {
				prefs.savePrefs();
			}

		} catch (Exception e1) {
			log.error("Exception getting prefs", e1);
		}

	}

	/**
	 * Any id not in the Java cache must be a decimal window id, or Integer.parseInt throws
	 * NumberFormatException. The Mozilla view is stored as the additional data of its JRex browser
	 * data. A null result is logged with a new exception so the log shows the caller's stack.
	 */
	public WebBrowserView getView(String viewId) {
		WebBrowserView view = (WebBrowserView) javaViews.get(viewId);

		if (view != null) {
			return view;
		} else {
			JRexBrowserData data = winManager.getBrowserData(Integer.parseInt(viewId));
			if (data != null) {
				return (WebBrowserView) (data.getAdditionalData());
			} else {
				log.error("Get view returning null for viewId="
						+ viewId, new Exception("view already destroyed"));
				return null;
			}
		}
	}

	/**
	 * A non-zero active window id from the tabbed browser wins. Only when it is 0 is the section
	 * manager's current card used, and that card may be a Java view id.
	 */
	public WebBrowserView getActiveView() {

		WebBrowserView view = null;
		int windowId = tabbedBrowser.getActiveWindowId();
		if (windowId != 0) {
			log.debug("Active View is window=" + windowId);
			view = getView(Integer.toString(windowId));
		} else {
			String viewId = getCurrentViewInTabs();
			log.debug("Active View=" + viewId);
			if (viewId == null) {
				return null;
			} else {
				view = getView(viewId);
			}
		}
		return view;
	}

	protected String getCurrentViewInTabs() {

		// Assumes the program's section manager is a TabbedSectionMgr; any other type throws
		// ClassCastException.
		TabbedSectionMgr sectionMgr = (TabbedSectionMgr) theProg.getSectionMgr();
		String viewId = sectionMgr.getCurrentCardName();
		return viewId;
	}

	/**
	 * Card names are view ids, so this selects the card registered under the view's id.
	 */
	public void setActiveView(WebBrowserView view) {
		TabbedSectionMgr sectionMgr = (TabbedSectionMgr) theProg.getSectionMgr();
		sectionMgr.showCard(view.getViewId());
	}

	public List getAllViews() {
		List views = new ArrayList();
		return views;
	}

	/**
	 * Removes only the first matching entry; null entries are skipped.
	 */
	protected void removeViewId(String viewId) {
		Iterator iter = viewIDs.iterator();
		while (iter.hasNext()) {
			String cachedViewID = (String) iter.next();
			if (cachedViewID != null) {
				if (cachedViewID.equals(viewId)) {
					iter.remove();
					break;
				}
			}
		}
	}

	/**
	 * The linear scan keeps ids added through here free of duplicates.
	 */
	protected void addView(String viewId) {

		Iterator iter = viewIDs.iterator();
		while (iter.hasNext()) {
			String cachedViewID = (String) iter.next();
			if (cachedViewID != null) {
				if (cachedViewID.equals(viewId)) {
					return;
				}
			}
		}
		viewIDs.add(viewId);
	}

	/**
	 * The id leaves viewIDs before getView runs. Java views are dropped from the cache and their
	 * card removed. Anything else goes to destroyTab with the id parsed as a window id, including
	 * an id getView could not resolve, since null is not a JavaView.
	 */
	public void removeView(String viewId) {

		Iterator iter = viewIDs.iterator();
		while (iter.hasNext()) {
			String cachedViewID = (String) iter.next();
			if (cachedViewID != null) {
				if (cachedViewID.equals(viewId)) {
					iter.remove();
					break;
				}
			}
		}

		WebBrowserView view = getView(viewId);

		if (view instanceof JavaView) {
			javaViews.remove(viewId);
			TabbedSectionMgr sectionMgr = (TabbedSectionMgr) theProg.getSectionMgr();
			sectionMgr.removeCard(viewId);
		} else {
			// note that the viewId is the same as the windowId
			tabbedBrowser.destroyTab(theProg, Integer.parseInt(viewId));
		}
	}

	/**
	 * Uses window option 2, so a non-Java section opens as a tab in the program's GUI.
	 */
	public WebBrowserView createView(Section section) {

		return createView(section, 2);

	}
	/**
	 * Returns true at once if the engine is already up. Otherwise it polls once a second and
	 * returns false once 21 sleeps have passed without a start, about 21 seconds. A sleep that
	 * throws is logged and not counted.
	 */
	private boolean waitForEngineStart()
	{
		int count = 0;
		while (!this.engineStarted) {
			try {
				log.debug("waiting for MozillaContainer to start...");
				Thread.sleep(1000);
				++count;
				if (count > 20) {
					log.error("timed out waiting for MozillaContainer to start engine.. returning");
					return false;
				}
			} catch (Exception ioe) {
				log.error(ioe);
			}
		}
		return true;
	}
	/**
	 * A JavaSection gets a JavaView inside a white, borderless BorderLayout panel, registered as a
	 * card under its view id and cached. Other sections need the engine and get a Mozilla tab or
	 * window whose parent is initialWindowId. Any windowOptions other than WINDOW_NEW_TAB or
	 * WINDOW_NEW returns null, as does an engine that is not started in time.
	 */
	public WebBrowserView createView(Section section, int windowOptions) {
		WebBrowserView view = null;
		if (section != null && section instanceof JavaSection) {
			view = JavaView.createView(theProg, (JavaSection) section);
			JPanel viewContainer = new JPanel(new BorderLayout());
			viewContainer.setBackground(Color.white);
			viewContainer.setBorder(BorderFactory.createEmptyBorder());
			Component viewComponent = view.getUIComponent();
			if (viewComponent != null) {
				viewContainer.add(viewComponent, BorderLayout.CENTER);
			}

			TabbedSectionMgr sectionMgr = (TabbedSectionMgr) theProg.getSectionMgr();
			sectionMgr.addCard(view.getViewId(), viewContainer);

			javaViews.put(view.getViewId(), view); // add the view to the list of cached java
			// views
			viewIDs.add(view.getViewId()); // remember that we have this view
		} else {

			boolean started = waitForEngineStart();
			if (!started)
			{
				return null;
			}
			// 2 = open in GUI tabs
			if (windowOptions == WebBrowserView.WINDOW_NEW_TAB) {
				view = tabbedBrowser.openNewTab(theProg, initialWindowId, null, 
				     section, null);
				log.debug("created view=" + view.getViewId());
			}

			// 1 = open in a GUI window
			else if (windowOptions == WebBrowserView.WINDOW_NEW) {
				long windowConstant = 4094L;
				// Pad and non-pad windows differ only in their default width and height.
				if (Env.isPadOS()) {
					view = tabbedBrowser.openTheNewWindow(initialWindowId, null, 0,
							windowConstant, MozillaTabbedBrowser.DEFAULT_WINDOW_WIDTH_PAD,
							MozillaTabbedBrowser.DEFAULT_WINDOW_HEIGHT_PAD, theProg);
				} else {
					view = tabbedBrowser.openTheNewWindow(initialWindowId, null, 0,
							windowConstant, MozillaTabbedBrowser.DEFAULT_WINDOW_WIDTH,
							MozillaTabbedBrowser.DEFAULT_WINDOW_HEIGHT, theProg);
				}
			}
		}
		return view;
	}

	/**
	 * For an unknown id, getView logs the miss and nothing else happens here.
	 */
	public void viewChange(String selectedViewId) {

		WebBrowserView view = getView(selectedViewId);

		if (view != null) {
			// Send a request focus message to the view
			log.debug("viewChange calling requestFocus()");
			view.requestFocus();
		}
	}

	public int getType() {
		return 1;
	};

	public void setType(int type) {
	};

	/**
	 * Acts only when isInitialized is true. Clearing the static inited flag affects every
	 * container and lets init run again.
	 */
	public void shutdown() {
		try {
			if (isInitialized()) {
				log.info("shutting down JRex");
				myFactory.shutdownEngine();
				this.inited = false;
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Each id is removed before its view is resolved, so the list ends up empty even when getView
	 * returns null. After view.destroy(), a MozillaBrowserView also has its JRex window removed.
	 * The log counts progress, for example "2 of 3".
	 */
	public void destroy() {
		Iterator iter = viewIDs.iterator();
		int total = viewIDs.size();
		int count = 1;
		while (iter.hasNext()) {
			String viewID = (String) iter.next();
			iter.remove();
			WebBrowserView view = getView(viewID);
			if (view != null) {
				log.debug("package=" + theProg.getPackageId() + " destroying view "
						+ count + " of " + total + " viewId=" + view.getViewId());
				view.destroy();
				if (view instanceof MozillaBrowserView) {
					tabbedBrowser.removeWindow(Integer.parseInt(viewID)); // note that the viewId is
					// same as windowId;
				}
			} else {
				log.warn("view is null for viewId=" + viewID);
			}
			++count;
		}
		javaViews.clear();

	}

	/**
	 * Both flags are needed because engineStarted becomes true as soon as startEngine returns,
	 * before init finishes its setup.
	 */
	public boolean isInitialized() {
		return engineStarted && inited;
	}

	/**
	 * A JRexException is logged without its detail and is not rethrown.
	 */
	public void clearInternalCaches()
	{
		try
		{
			log.info("Clearing mozilla's jar cache");
			myFactory.clearJarCache();
		}
		catch (JRexException jre)
		{
			log.error("Unable to clear browser's jar cache");
		}
	}

	/**
	 * Registered with the keyboard focus manager outside Windows. When permanent focus moves from
	 * a JRexCanvas to any non-null owner other than the program's main frame, the canvas is told
	 * via SetFocusPeer(false) that it lost focus. A failure there is printed to stderr rather than
	 * logged.
	 */
	class MozillaFocusListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			String name = event.getPropertyName();
			Object src = event.getSource();
			Object oldValue = event.getOldValue();
			Object newValue = event.getNewValue();
			if (name.equals("permanentFocusOwner")
					&& oldValue != null
					&& newValue != null
					&& oldValue instanceof JRexCanvas) {
				log.debug("MozillaFocusListener got focus lost for canvas:"
						+ ((JRexCanvas) oldValue).getJRexPeer());
				log.debug("FocusPropChangeEvent: name=" + name + "\noldValue=" + oldValue
						+ "\nnewValue=" + newValue + "\nsrc=" + src);
				if (newValue == theProg.getMainFrame()) {
					log.debug("FocusPropChangeEvent: newValue is JFrame ignorning!!\n\n");
					return;
				}
				try {
					((JRexCanvas) oldValue).SetFocusPeer(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
