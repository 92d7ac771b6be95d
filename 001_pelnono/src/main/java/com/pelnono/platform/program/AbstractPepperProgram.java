/*
 * Base implementation of a package program. It holds the page manager, page service and section
 * manager that keep a package's pages, the browser container that shows them, the message
 * catalogs, the action helper and the user preferences. The constructor wires up page support,
 * strings and the browser container. init(config) then registers the package, sets up actions,
 * loads the package data and restores preferences, and most other methods need both steps to have
 * run. Navigation goes through the section manager to each section's page manager, usually after
 * saveData copies edited form fields into the current page. Loading, refresh and reinit flags work
 * with a background stop thread and the Swing event thread, and destroy saves state before
 * releasing everything.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.PepperTabPanel;
import com.pelnono.guiutils.browser.Checked;
import com.pelnono.guiutils.browser.ElementInfo;
import com.pelnono.guiutils.browser.FindConfig;
import com.pelnono.guiutils.browser.FormElementManager;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.guiutils.mozilla.MozillaContainer;
import com.pelnono.guiutils.mozilla.PrefHelper;
import com.pelnono.platform.i18n.I18NUtils;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.media.MediaPlayer;
import com.pelnono.platform.page.ContentSectionPage;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.actions.CommonActionMgr;
import com.pelnono.platform.program.actions.PepperStoreAction;
import com.pelnono.platform.util.DocumentUpdater;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.JarUtils;
import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.URLUtils;
import com.pelnono.platform.xml.JDOMUtils;
import com.pelnono.platform.xml.PageGenerator;
import com.pelnono.script.Bridge;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLIFrameElement;

/**
 * Implementation of the package class.
 */
public abstract class AbstractPepperProgram	implements
												SectionChangeListener,
												ActionListener,
												PageChangeListener,
												ProgramChangeListener,
												PackageInstance
{
	///////////////////////////////////////////////////////////////////////////
	//
	// Methods Inherited From:			SectionChangeListener
	//									ActionListener
	// 									PageChangeListener
	//									ProgramChangeListener
	//									PackageInstance
	//
	////////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Class Data
	//
	////////////////////////////////////////////////////////////////////////////
	private static final String BINDER_PPLD = "binder.ppld";
	private static final String LOG_NAME = "com.pelnono.platform.program";
	/**
	 * These keys are looked up through getMessage, so a package catalog can override the program
	 * or common text for the same key.
	 */
	private static final String NEW_PAGE_NAME_KEY = "Message.NewPageName";
	private static final String NEW_PAGE_NAME_TITLE_KEY = "Title.NewPageName";
	private static final String NEW_SECTION_NAME_KEY = "Message.NewSectionName";
	private static final String NEW_SECTION_NAME_TITLE_KEY = "Title.NewSectionName";
	private static final String WEB_SESSION_KEY = "Text.WebSession";
	private static final String STOPPING_LOAD = "Refresh.Status.Stopping";

	/**
	 * Element names under the prefs page root. savePrefs creates any that are missing and
	 * initPrefs reads them back. The mac attribute holds the pages-left text's hash code plus the
	 * package id's hash code.
	 */
	protected static final String LAST_PAGE_EL = "lastPage";
	protected static final String LAST_PAGE_SECTION_EL = "lastPageSection";
	protected static final String PAGES_LEFT_EL = "pagesLeft";
	protected static final String PAGES_LEFT_MAC_ATTR = "mac";

	/**
	 * Page ids are paths under this prefix, so the package page id is data/package and the prefs
	 * page id is data/Settings/Prefs.
	 */
	public static final String DATA_PATH = "data/";
	public static final String PACKAGE_PAGE_ID = DATA_PATH + "package";
	
	public static final String DATA_JAR = "data.zip";
	public static final String SETTINGS_PAGE = DATA_PATH + "Settings";
	public static final String PREFS_PAGE = SETTINGS_PAGE + "/Prefs";
	public static final String HELP_PAGE = DATA_PATH + "Help";
	/**
	 * TEMPLATE_PATH is a directory prefix for template files. CATALOG_PATH and PP_CATALOG_PATH are
	 * dotted bundle prefixes handed to MessageCatalog in initStrings.
	 */
	public static final String TEMPLATE_PATH = "design/";
	public static final String CATALOG_PATH = "design.";
	public static final String PP_CATALOG_PATH =
			"resources.catalog.";
	public static final String TEMPLATES_JAR = "design.zip";
	/**
	 * Appended to the theme name, so a theme T resolves to the archive T-resources.zip under the
	 * Pepper home directory.
	 */
	public static final String RESOURCES_ZIP_SUFFIX = "-resources.zip";
	
	public static final String MASTER_PAGE_FILE = 
			TEMPLATE_PATH + "PageTemplates.xml";
	/**
	 * initFromMain looks for this on the program's classpath first and falls back to binder.ppld
	 * in the base directory.
	 */
	public static final String STANDARD_PPLD = "/package.ppld";

	/**
	 * XPaths into the PPLD descriptor that setOwnerName writes. The MAC node holds the owner's
	 * hash code plus the package id's hash code.
	 */
	public static final String OWNER_XPATH = "/jnlp/information/packageOwner";
	public static final String OWNER_MAC_XPATH =
			"/jnlp/information/packageOwnerMAC";

	/**
	 * An owner equal to this marker is treated like a missing owner, and init turns sharing off.
	 */
	public static final String INVALID_OWNER_NAME = "PepperInvalidOwner";

	public static final String FORWARD_SLASH = "/";
	public static final String BACKWARD_SLASH = "\\";

	private static Log log = LogFactory.getLog(LOG_NAME);

    /**
     * Shared by every program instance. Each initStrings run assigns it and uses it as the root of
     * the catalog chain.
     */
    private static CommonStrings commonStrings = null;

    /**
     * Sentinel index for createNewSection meaning "insert directly after the selected tab".
     */
    protected static final int USE_DEFAULT_SECTION = -1;
    
    /**
     * Metadata keys that a createPage override can read with getMetadata.
     */
    public static final String METADATA_REFERER = "referer";
    
    public static final String METADATA_ORIGIN = "origin";
    
    // indicates whether we have a page loading
    private boolean isLoading = false;
    
    // whether the thing is loading is a web page
    private boolean isLoadingWeb = false;

    /** gui accessible package properties */
    private PepperProgramConfig m_config=null;
    
    /** unique id of current package */
    private Integer m_pid=null;
    
	/** handles all aspects of section management */
	private SectionMgr m_sectionMgr;
	
	/** transform and generate HTML to be displayed */
	private PageGenerator m_pageGenerator;
	
	/** used to determine page layout for each page */
	private PageService m_pageService=null;
	
	/** properties passed to style sheets */
	private Properties m_pageProperties=null;
	
	/** helps manage the menus/toolbar */
	private ActionHelper actionHelper;

	/** handles all hyperlink activity */
	private HyperlinkHelper m_hyperlinkHelper=null;

	/** handles all page change activity */
	private PageChangeHelper m_pageChangeHelper=null;
	
	/** provides in-memory reference to templates JAR file */
	private URL m_templateJarURL=null;

    /**
     * m_baseDir is set only by parseMainArgs from -baseDir, so paths built from getBaseDir need
     * initFromMain(String[]) with that argument unless getBaseDir is overridden. m_programURL
     * comes from -url and replaces the descriptor's URL.
     */
    private String m_baseDir=null;
    private String m_programURL=null;

	/** handles all caching, transforming, and saving of pages */
	private PageMgr m_pageMgr=null;

    /** keep track of the currently displayed page */
    private Page theCurrentPage=null;
    
	/** maintains running context for the package */
	private PackageContext thePackageContext=null;
	
	/** set to indicate the user is logged in */
	private static boolean loggedIn=false;
	
	/** used for firing events when the user logs in and out */
	private LightweightEventSupport loginEventSupport=null;
	
	/** we keep track of this page to keep user preferences */
	private Page prefsPage=null;
	
	/** the last page that was visited by the user */
	private String lastPage=null;
	
	/** the last section that was visited by the user */
	private String lastSection=null;
	
	/** number of new pages left in this package */
	private int pagesLeft=0;
		
	/** Defaults to true */
	private boolean allowSharing = true;

	/** Defaults to true */
	private boolean allowSync = true;
	
	/** handles stuff related to web tab controls */
	private TabConfigHelper tabConfigHelper;
	
	/** keeps track of the undo stack */
	private ArrayList undoHistory = new ArrayList();

	/** keeps track of the redo stack */
	private ArrayList redoHistory = new ArrayList();
		
	/**
	 * Cached by getPackageId on the first call that finds a config. It stays null as long as no
	 * config is set.
	 */
	private String thePackageId=null;

	/**
	 * Deferred-work flags. They are set when a refresh or reinit is asked for while another
	 * program is visible, and needsRefresh() and needsReinit() expose them so the work can be
	 * redone once this program shows.
	 */
	private boolean needsRefresh=false;
	private boolean needsReinit=false;

	/**
	 * destroy sets this before saving prefs, which makes savePrefs empty the stored last page and
	 * section.
	 */
	private boolean isStopping=false;
	
	private boolean isDeleting=false;
	
	/** maps each section id to the page id selected in its tree */
	private HashMap selectedTreeIdMap=null;
	
	/** contains the various browser views and their associated elements */
	private WebBrowserContainer browserContainer=null;

	/** program-specific strings */
	private MessageCatalog programStrings=null;

	/** package strings that override the program and common strings */
	private MessageCatalog packageStrings=null;

	private PepperURLConnectionWrapper urlConnWrapper=null;
	
	/**
	 * Query parameter names for a pepper URL's section. savePrefs writes the lower-case form, and
	 * initPagesInSection accepts either spelling.
	 */
	private static final String SECTION_ID_PARAM = "sectionId";
	
	private static final String SECTION_ID_UPPER_PARAM = "sectionID";

    /**
     * dispatches request to initialize the program.  Should be called by
     * extending classes.
     * @param pid - process id of this package instance
     */
	public AbstractPepperProgram(Integer pid)
	{
		setPID(pid);		
		
		selectedTreeIdMap = new HashMap();
		urlConnWrapper = new PepperURLConnectionWrapper();
		loginEventSupport = new LightweightEventSupport();
		
		// Page support registers this object as a listener with ClientManager and PageMgr. Strings
		// are loaded next and the browser container comes last. init(config) must still be called
		// before the program is usable.
		initPageSupport();

		initStrings();	// get the strings for this program

		initBrowserContainer();
	}

	/**
	 * A null config keeps whatever config is already set and skips ProcessMgr registration.
	 * Actions are set up before initData loads sections. initPrefs runs after initData because it
	 * reads the pages limit and package id from the config.
	 */
	public void init(PepperProgramConfig config) throws PepperProgramException
	{
		// get a handle on the program
		if(config != null) {
			m_config=config;
			// store the location-unique key to the current package instance
			ProcessMgr.getInstance().addPackageId(getPackageId(),getPID());
		}
		
		// initMenuHelpers must run before anything calls getAction or registerAction. Those
		// delegate to the ActionHelper built here.
		initMenuHelpers();

		initCommonActions();

		// initialize the program data
		initData();

        // get the title of the Tab
        GuiServicesProvider guiProvider = ClientManager.getInstance().
                                             getGuiServicesProvider();
        // When the GUI provider has a name attribute for this package, it replaces the display
        // name taken from the descriptor.
        if (guiProvider != null && getProgramConfig() != null) {
            String packageTitle =
               guiProvider.getPackageAttr (getProgramConfig().getUniqueId(), "name");
            if (packageTitle != null) {
                getProgramConfig().setDisplayName(packageTitle);
            }
        }

		// init the prefs page, used to track all kinds of user info
		initPrefs();
		
		// A null config, a missing owner or the invalid-owner marker each disable sharing. That
		// also disables the Push action later, on the event thread.
		String owner = getProgramConfig() == null ? null :
				getProgramConfig().getPackageOwner();
		if (owner == null || owner.equals(INVALID_OWNER_NAME)) {
			this.setAllowSharing(false);
		}
 	}
	
	/**
	 * Remembers the page chosen in a section's tree. showNextPage and showPreviousPage keep it in
	 * step, and a later put for the same section replaces the earlier one.
	 */
	public void setSelectedTreeId(String sectionId, String pageId)
	{
		selectedTreeIdMap.put(sectionId, pageId);
	}

	public String getSelectedTreeId(String sectionId)
	{
		return (String) selectedTreeIdMap.get(sectionId);
	}
	
	/**
	 * These property hooks return null for every name. Subclasses override them to expose values.
	 */
	public Object getProperty(String propertyName)
	{ return null; }
	
	public Object getProperty(String propertyName, String param)
	{ return null; }
	
	public Object getProperty(String propertyName, String[] params)
	{ return null; }

	/**
	 * CommonActionMgr is a process-wide singleton, so only the first program to reach this point
	 * runs initialize. Later programs find it already initialized.
	 */
	private void initCommonActions()
	{
		// make sure the abstract action set is initialized
		CommonActionMgr.getInstance();
		if(! CommonActionMgr.isInitialized()) {
			CommonActionMgr.initialize();
		}
	}
		
	/*
	 * By default this method returns true, meaning the tab and page
	 * navigation controls are enabled. Override to return false if you
	 * don't need these controls.
	 */
	public boolean enableTabControls()
	{
	    return true;
	}
	
	/**
	 * Starts from the configured page limit, or 0 when the limit is missing or not a number, and
	 * then lets the saved prefs override it. If the prefs page can't be loaded, the method returns
	 * early and nothing further is restored.
	 */
	protected void initPrefs()
	{
		Element root=null;
		try {
			pagesLeft = Integer.parseInt(m_config.getPagesLimit());
		}
		catch(Exception e) {
			pagesLeft = 0;
		}


		try {
			prefsPage = loadPage(PREFS_PAGE);
		} catch(Exception e) { return; }
		Document theDoc = prefsPage.getPageData();
		// The page's JDOM document is the lock, as in savePrefs, so these reads don't interleave
		// with a save of the same prefs.
		synchronized(theDoc) {
			root = theDoc.getRootElement();
			if(root == null) return;

			Element pagesLeftEl = root.getChild(PAGES_LEFT_EL);
			if(pagesLeftEl != null)
			{
				String pagesLeftString = pagesLeftEl.getText();
				// The saved count is used only when the stored mac equals the text's hash plus the
				// package id's hash, as savePrefs writes it. For the text 4 that is 52 plus the
				// id's hash, and int overflow wraps the same way on both sides. On a mismatch the
				// configured limit stays. A missing mac attribute or an unparsable number throws
				// here and sets 0.
				try {
					String macString = pagesLeftEl.getAttribute(PAGES_LEFT_MAC_ATTR).getValue();
					int mac = Integer.parseInt(macString);
					if ( (pagesLeftString.hashCode() + getPackageId().hashCode()) == mac) {
						pagesLeft = Integer.parseInt(pagesLeftString);
					}
				} catch (Exception e) {
					pagesLeft = 0;
				}
			}

			// restore the last visited page and section from the prefs
			Element lastPageEl = root.getChild(LAST_PAGE_EL);
			// Blank text is skipped, so the emptied elements that savePrefs writes when logged out
			// or stopping leave lastPage and lastSection null.
			if(lastPageEl != null)
			{
				if (!lastPageEl.getText().trim().equals("")) {
					setLastPageVisited(lastPageEl.getText());
				}
			}

			Element sectEl = root.getChild(LAST_PAGE_SECTION_EL);
			if(sectEl != null)
			{
				if (!sectEl.getText().trim().equals("")) {
					setLastSectionVisited(sectEl.getText());
				}
			}
		}
	}
	
	/**
	 * With saveToDisk on PadOS, the browser prefs helper saves first, and a failure there is only
	 * logged. The prefs page is created on first use with empty lastPage, lastPageSection and
	 * pagesLeft elements. Both branches then fill the document under its lock, and the file is
	 * written only when saveToDisk is true.
	 */
	public void savePrefs(boolean saveToDisk) throws Exception
	{
		Document theDoc=null;

		if(saveToDisk && Env.isPadOS()) {
			try {
				// first give the prefs helper a chance to save
				PrefHelper.getInstance().savePrefs();
			} catch(Exception pe) {
				log.error(pe);
			}
		}
		if(getPrefsPage() == null) {
			prefsPage = createBlankPage(PREFS_PAGE, "Preferences", null);
			// the last page and section are stored in the prefs, empty for now
			theDoc = prefsPage.getPageData();
			synchronized(theDoc) {
				Element rootElement = theDoc.getRootElement();
				rootElement.addContent(new Element(LAST_PAGE_EL));
				rootElement.addContent(new Element(LAST_PAGE_SECTION_EL));
				rootElement.addContent(new Element(PAGES_LEFT_EL));
			}
		} else {
			theDoc = prefsPage.getPageData();
		}

		synchronized(theDoc) {
			Element rootElement = theDoc.getRootElement();

			// A loaded prefs page may lack these elements. Each one is added here, before the
			// setText calls below dereference it.
			Element sectEl = rootElement.getChild(LAST_PAGE_SECTION_EL);
			if(sectEl == null) {
				sectEl = new Element(LAST_PAGE_SECTION_EL);
				rootElement.addContent(sectEl);
			}
			if(rootElement.getChild(LAST_PAGE_EL) == null) {
				rootElement.addContent(new Element(LAST_PAGE_EL));
			}

            if(isLoggedIn() && ! isStopping && getCurrentSection() != null) {
				boolean webPage = false;
				String urlString = null;
				
				Section section = getCurrentSection();
				if(section != null && section.isWebSection()) {
					String viewId = section.getViewId();
					if(viewId != null) {
						WebBrowserView view = 
								getBrowserContainer().getView(viewId);
						if(view != null) {
							urlString = view.getCurrentURL();
							if(urlString != null && 
								! urlString.startsWith("pepper://")) {
								webPage = true;
							}
						}
					}
				}
				if(! webPage) {
					rootElement.getChild(LAST_PAGE_EL).setText(
						"pepper://" + getPackageId() + FORWARD_SLASH +
						getCurrentPage().getId() + "?" +
						SECTION_ID_PARAM + "=" + section.getId());
				} else {
					// if the web page being displayed happens to be the
					// PepperStore, we instead record our store page
					if(urlString.indexOf("GetMyStuff?") != -1) {
						// A store results page is recorded as the store's base URL, so restoring
						// prefs reopens the store's entry page instead.
						urlString = PepperStoreAction.getPepperStoreBaseURL();
					}
					rootElement.getChild(LAST_PAGE_EL).setText(urlString);
				}
				rootElement.getChild(
						LAST_PAGE_SECTION_EL).setText(section.getId());
            } else {
                // setText(null) leaves both elements empty, which initPrefs then treats as nothing
                // to restore.
                rootElement.getChild(LAST_PAGE_EL).setText(null);
                rootElement.getChild(LAST_PAGE_SECTION_EL).setText(null);
            }

			Element pagesLeftEl = rootElement.getChild(PAGES_LEFT_EL);
			if (pagesLeftEl == null) {
				pagesLeftEl = new Element(PAGES_LEFT_EL);
				rootElement.addContent(pagesLeftEl);
			}
			// The mac is recomputed on every save, so the stored count and its mac always change
			// together. For example, 4 gives 52 plus the package id's hash code.
			String pagesLeftString = String.valueOf(pagesLeft);
			pagesLeftEl.setText(pagesLeftString);
			int mac = pagesLeftString.hashCode() + getPackageId().hashCode();
			pagesLeftEl.setAttribute(PAGES_LEFT_MAC_ATTR, String.valueOf(mac));

		} // synchronized

		if(saveToDisk) prefsPage.save();
	}
	
	public String getLastPageVisited() {
		return lastPage;
	}

	public void setLastPageVisited(String lastPage) {
		this.lastPage = lastPage;
	}

	public String getLastSectionVisited() {
		return lastSection;
	}

	public void setLastSectionVisited(String sectionId) {
		this.lastSection = sectionId;
	}
	
	protected Page getPrefsPage() { return prefsPage; }
	
	/**
	 * loggedIn is static, so logging in or out applies to every program instance in the JVM. Login
	 * listeners, by contrast, belong to each instance.
	 */
	public static boolean isLoggedIn()
	{
		return loggedIn;
	}
	
	protected static void setIsLoggedIn(boolean state)
	{
		loggedIn=state;
	}
	
	public void addLoginListener(LoginListener listener)
	{
		loginEventSupport.addEventListener(listener);
	}
	
	public void removeLoginListener(LoginListener listener)
	{
		loginEventSupport.removeEventListener(listener);
	}
	
	/**
	 * methodName selects which LoginListener method the event support calls with a new LoginEvent
	 * from this program, so it must name a LoginListener method.
	 */
	protected void fireLoginEvent(String methodName)
	{
		loginEventSupport.fireEvent(LoginListener.class, methodName, new LoginEvent(this));
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Menu stuff
	//
	///////////////////////////////////////////////////////////////////////////
	protected void initMenuHelpers()
	{
		actionHelper = new ActionHelper(this);
	}
	
	/**
	 * Returns null when no GUI services provider is registered with ClientManager.
	 */
	public JFrame getMainFrame()
	{
		GuiServicesProvider provider=ClientManager.getInstance().getGuiServicesProvider();
		if(provider != null) {
			return provider.getMainFrame();
		} else {
			return null;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Methods for support of the status line and page loading
	//
	////////////////////////////////////////////////////////////////////////////
	public void setIsLoading(boolean loading, boolean isPepperPage) {
		// isLoadingWeb records whether the load in progress is a non-pepper page and is reset
		// whenever loading ends. As a result, isLoadingWeb() is true only during a web load.
		isLoading = loading;
		if(isLoading) {
			isLoadingWeb = ! isPepperPage;
		} else {
			isLoadingWeb = false;
		}
	}
	
	public boolean isLoading() {
		return isLoading;
	}
	
	public boolean isLoadingWeb() {
		if(isLoading && isLoadingWeb) {
			return true;
		}
		return false;
	}
	
	/**
	 * If a page is loading, stops the load on a background thread and
	 * notifies the passed in listener once loading has stopped. Returns
	 * immediately.
	 * @param listener - callback to notify after page has stopped.
	 * @param maxWaitSecs - maximum number of seconds to wait for the stop
	 * @returns true if a page was loading and the stop thread was started
	 */
	public boolean stopIfLoading(LoadCompleteListener listener,
								int maxWaitSecs)
	{
		// When nothing is loading this returns false without starting a thread, and the listener
		// is never called.
		if(! isLoading) {
			return false;		// page not loading, return immediately
		}
		
		Thread t = makeStopLoadThread(listener, maxWaitSecs);
		t.start();
		return true;
	}
	
	/**
	 * This method blocks until the browser has stopped loading. Good
	 * for safety when you are about to do something involving page
	 * loading.
	 */
	public void stopIfLoading(int maxWaitSecs, boolean webPageOnly)
	{
		// Unlike the listener form, this joins the stop thread, so the caller blocks for up to
		// about maxWaitSecs seconds. With webPageOnly set, a pepper page load is left running.
		if(! isLoading) {
			return;
		}
		if(webPageOnly && ! isLoadingWeb) {
			return;
		}
		
		Thread t = makeStopLoadThread(null, maxWaitSecs);
		t.start();
		try {
			t.join();
		} catch(Exception e) {
			log.error("Error stop load thread", e);
		}
	}
	
	/**
	 * The thread polls isLoading every 500 ms and asks the active view to stop only once, showing
	 * a stopping message and resetting the progress bar. It gives up after maxWaitSecs times 2
	 * polls, so 5 allows 10 sleeps, about five seconds, and 0 gives up at once. The listener gets
	 * true if loading ended in time, and false on a timeout or when there is no active view.
	 */
	private Thread makeStopLoadThread(final LoadCompleteListener listener,
									final int maxWaitSecs)
	{
		Thread t = new Thread() {
			public void run() {
				WebBrowserView view = getBrowserContainer().getActiveView();
				int count = 0;
				boolean bailed=false;
				boolean stopRequested=false;
				while(isLoading()) {
					if(count < maxWaitSecs * 2) {
						if(! stopRequested) {
							if(view == null) {
								log.error("Page is loading, but active view is null");
								bailed = true;
								break;
							}
							stopRequested=true;
							log.info("stopIfLoading - requesting stop");
							view.stopLoading();
							getGSP().writeStatus(getMessage(STOPPING_LOAD));
							getGSP().setProgressBarValue(0);
						}
						count ++;
						try {
							log.info("sleeping to wait for page load to stop");
							sleep(500);
						 } catch(Exception e) {}
					} else {
						log.info("waited enough, moving on..");
						bailed = true;
						break;
					}
				}		
				log.info("program is done loading");
				if(listener != null) {
					listener.loadComplete(! bailed);
				}
			}
		};
		return t;
	}
	
	/**
	 * Both writeStatus forms do nothing when no GUI provider is registered. The one-argument form
	 * passes false for now.
	 */
	public void writeStatus(String msg, boolean now)
	{
		GuiServicesProvider provider=ClientManager.getInstance().getGuiServicesProvider();
		if(provider != null) {
			provider.writeStatus(msg, now);
		}
	}

    /**
     * Unlike writeStatus and getMainFrame, this returns the provider unchecked, so callers that
     * chain on it need a registered provider.
     */
    public GuiServicesProvider getGSP()
    {
         return ClientManager.getInstance().getGuiServicesProvider();
    }
	
	public void writeStatus(String msg)
	{
		writeStatus(msg, false);
	}
	
	/**
	 * Returns no player by default. Subclasses that play media override this.
	 */
	public MediaPlayer getPlayer()
	{
		return null;
	}
	

	////////////////////////////////////////////////////////////////////////////
	//
	// Methods for support of the PageMgr
	//
	////////////////////////////////////////////////////////////////////////////

	public PageMgr getPageMgr()
	{
		return m_pageMgr;
	}
	
	public PageIndex getPageIndex()
	{
		return m_pageMgr.getPageIndex();
	}
		
	public PageService getPageService()
	{
		return m_pageService;
	}
		
	/**
	 * Registers this object with ClientManager for program changes and with its own PageMgr for
	 * page changes. The listener methods further down pass the page events on to PageChangeHelper.
	 */
	protected void initPageSupport()
	{
		m_pageMgr = new PageMgr(this);
		ClientManager.getInstance().addProgramChangeListener(this);
		m_pageChangeHelper = new PageChangeHelper(this);	
		m_pageMgr.addPageChangeListener(this);
		m_pageGenerator = new PageGenerator();	
	}

    /**
     * Browser views come from a Mozilla container that is initialized right away. destroy releases
     * it again.
     */
    protected void initBrowserContainer()
    {
		browserContainer = new MozillaContainer(this);
		browserContainer.init();
    }
	
	protected void initData()
	{
		// In design mode, the archives under the base directory are unpacked, including the theme
		// resources archive when it exists. Templates and resources follow the overwrite setting,
		// while data.zip never overwrites existing files.
		if(isDesignMode())
		{
			JarUtils.unpack(
					getBaseDirPath() + TEMPLATES_JAR, Boot.isDesignModeOverwrite());
					
            File commonZip = new File(
				getBaseDirPath() +
					Boot.getTheme() + RESOURCES_ZIP_SUFFIX);
                    		
            if (commonZip.exists()) {
                JarUtils.unpack(commonZip, Boot.isDesignModeOverwrite());
            }
            JarUtils.unpack(getBaseDirPath() + DATA_JAR, false);
		}

		//-- initialize any style sheet values -------------------------------
		m_pageProperties = new Properties();
		// These values are handed to the style sheets as URL strings built by the base methods
		// below. The platform and common entries both point at the common base.
		m_pageProperties.setProperty("arch", Env.getArch());
		m_pageProperties.setProperty("packageId", getPackageId());
		m_pageProperties.setProperty("base", getPageBase());
		m_pageProperties.setProperty("design", getDesignBase());
		m_pageProperties.setProperty("platform", getCommonBase());
		m_pageProperties.setProperty("common", getCommonBase());
		m_pageProperties.setProperty("dataDir", getDataDir());

		//-- initialize the page service first -------------------------------
		try {
			// The section manager and the package page both load through the page service, so it
			// must exist first. If it fails, the method returns with no section manager, and later
			// calls through getSectionMgr need one.
			String baseDir = getBaseDirPath();
			m_pageService = new PageService(
					getClass().getClassLoader(),
					baseDir,
					MASTER_PAGE_FILE,
					getPackageId());
		}
		catch(Exception e) { 
            log.error("Couldn't get PageService", e);
            return;
        }

        // makeSectionMgr is an override point. The default TabbedSectionMgr is what pageDisplayed,
        // createNewSection and getTabPanel cast to.
        m_sectionMgr = makeSectionMgr();

        //-- now retrieve the package page and init the section list ---------
        SectionPage packagePage = null;
        try {
            packagePage = makePackagePage();
        } catch(Exception e) {
            log.error("Could not make PackagePage!!!", e);
            return;
        }
        // initSectionList returns null when it fails, and that null is passed on to initSections.
        m_sectionMgr.initSections(initSectionList(packagePage));
	}
	
	/**
	 * Runs doReinit on the event dispatch thread: directly when already on it, otherwise queued
	 * there.
	 */
	public void reinitData()
	{
		if(SwingUtilities.isEventDispatchThread()) {
			doReinit();
		} else {
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() { doReinit(); }
				}
			);
		}
	}
	
	private void doReinit()
	{
		// A program that isn't the visible one only sets needsReinit and returns. A real reinit
		// clears the flag, rebuilds the sections from a freshly loaded package page and shows the
		// current page again.
		if(getGSP().getVisibleProgram() != this) {
			needsReinit = true;	// no need, it must be in the background
			return;
		}
		log.debug("APP in doReinit()");
		needsReinit = false;

        //-- now retrieve the package page and init the section list ---------
        SectionPage packagePage = null;
        try {
            packagePage = makePackagePage();
        } catch(Exception e) {
            log.error("Could not make PackagePage!!!", e);
            return;
        }
        m_sectionMgr.initSections(initSectionList(packagePage));
		
		// show the current page again
	    Page currPage = getCurrentPage();
	    showPage(currPage);
	}

	/**
	 * Outside design mode, pages live inside the package archive and the base is a jar file URL.
	 * In design mode, initData has unpacked the archives, so a file URL with forward slashes is
	 * used instead.
	 */
	public String getPageBase() {
		String path = getBaseDirPath();
		if (! isDesignMode()) {
			return URLUtils.makeJarFileURL(path, null, null);
        } else {
			return Env.getFileURLPrefix(path) + 
				path.replace('\\', '/'); 
		}
	}
	
	/**
	 * Outside design mode, design files sit inside design.zip, so the archive name and a !
	 * separator are appended to form jar URL paths.
	 */
	public String getDesignBase() {
		if (! isDesignMode()) {
			return getPageBase() + AbstractPepperProgram.TEMPLATES_JAR + "!";
		} else {
			return getPageBase();
		}
	}

	/**
	 * Static because common resources depend only on the Pepper home and the theme, not on the
	 * package.
	 */
	public static String getCommonBase() {
		if (! isDesignMode()) {
            String theme = Boot.getTheme();
			return URLUtils.makeJarFileURL(Boot.getPepperHome(), 
										theme + AbstractPepperProgram.RESOURCES_ZIP_SUFFIX, null);
        } else {
			String path = Boot.getPepperHome();
			return Env.getFileURLPrefix(path) + 
				path.replace('\\', '/'); 
		}
	}

	/**
	 * File URL of the package base directory with backslashes turned into forward slashes. It is
	 * used for the dataDir style sheet property.
	 */
	public String getDataDir() {
		String baseDir = getBaseDir();
		return Env.getFileURLPrefix(baseDir) + 
			baseDir.replace('\\', '/');
	}

	// In design mode the resource is loaded through the class loader,
	// otherwise it is taken from the package's design.zip.
	public URL getDesignResource(String resourceName) {
		if(isDesignMode()) {
			return getClass().getClassLoader().getResource(resourceName);
		} else {
			try {
				String path = null;
				String baseDir = getBaseDirPath();
				// Builds the jar prefix, base directory, design.zip!/ and resource name into one
				// URL. Creating the URL does not check the entry, so a missing resource only fails
				// when it is opened.
				StringBuffer sb = new StringBuffer(64);
				sb.append(Env.getJarURLPrefix(baseDir)).append(baseDir).append("/").
					append(AbstractPepperProgram.TEMPLATES_JAR).append("!/").
					append(resourceName);
				path = sb.toString();
				return new URL(path);
			}
			catch(Exception e) {
				log.error("Couldn't get design resource " + resourceName, e);
				return null;
			}
		}
	}

	/*
	 * Looks in <theme>-resources.zip under the Pepper home directory.
	 * This is used to get common design resources so that the package
	 * doesn't have to contain a zip of all the common design resources.
	 * In design mode the resource is loaded through the class loader.
	 */
	public URL getCommonResource(String resourceName) {
		if(isDesignMode()) {
			return getClass().getClassLoader().getResource(resourceName);
		} else {
			try {
				String path = null;
				String baseDir = Boot.getPepperHome();
                String theme = Boot.getTheme();
				StringBuffer sb = new StringBuffer(64);
				sb.append(Env.getJarURLPrefix(baseDir)).append(baseDir).append("/").
					append(theme).append(AbstractPepperProgram.RESOURCES_ZIP_SUFFIX).
					append("!/").append(resourceName);
				path = sb.toString();
				return new URL(path);
			}
			catch(Exception e) {
				log.error("Couldn't get common resource " + resourceName, e);
				return null;
			}
		}
	}

	/**
	 * Static version of getCommonResource for callers without a program instance. In design mode
	 * it uses the class loader passed in instead of the program's own.
	 */
	static URL getCommonResource(ClassLoader loader, String resourceName)
	{
		if(isDesignMode()) {
			return loader.getResource(resourceName);
		} else {
			try {
				String path = null;
				String baseDir = Boot.getPepperHome();
                String theme = Boot.getTheme();
				StringBuffer sb = new StringBuffer(64);
				sb.append(Env.getJarURLPrefix(baseDir)).append(baseDir).
                  append("/").append(theme).append(RESOURCES_ZIP_SUFFIX).
                  append("!/").append(resourceName);
				path = sb.toString();
				return new URL(path);
			}
			catch(Exception e) {
				log.error("Couldn't get common resource " + resourceName, e);
				return null;
			}
		}
	}

	// Looks first on disk in the package base directory,
	// second in the package's data.zip
	public URL getDataResource(String resourceName) {

		// A name containing the locale token is first mapped to its locale-specific name, and both
		// lookups below use the mapped name.
		if(resourceName.indexOf(I18NUtils.LOCALE) != -1) {
			resourceName = I18NUtils.mapToLocale(resourceName);
		}
		
		String baseDir = getBaseDirPath();

		try
		{
			// A file on disk wins over the archive, so an unpacked or edited copy in the base
			// directory shadows the same entry in data.zip.
			File f = new File(baseDir + "/" + resourceName);

			if (f.exists())
			{
				StringBuffer sb = new StringBuffer(64);
				sb.append(Env.getFileURLPrefix(baseDir)).append(baseDir).append("/").
					append(resourceName);

				return new URL(sb.toString());
			}
		}
		catch(Exception e)
		{
			log.error("Couldn't get data resource " + resourceName, e);
		}
		
		// The fallback is a jar URL into data.zip that is never checked for the entry. Null comes
		// back only when the URL can't be constructed.
		try {
			StringBuffer sb = new StringBuffer(64);
	
			sb.append(Env.getJarURLPrefix(baseDir)).append(baseDir).append("/").
				append(AbstractPepperProgram.DATA_JAR).append("!/").
				append(resourceName);
	
			return new URL(sb.toString());
		} catch(Exception e) {
			log.error("Couldn't get data resource " + resourceName, e);
		}
		return null;
	}

    // Returns the package base directory followed by the file separator.
    // Prefer simpler routines such as getDesignResource or getDataResource.
	public String getBaseDirPath() {
		// The result ends with the file separator, so callers append file names directly, as in
		// getBaseDirPath() + TEMPLATES_JAR.
		return getBaseDir() + System.getProperty("file.separator");
	}

    public static MessageCatalog getCommonStrings()
    { return commonStrings; }
    
    protected ActionHelper getActionHelper()
    { return actionHelper; }

    /**
     * Delegates to ActionHelper, so initMenuHelpers must have run. Command names include Refresh,
     * PrevPage and NextPage, which the getters below use.
     */
    public Action getAction(String command)
    { return actionHelper.getAction(command); }

	public CommonActionMgr getCommonActionManager()
	{
		return CommonActionMgr.getInstance();
	}

	protected Action getRefreshAction()
	{
	    return getAction("Refresh");
	}
	
	protected Action getViewPrevAction()
	{
	    return getAction("PrevPage");
	}
	
	protected Action getViewNextAction()
	{
	    return getAction("NextPage");
	}
	
	/**
	 * Web entries work as well as pepper pages, because showPage(PageInfo) goes through the info's
	 * own section page manager.
	 */
	public void showLastPageVisited(PageInfo lastPage) {
		if(log.isTraceEnabled()) {
			log.trace("calling showLastPage : " + lastPage);
		}
		showPage(lastPage); // handles web pages just fine
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// PackageInstance Interface Methods
	//
	////////////////////////////////////////////////////////////////////////////
	protected void initFromMain(PepperProgramConfig config) throws Exception
	{
		// Protected hook that subclasses can override to add setup around init when started from
		// main.
		init(config);
	}
	
	/**
	 * Command-line entry point. Arguments are parsed first, so -baseDir is known when binder.ppld
	 * is looked for in the base directory. A /package.ppld on the classpath takes precedence, and
	 * a -url argument replaces the URL read from the descriptor.
	 */
	public void initFromMain(String[] args) throws Exception
	{
		parseMainArgs(args);

		URL ppldURL = getClass().getResource(STANDARD_PPLD);
		if(ppldURL == null) {
			File ppldFile = new File(getBaseDir(), BINDER_PPLD);
			ppldURL = ppldFile.toURL();
			if(ppldURL == null) {
				log.error("No PPLD file found, returning");
				return;
			}
		}
		PepperProgramConfig config =
			ProgramConfigHelper.createProgramConfig(
				new JNLPDescriptor(ppldURL));
				
		if(getProgramURL() != null) {
			if (log.isDebugEnabled()) log.debug("initFromMain setting URL to:" + getProgramURL().toString());
			config.setURL(getProgramURL());
		}
			
		initFromMain(config);
	}

	private void parseMainArgs(String[] args)
	{
		if(args == null || args.length == 0) { return; }
		
		// Each recognized flag takes the following argument as its value. Unknown arguments are
		// passed over.
		for(int i=0; i < args.length; i++) {
			if(args[i].equals("-baseDir")) {
				setBaseDir(args[i+1]);
			}
			else if(args[i].equals("-url")) {
				setProgramURL(args[i+1]);
			}
		}
	}

	private void setProgramURL(String url)
	{
		m_programURL = url;
	
	} private String getProgramURL()
	{
		return m_programURL;
	}

	private void setBaseDir(String baseDir)
	{
		if(log.isTraceEnabled()) {
			log.trace("in setBaseDir: " + baseDir);
		}
	    m_baseDir = baseDir;
	}
	
    public String getBaseDir()
    {
		return m_baseDir;
	}
	
	public Page getParentPage(Page page) {
	    return getPageMgr().getPageIndex().getParentPage(page);
	}
	
	/**
	 * Used by navigation paths: any failure is logged and returned as false, and the show methods
	 * then stop instead of leaving an unsaved page. It is synchronized on this, like saveData, so
	 * saves of one program don't overlap.
	 */
	public synchronized boolean saveDataHandleErrors(boolean clearComponents)
	{
		try {
			saveData(clearComponents);
			return true;
		} catch(Exception e) {
			log.error("Couldn't save program data", e);
			return false;
		}
	}
	
	public synchronized boolean saveDataHandleErrors()
	{
		return saveDataHandleErrors(true);
	}
	
	public synchronized void saveData() throws Exception
	{
		saveData(true);
	}
	
	/**
	 * Copies user edits from the active browser view back into the current page's XML and saves
	 * through PageMgr. It returns quietly when there is no active view, section manager, section
	 * page manager or current page, or when the page isn't loaded.
	 */
	public synchronized void saveData(boolean clearComponent) throws Exception
	{
		Page page;
		WebBrowserView view = getBrowserContainer().getActiveView();
		if(view == null) {
			log.info(getPackageId() + "-saveData active view null so returning");
			return;
		}
		
		if(m_sectionMgr == null) { 
            return; 
        }

		SectionPageMgr pageMgr = m_sectionMgr.getSectionPageMgr();
		if (log.isDebugEnabled()) log.debug("pageMgr=" + pageMgr);
		if(pageMgr == null) { return; }

		page = pageMgr.getCurrentPage();
		if (page == null) {
			return;
		}
		if (! page.isLoaded()) return;
		if (log.isDebugEnabled()) log.debug("pageId=" + page.getId());
		// A page can ask to be saved even without form changes. The flag is reset just before the
		// save, so it triggers once.
		boolean forceSave = page.getForceAutoSave();

		Document pageDoc = page.getPageData();
		boolean needsUpdating = false;

		if(log.isDebugEnabled()) {
			String xmlString = null;
			try {
				xmlString = JDOMUtils.docToString(pageDoc);
			} catch(IOException e) {
				log.error("Couldn't convert doc to string.", e);
			}
			log.debug("PageDoc before is: " + xmlString);
		}
		
		FormElementManager elementMgr = view.getElementManager();

        if(elementMgr != null) {
            HashMap elementMap = elementMgr.getElementsMap();
			if(elementMap != null) {
				// copy the values of all modified form elements into the page
				synchronized(elementMap) {
					// The element map stays locked for the whole scan, so other code that
					// synchronizes on it can't change it mid-iteration.
					Iterator iter = elementMap.keySet().iterator();
					Node node = null;
					ElementInfo info = null;
					String xPath = null;
					while(iter.hasNext()) {
						node = (Node) iter.next();
						info = (ElementInfo) elementMap.get(node);
						// Only modified elements are written. A missing leading slash is added to
						// the xpath, so page/title becomes /page/title. Iframe content is stored
						// as CDATA and everything else as plain text. The modified flag is then
						// cleared so the same edit isn't written twice.
						if(info.getModified()) {
							xPath = info.getXPath();
							log.debug("modified formElement=" + xPath);
							if(! xPath.startsWith(FORWARD_SLASH)) {
								xPath = FORWARD_SLASH + xPath;
							}
							String value = null;
							String nodeStorage = "pcdata";
							value = elementMgr.getValue((HTMLElement) node);
							if(node instanceof HTMLIFrameElement) {
							    nodeStorage = "cdata";
							}
							PageUpdateManager.updateDoc(pageDoc,
														xPath,
														value,
														null,
														nodeStorage);
							needsUpdating = true;
							info.setModified(false);
						}
					}
				}
			}
        }

		// Nothing is written when no field changed and no save was forced. Otherwise modify is
		// called with true to force PageMgr to persist the page.
		if(! forceSave && ! needsUpdating) {
			log.debug(getPackageId() + " saveData- no changes made to page:" + page.getId());
		} else {
			log.debug(getPackageId()+ " saveData- saving page:" + page.getId());
			page.setForceAutoSave(false);
			getPageMgr().modify(page, true);
		}
	}
	
	/**
	 * A missing program or package bundle is expected: it is logged at debug level and left null,
	 * and the parent chain below still forms.
	 */
	protected void initStrings()
	{
	    String catalogName = null;
	    
	    try {
	        catalogName = "ProgramStrings";
			programStrings = new MessageCatalog(PP_CATALOG_PATH + 
						catalogName, getClass().getClassLoader());
	    } catch(MissingResourceException e) {
	        log.debug("No program-specific message catalog found.");
	    }
	    
	    try {
	        catalogName = "PackageStrings";
			packageStrings = new MessageCatalog(CATALOG_PATH + 
						catalogName, getClass().getClassLoader());
	    } catch(MissingResourceException e) {
	        log.debug("MessageCatalog " + catalogName + " not found");
	    }
	    
		// get the common strings (shouldn't ever be > one instance of these)
		if((commonStrings = CommonStrings.getInstance()) == null) {
		    log.error("CommonStrings.properties not found.");
		}
		
		/* now setup the parents for the program and package strings in order
		 * of most specific to least specific:
		 * 		packageStrings - programStrings - commonStrings
		 * handle all cases.
		 */
		if(programStrings != null) {
		    // With only the package catalog missing, packageStrings becomes the program catalog,
		    // whose parent is the common catalog. With both missing, packageStrings is the common
		    // catalog itself, which may be null if that is missing too.
		    programStrings.setParent(commonStrings);
		    if(packageStrings != null) {
		        packageStrings.setParent(programStrings);
		    } else {
		        packageStrings = programStrings;
		    }
		} else {
		    if(packageStrings != null) {
		        packageStrings.setParent(commonStrings);
		    } else {
		        packageStrings = commonStrings;
		    }
		}
	}
	
	public HyperlinkHelper getHyperlinkHelper() { return m_hyperlinkHelper; }
		
	////////////////////////////////////////////////////////////////////////////
	//
	// PageChangeListener Methods
	//
	////////////////////////////////////////////////////////////////////////////
	public void errorOccurred(Exception e) { m_pageChangeHelper.errorOccurred(e); }
	/**
	 * Page change events from PageMgr are passed on unchanged to PageChangeHelper. Only
	 * pageDisplayed does extra work here.
	 */
	public void pageCreated(PageChangeEvent event) { m_pageChangeHelper.pageCreated(event); }
	public void pageModified(PageChangeEvent event) { m_pageChangeHelper.pageModified(event); }
	public void pageRemoved(PageChangeEvent event) { m_pageChangeHelper.pageRemoved(event); };
	public void pageMoved(PageChangeEvent event) { m_pageChangeHelper.pageMoved(event); }
	public void pageReordered(PageChangeEvent event) { m_pageChangeHelper.pageReordered(event); };

	public void pageDisplayed(PageChangeEvent event)
	{
		m_pageChangeHelper.pageDisplayed(event);		

        // Records the displayed page for getTheCurrentPage and queues scrolling the tabs to the
        // selected one on the event thread. The cast requires makeSectionMgr to return a
        // TabbedSectionMgr.
        theCurrentPage = event.getPage();
        
        SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					SectionMgr mgr = getSectionMgr();
					((TabbedSectionMgr) mgr).scrollToSelected();
				}
			}
        );
	}

	/**
	 * Undo and redo do nothing here. Subclasses supply the behaviour.
	 */
	public synchronized void reDo() { }

	public synchronized void unDo() { }
	
	public void updateUndo() { }
		
    public Page getTheCurrentPage()
    { return theCurrentPage; }
    
    /**
     * All three accessors return the same single container, which destroy sets to null.
     */
    public WebBrowserContainer getWebBrowserContainer()
    { return browserContainer; }
    
    public WebBrowserContainer getActiveBrowserContainer()
    { return browserContainer; }

    public WebBrowserContainer getBrowserContainer()
    { return browserContainer; }

    // returns whether the current page is a pepper page
    public boolean isPepperPageShowing() {
        // The active page counts as a pepper page when its URL uses the pepper scheme. With no
        // active view or no URL, the answer is false.
        WebBrowserView view = browserContainer.getActiveView();
        if(view == null) return false;
        
        String currentURL = view.getCurrentURL();
        if(currentURL != null && currentURL.startsWith("pepper://")) {
            return true;
        }
        
        return false;
    }
    
	public void setPackageContext(PackageContext context)
	{ thePackageContext=context; }
	
	public PackageContext getPackageContext()
	{ return thePackageContext; }
	
	/**
	 * Selects this package's flag in the GUI. setPackageContext must have been called first.
	 */
	public void setPackageActive()
	{
		GuiServicesProvider guiProvider = ClientManager.getInstance().getGuiServicesProvider();
		if(guiProvider != null) {
			guiProvider.selectFlag(thePackageContext.getId());
		}
	}
	
	/**
	 * Needs an active view, whose DOM is scanned for checked page checkboxes.
	 */
	public boolean getCheckboxesSelected()
	{
        WebBrowserView view = getBrowserContainer().getActiveView();
		return Checked.anyCheckedPages(view.getDOM(), false);
	}

	public void sectionChanged(SectionEvent event) { }
	public void sectionChanging(SectionEvent event) { }
	/**
	 * Searches all sections through the section manager. Returns null and logs at debug level when
	 * the page isn't found.
	 */
	public Section getSectionForPage(String pageId) {
		PageInfo pageInfo = getSectionMgr().findPage(pageId);		
		if(pageInfo != null) {
			return pageInfo.getSection();
		} else {
			if (log.isDebugEnabled()) log.debug("Couldn't find page:" + pageId + " to show");
			return null;
		}
	}

    // this method shows the first page of the current section
	public void showPage() { getSectionMgr().getSectionPageMgr().showPage(0); }
		
	/**
	 * Unlike showPage(String), this does not search all sections; the page is looked up in the
	 * named section's page manager.
	 */
	public void showPage(String pageId, String sectionId) {
		if(log.isTraceEnabled()) {
			log.trace("section=" + sectionId + " page=" + pageId);
		}
		getSectionMgr().getSectionPageMgr(
			getSection(sectionId)).showPage(pageId);
	}
	
	public void showPageWithArg(String pageId, String sectionId, Object pageArg) {
		// pageArg is ignored
		showPage(pageId, sectionId);
	}
	
	public void showPage(Page page, String sectionId) {
		getSectionMgr().getSectionPageMgr(getSection(sectionId)).showPage(page);
	}
	
	public void showPage(Page page) { getSectionMgr().getSectionPageMgr().showPage(page); }

	public void showPage(PageInfo pageInfo) {
		showPage(pageInfo, false);
	}
	
	public void showPage(URL pepperURL) {
		showPage(pepperURL, false);
	}
	
	/**
	 * Resolves the pepper URL to a PageInfo through HyperlinkHelper, then shows it, saving the
	 * current page first when asked.
	 */
	public void showPage(URL pepperURL, boolean saveCurrentPage) {
		showPage(HyperlinkHelper.getPage(this, pepperURL), saveCurrentPage);
	}
	
	/**
	 * When a save is requested and fails, nothing is shown, so the user stays on the page with the
	 * unsaved edits.
	 */
	public void showPage(PageInfo pageInfo, boolean saveCurrentPage) {
		if(saveCurrentPage) {
			if(! saveDataHandleErrors()) return;
		}
		pageInfo.getSectionPageMgr().showPage(pageInfo);
	}
	
	public void showPageCheckHistory(PageInfo pageInfo, boolean saveCurrentPage) {
		if(saveCurrentPage) {
			if(! saveDataHandleErrors()) return;
		}
		pageInfo.getSectionPageMgr().showPageCheckHistory(pageInfo);
	}
	
	public void showPageNoLoad(PageInfo pageInfo, boolean saveCurrentPage) {
		if(saveCurrentPage) {
			if(! saveDataHandleErrors()) return;
		}
		pageInfo.getSectionPageMgr().showPage(
			getBrowserContainer().getActiveView(),
			pageInfo, false, false, false);
	}

	public void showPage(String pageId) { showPage(pageId, false); }

	/**
	 * Finds the page in whichever section holds it and shows it there, passing deepRefresh
	 * through. An unknown id is only logged.
	 */
	public void showPage(String pageId, boolean deepRefresh) {
		PageInfo pageInfo = getSectionMgr().findPage(pageId);		
		if(pageInfo != null) {
			pageInfo.getSectionPageMgr().showPage(pageInfo.getPage(),
												deepRefresh);
		} else {
			log.error("Could not find page:" + pageId + " to show");
		}
	}
	
	/**
	 * Saves first and stops if the save fails. Navigation wraps around, so a section with pages 1,
	 * 2 and 3 cycles 1, 2, 3, 1. Afterwards the section's tree selection is set to the page now
	 * shown.
	 */
	public void showNextPage() {
		if(! saveDataHandleErrors()) return;

		SectionPageMgr pageMgr = getSectionMgr().getSectionPageMgr();
		String sectionId = pageMgr.getSection().getId();
		if(pageMgr.isLastPageShowing()) {
			pageMgr.showFirstPage();
		} else {
			pageMgr.showNextPage();
		}
		setSelectedTreeId(sectionId, pageMgr.getCurrentPage().getId());
	}
	
	/**
	 * Mirror of showNextPage: from the first page it wraps to the last, so 1 goes back to 3 in a
	 * three-page section.
	 */
	public void showPreviousPage() {
		if(! saveDataHandleErrors()) return;

		SectionPageMgr pageMgr = getSectionMgr().getSectionPageMgr();
		String sectionId = pageMgr.getSection().getId();
		if(pageMgr.isFirstPageShowing()) {
			pageMgr.showLastPage();
		} else {
			pageMgr.showPrevPage();
		}
		setSelectedTreeId(sectionId, pageMgr.getCurrentPage().getId());
	}

	/**
	 * These overloads add to the current section unless a section is given. The show flag is
	 * passed straight to that section's page manager.
	 */
	public void addPage(Page page) {
		getSectionMgr().getSectionPageMgr().addPage(page);
	}	
	public void addPage(Page page, boolean show) {
		getSectionMgr().getSectionPageMgr().addPage(page, show);
	}
	public void addPage(Section section, Page page) {
		getSectionMgr().getSectionPageMgr(section).addPage(page);		
	}
	public void addPage(Section section, Page page, boolean show) {
		if(log.isTraceEnabled()) {
            log.trace("section=" + section.getId() + " sectionPageMgr=" +
                      getSectionMgr().getSectionPageMgr(section));
        }
		getSectionMgr().getSectionPageMgr(section).addPage(page, show);		
	}
	
	public Section getRootSection() {
	    return getSectionMgr().getRootSection();
	}
	
	/**
	 * Returns null when the user cancels, as JOptionPane.showInputDialog does.
	 */
	protected String promptForNewPage()
	{
	    String pageName = JOptionPane.showInputDialog(
	    					getMainFrame(),
	    					getMessage(NEW_PAGE_NAME_KEY),
							getMessage(NEW_PAGE_NAME_TITLE_KEY),
							JOptionPane.PLAIN_MESSAGE);
		return pageName;
	}
	
	/**
	 * Short form that passes true for updateParent.
	 */
	public Page createNewPage(String sectionId, String pageId, String pageName,
	                          String pageType, Object initData,
	                          boolean showWhenCreated)
	        throws Exception {
	    return createNewPage(sectionId, pageId, pageName, pageType, initData, showWhenCreated, true);
	}	
	// adds page to the end of an existing section, making it current if specified
	public Page createNewPage(String sectionId, String pageId, String pageName,
	                          String pageType, Object initData,
	                          boolean showWhenCreated,
	                          boolean updateParent)	
	        throws Exception {
		// A null pageType falls back to the default type of the section's page. The page service
		// builds the page, which is then saved into the named section, or into the current section
		// when sectionId is null. An unknown sectionId throws IllegalArgumentException after the
		// page object is built but before it is saved.
		Page newPage = null;
		
		if (pageType == null) {
			pageType = getSectionPage(sectionId).getDefaultType();
		}
		
		newPage = createNewPage(pageId, pageName, pageType, initData);
		if(newPage != null) {
		    if(sectionId == null) {
    			savePage(newPage, getCurrentSection(), showWhenCreated, updateParent);
		    } else {
		        Section section = getSection(sectionId);
		        if(section == null) {
		            throw new IllegalArgumentException("section " +
		            				sectionId + " doesn't exist");
		        }
    			savePage(newPage, section, showWhenCreated, updateParent);
		    }
		}
		return newPage;
	}

	public Page createNewPage(String pageId, String pageName,
	                          String pageType, Object initData)
	        throws Exception {
	
		return
		    m_pageService.createPage(pageId, pageName, pageType, initData);
	}

	/**
	 * Blank pages use the blankPage type, and a null pageId returns null without asking the page
	 * service. savePrefs creates the prefs page this way.
	 */
	public Page createBlankPage(String pageId, String pageName, Object initData)
	        throws Exception {
		Page newPage = null;
		if (pageId != null)
		{
			newPage = m_pageService.createPage(pageId, pageName,
											"blankPage",
											initData);
		}
		return newPage;
	}
	
	/**
	 * Returns null on cancel, like promptForNewPage.
	 */
	public String promptForNewSection()
	{
	    String sectionName = JOptionPane.showInputDialog(
					    			getMainFrame(),
					    			getMessage(NEW_SECTION_NAME_KEY),
									getMessage(NEW_SECTION_NAME_TITLE_KEY),
									JOptionPane.PLAIN_MESSAGE);
		return sectionName;
	}
	
	// adds a new section after the currently selected one
	public SectionPage createNewSection(String parentId, String name, String type, Object initData, boolean selectOnCreation) throws Exception {
		return createNewSection(parentId, name, type, USE_DEFAULT_SECTION, initData, selectOnCreation, null);
	}	
	
	public SectionPage createNewSection(String parentId, String name, 
		String type, int index, Object initData,
		boolean selectOnCreation, String initTabTitle) throws Exception {

		// Section ids are data/Section_ followed by System.currentTimeMillis(), which places them
		// under DATA_PATH like other page ids.
		String id = "data/Section_" + System.currentTimeMillis();
		SectionPage sectionPage = m_pageService.createSection(id, name, type, initData);
		Section parentSection = null;
		// Without a parentId, the new section hangs under the package section, data/package.
		if(parentId != null) {
			parentSection = getSection(parentId);
			log.debug("ParentId is not null, getting parentSection");
		} else {
			parentSection = getSection(AbstractPepperProgram.PACKAGE_PAGE_ID);	
		}
		Section theSection = SectionFactory.createSection(type, parentSection, getPageMgr());
		theSection.setId(id);
		theSection.setName(name);
		if(initTabTitle != null && theSection.isWebSection()) {
			((WebSection) theSection).setCurrentTitle(initTabTitle);
		}
		// A new section starts with no pages, so it is marked as having its pages loaded.
		theSection.setPagesLoaded(true);
		
		ContentSectionPage mainPage = getContentSectionPage();

		// The default index is one past the selected tab, so with tab 2 selected the section goes
		// to index 3. The same index is later used to move the package page's section element.
		if(index == USE_DEFAULT_SECTION) {
			index = ((TabbedSectionMgr) getSectionMgr()).getSelectedIndex()+1;
		}
		getSectionMgr().insertSection(theSection, index);
		savePage(sectionPage, theSection, selectOnCreation);
		
		if(selectOnCreation) {
			getGSP().showWebToolBar(theSection.isWebSection());
		}

		//-- save the section data in the package element --------------------
		try {
			mainPage.moveElement("section", "id", id, index);
			mainPage.save();
		} catch(Exception e) {
			log.error("Couldn't save page " + mainPage, e);
		}
		
		return sectionPage;
	}
	
	/**
	 * Creates an unselected web section named by createWebSectionName. Any failure is printed and
	 * null is returned.
	 */
	public WebSection createWebSection(String initTabTitle)
	{
		WebSection webSection = null;
		try {
			SectionPage sectionPage = createNewSection(null, createWebSectionName(),
								"web", USE_DEFAULT_SECTION, 
								null, false, initTabTitle);
			webSection = (WebSection) getSection(sectionPage.getId());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return webSection;
	}	
	
	/**
	 * Finds the highest number after the web prefix among section names and adds one. With prefix
	 * P and names P2, P5 and Pnotes, P2 and P5 parse, Pnotes is passed over, and the result is P6.
	 * With no matching names the result is P1.
	 */
	public String createWebSectionName()
	{
		String webTabPrefix = getMessage("NameKey.Web");
		int webTabNumber = 0;
		
		SectionList sectionList = getSectionMgr().getSectionList();
		int size = sectionList.size();
		for(int i=0; i < size; i++) {
			String name = sectionList.getSection(i).getName();
			if(name.startsWith(webTabPrefix)) {
				try {
					int num = Integer.parseInt(name.substring(webTabPrefix.length()));
					if(num > webTabNumber) {
						webTabNumber = num;
					}
				} catch(Exception e) { }
			}
		}
		String sectionName = webTabPrefix + (webTabNumber + 1);
		return sectionName;
	}
		
	/**
	 * A SectionPage stands for a whole section, so it is removed by id through the section
	 * manager. Other pages are removed through the given section's page manager.
	 */
	protected void removePage(Section section, Page page, boolean showPrevious)
	{
		if(page instanceof SectionPage) {
			getSectionMgr().removeSection(page.getId());
		} else {
		    if(log.isTraceEnabled()) {
                log.trace("page=" + page.getId() + " section=" +
                      section.getId() + " SectionPageMgr=" +
                      getSectionMgr().getSectionPageMgr(section));
            }
			getSectionMgr().getSectionPageMgr(
										section).removePage(page, showPrevious);
		}
	}
	
	public Section getCurrentSection()
	{
		return getSectionMgr().getCurrentSection();
	}
	
	/**
	 * Both methods need a current section, because unlike getCurrentSection they dereference it
	 * directly.
	 */
	public String getCurrentSectionId()
	{
		return getSectionMgr().getCurrentSection().getId();		
	}
	
	public String getCurrentSectionName()
	{
		return getSectionMgr().getCurrentSection().getName();		
	}
	
	/**
	 * The package section's page is the content section page that lists the sections. The cast
	 * relies on the page service having loaded it as that type.
	 */
	public ContentSectionPage getContentSectionPage() {
		Page page = getSection(PACKAGE_PAGE_ID).getSectionPage();
		return (ContentSectionPage) page;
	}

    public void showContentSectionPage() {
        showPage(PACKAGE_PAGE_ID, PACKAGE_PAGE_ID);
    }
		
	public SectionPage getSectionPage(String sectionId) {
		return getSection(sectionId).getSectionPage();
	}

	public Section getSection(String sectionId) {
		return getSectionMgr().getSection(sectionId);
	}
	
	protected void initPagesInSection(URL pepperURL) {
		HashMap queryParams = URLUtils.parseQueryString(pepperURL);
		String sectionId=(String) queryParams.get(SECTION_ID_PARAM);
		if(sectionId == null) {
			sectionId = (String) queryParams.get(SECTION_ID_UPPER_PARAM);
		}
		
		String pageId = pepperURL.getPath().substring(1);// remove leading slash
		Section section = null;
		if(sectionId != null) {
			section = getSection(sectionId);
		} else {
			section = getSectionForPage(pageId);
		}
		if(section == null) {
			log.warn("couldn't find section for page:" + pageId +
						". Not processing hyperlink event");
			return;
		}
		
		// initialize the pages for this section
		getSectionMgr().getSectionPageMgr(section, true);
	}
	
	public Section getSectionByName(String sectionName) {
		return getSectionMgr().getSectionByName(sectionName);
	}
	
	public void showSection(String sectionId) {
		getSectionMgr().showSection(sectionId);
	}

	public void showSection(Section section)
	{
		getSectionMgr().showSection(section);
	}

	/**
	 * These getters use only the current section's page manager, so pages in other sections aren't
	 * found. The sectionId forms cover those.
	 */
	public Page getCurrentPage() {
		return getSectionMgr().getSectionPageMgr().getCurrentPage();
	}
	
	public PageInfo getCurrentPageInfo() {
		return getSectionMgr().getSectionPageMgr().getCurrentPageInfo();
	}
	
	protected Page getNextPage() {
		return getSectionMgr().getSectionPageMgr().getNextPage();		
	}
	
	protected Page getPreviousPage() {
		return getSectionMgr().getSectionPageMgr().getPrevPage();
	}

	public Page getPage(String pageId) {
		return getSectionMgr().getSectionPageMgr().getPage(pageId);
	}
	
	public Page getPage(String pageId, String sectionId) {
		return getSectionMgr().getSectionPageMgr(
						getSection(sectionId)).getPage(pageId);		
	}

	public void savePage(Page page, boolean showPage) throws Exception {
		savePage(page, null, showPage);
	}
	public void savePage(Page page, Section section) throws Exception {
		savePage(page, section, true);
	}
	public void savePage(Page page, Section section, boolean showPage)
	        throws Exception {
		savePage(page, section, showPage, true);
	}
	
	/**
	 * Existing pages are modified with forced modification; new pages go through create, which
	 * takes showPage and updateParent. The shorter overloads default to showing the page and
	 * updating the parent, and pass a null section through as it is.
	 */
	public void savePage(Page page, Section section, boolean showPage, boolean updateParent) throws Exception {
		if(page.exists()) {
log.debug("it does exist, modifying");
			getPageMgr().modify(page, section, true /* force modification */);
		} else {
log.debug("it does not exist, creating..");
			getPageMgr().create(page, section, showPage, updateParent);
		}
	}

	public Page loadPage(String pageId) throws Exception {
		Page page = m_pageService.loadPage(pageId);

		return page;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Methods related to around the Package SectionPage and init
	//
	////////////////////////////////////////////////////////////////////////////

	public boolean needsRefresh() { return needsRefresh; }
	public boolean needsReinit() { return needsReinit; }
	
	public void setNeedsRefresh(boolean state)
	{ needsRefresh=state; }
	
	public void refreshCurrentPage()
	{
		refreshCurrentPage(false);
	}
		
	/**
	 * Needs a browser container and an active view. A program in the background only sets
	 * needsRefresh. A deep refresh first clears cached transforms so the style sheets are applied
	 * again, and the reload then clears needsRefresh.
	 */
	public void refreshCurrentPage(boolean deepRefresh)
	{
        WebBrowserContainer container = getBrowserContainer();
		if(container == null) { return; }
		
		if(getGSP().getVisibleProgram() != this) {
            setNeedsRefresh(true);
            return;
        }
		
		if(deepRefresh) {
			getPageGenerator().clearCachedTransforms();
		}
        
        WebBrowserView view = container.getActiveView();
        log.debug("reload activeView=" + view.getViewId());
		view.reload();
		needsRefresh = false;
	}
	
	// can be overridden
	public void showPageInPrintMode(WebBrowserView view)
	{
	    // Only pepper pages are re-rendered for printing; web pages are left as they are.
	    if(isPepperPageShowing()) {
			getSectionMgr().getSectionPageMgr().refreshCurrentPage(view, false, true);
	    }
	}

	public Component getComponent(String id) { return null; }

	/**
	 * Loads the package page that defines the package
	 * @return the package page
	  */
	private SectionPage makePackagePage() throws Exception
	{
		return m_pageService.loadPackagePage(
							PACKAGE_PAGE_ID);
	}
	
	/**
	 * Returns null when building the list fails, after logging the error.
	 */
	private SectionList initSectionList(SectionPage packagePage)
	{
		try
		{
			ProgramConfigHelper pch =
				new ProgramConfigHelper(
					m_pageService, m_pageMgr, this);
							
			 SectionList sectionList = pch.getSectionList(packagePage);
			if(log.isDebugEnabled()) {
				log.debug(sectionList);
			}
			return sectionList;
		} catch(Exception e) {
			log.error("Couldn't init section list", e);
			return null;
		}
	}

    public PageGenerator getPageGenerator()
    { return m_pageGenerator; }
        
	public SectionMgr getSectionMgr()
	{
		return m_sectionMgr;
	}

	/**
	 * Requires the TabbedSectionMgr that the default makeSectionMgr returns.
	 */
	public PepperTabPanel getTabPanel()
	{
		return ((TabbedSectionMgr) getSectionMgr()).getTabPanel();
	}
	
	// can be overriden to return a different type of section mgr
	protected SectionMgr makeSectionMgr()
	{
	    return new TabbedSectionMgr(this);
	}
		
	public int getNewPagesLeft()
	{
		return pagesLeft;
	}
	
	public void setNewPagesLeft(int count)
	{
		pagesLeft = count;
	}

	/**
	 * A positive count always adds. A negative count is ignored when pagesLeft is already 0.
	 * Starting from 3, a count of -1 gives 2.
	 */
	public void incrementNewPagesLeft(int count)
	{
		if (count > 0) {
			pagesLeft += count;
		}
		else if (count < 0) {
			if(pagesLeft == 0) return;
			pagesLeft += count;
		}
	}

    public Properties getPageProperties()
    { return m_pageProperties; }
    
	/**
	 * Cached on the first call that finds a config. Until then each call returns null and checks
	 * again.
	 */
	public String getPackageId() {
		if(thePackageId == null) {
			if(getProgramConfig() != null) {
			    thePackageId = getProgramConfig().getUniqueId();
	   		}
		}
		return thePackageId;
	}
	public String getPackageTitle() {
		if(getProgramConfig() != null) {
			return getProgramConfig().getDisplayName();
		} else {
			return null;
		}
	}
	
	public Integer getPID() {
		return m_pid;
	}
	public void setPID(Integer pid) {
		m_pid = pid;
	}

	public void programChanged(ProgramChangeEvent event) { }
	
	public static boolean isDesignMode()
	{
	    return Boot.isDesignMode();
	}
    
    /**
     * Only the exact property value true turns debug mode on; any other value, or none, leaves it
     * off.
     */
    public static boolean isDebugMode()
    {
        String prop = System.getProperty("pepper.debug");
        if(prop != null && prop.equals("true")) {
            return true;
        }
        return false;
    }
    
	/**
	 * The same exact-true rule applies to the emulation.mode property.
	 */
	public boolean isEmulationMode()
	{
	    String prop = System.getProperty("emulation.mode");
        if(prop != null && prop.equals("true")) {
            return true;
        }
        return false;
	}
	
	/**
	 * Lazily builds the URL of the templates jar, falling back to the
	 * package root URL.
	 */
	public URL getTemplatesJarURL()
	{
		// Cached after the first successful build. In design mode, or when design.zip is missing
		// from the base directory, the package root URL is used. A failure is logged and leaves
		// the cache null, so the next call tries again.
		try {
			if(m_templateJarURL == null) {
				if(isDesignMode()) {
					m_templateJarURL = makePackageRootURL();
				} else {
					String baseDirPath = getBaseDirPath();
					File jarFile = new File(baseDirPath + TEMPLATES_JAR);
					if(jarFile.exists()) {
						StringBuffer sb = new StringBuffer(64);
						sb.append(Env.getJarURLPrefix(baseDirPath)).
							append(jarFile.getAbsolutePath()).append("!/");
						m_templateJarURL = new URL(sb.toString());
					} else {
						m_templateJarURL = makePackageRootURL();
					}
				 }
			}
		} catch(Exception e) {
			log.error("Couldn't get templates jar URL", e);
		}
		return m_templateJarURL;
	}
	
	public URL makePackageRootURL()
	{
		File tempFile = new File(getBaseDirPath());
		URL theURL = null;
		try {
			if(Env.isPadOS()) {
				theURL = new URL("file://" + tempFile.getAbsolutePath() + "/");
			} else {
				theURL = new URL("file", "localhost", "/" + tempFile.getAbsolutePath() + "/");
			}
		} catch(Exception e) {
			log.error("Couldn't create package root url", e);
		}
		if(! tempFile.isDirectory()) {
			tempFile.delete();
		}
		return theURL;
	}
	
	public boolean search(String text) 
	{
		FindConfig findConfig = new FindConfig(text, false, true, false, false, true);
		return search(findConfig);
	}
		
	/**
	 * Searches the active view and writes the localized not-found status on a miss. It needs an
	 * active view whenever a container exists.
	 */
	public boolean search(FindConfig findConfig)
	{
        boolean found=false;
        WebBrowserContainer container = getActiveBrowserContainer();
		if(container != null) {
            found = container.getActiveView().find(findConfig);
			if(! found) {
				writeStatus(getMessage("Search.notfound"));
			}
		}
		return found;
	}
		
	protected URL getTemplateBaseURL() { return getTemplatesJarURL(); }
	
	//------------------ ActionListener Interface -----------------------------
	public void actionPerformed(ActionEvent ae)
	{
		// Exit calls System.exit directly, without running destroy. The five edit commands go to
		// handleEditCommand, and anything else is logged as unsupported.
		String command = ae.getActionCommand();
		if(command == null) return;

		if(command.equals("Exit"))
		{
			System.exit(0);
		}
		else if (command.equals("copy-to-clipboard")
			|| command.equals("paste-from-clipboard")
			|| command.equals("cut-to-clipboard")
			|| command.equals("select-all")
			|| command.equals("unselect")) {
			handleEditCommand(ae, command);

		} else {
			log.error("Unsupported action: " + ae);
		}
	}
	
	/**
	 * Edit commands are tried in this order: skipped when Ctrl was held, then a focused Swing text
	 * component, then a JavaScript function on pepper pages, and finally the browser's own
	 * operation.
	 */
	protected void handleEditCommand(ActionEvent event, String command) {
		// commands triggered with the control modifier have already been
		// handled by the browser
		if((event.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
			log.debug("ignoring action, automatically handled by browser");
			return;
		}

		if(fireComponentAction(event, command)) {
			log.debug("edit command handled by java component, returning and clearing last focused component");
			getGSP().setLastFocusedComponent(null);
			// we don't want to do anything else
			return;
		}
		
		WebBrowserContainer container = getBrowserContainer();
		WebBrowserView view = container.getActiveView();
		if(view == null) {
			log.info("can't execute edit command, view is null");
			return;
		}

		String currentURL = view.getCurrentURL();
		// On pepper pages the page's JavaScript gets the first chance. A missing function throws
		// and counts as unhandled, and only a true result stops the browser fallback.
		if(currentURL != null && currentURL.startsWith("pepper://")) {
			String jsMethod = null;
			if (command.equals("copy-to-clipboard")) {
				jsMethod = "copySelection";
			} else if (command.equals("paste-from-clipboard")) {
				jsMethod = "paste";
			} else if (command.equals("cut-to-clipboard")) {
				jsMethod = "cutSelection";
			} else if (command.equals("select-all")) {
				jsMethod = "selectAll";
			} else if (command.equals("unselect")) {
				jsMethod = "unselectAll";
			} else {
				log.error("unknown edit command=" + command);
				return;
			}
			Object results=null;
			try {
				results =
					view.getJSObject().call(jsMethod);
log.info("js results=" + results + " for function=" + jsMethod);
			} catch(Exception e) {
				log.debug("page doesn't have Javascript function:" + jsMethod + " defined");
			}
			if(results != null && ((Boolean) results).booleanValue()) {
				return;	// javascript command handled the request
			}
		}
log.debug("command not handled by java or javascript, delegating to browser");
		// Copy, paste and cut run only when the view says they are possible. Select-all and
		// unselect run unconditionally.
		if (command.equals("copy-to-clipboard")) {
			 if(view.canCopy()) {
log.debug("calling view.copy()");
			 	view.copy();
			 } else {
log.debug("canCopy() returned false");
			 }
		} else if (command.equals("paste-from-clipboard")) {
			 if(view.canPaste()) {
log.debug("calling view.paste()");
			 	view.paste();
			 } else {
log.debug("canPaste() returned false");
			 }
		} else if (command.equals("cut-to-clipboard")) {
			 if(view.canCut()) {
			 	view.cut();
			 }
		} else if (command.equals("select-all")) {
			view.selectAll();
		} else if (command.equals("unselect")) {
			view.selectNone();
		}
	}

	private boolean fireComponentAction(ActionEvent event, String actionName) {
		// we catch the case where an edit command was triggered by a keyboard
		// accelerator instead of the menu specifically to handle the case
		// where focus is within a browser view but the user is expecting
		// us to copy and paste from the java component within

		// in this case we catch the command and find the action registered
		// with the component and pass it the action command, then we don't
		// do anything else as the Java component handled it.
		Component lastComp = getGSP().getLastFocusedComponent();
if(lastComp != null) {
log.debug("lastComp=" + lastComp.getClass().getName() + " actionName=" + actionName);
}
		
		// The command strings match the names of Swing's standard text actions. The first action
		// of the focused JTextComponent whose Name value matches is run with the original event.
		if(lastComp != null && lastComp instanceof JTextComponent) {
log.debug("looking up lastComp actions");
			Action[] actions = ((JTextComponent) lastComp).getActions();
			Action action = null;
			int size = actions.length;
			String theName=null;
			for(int i=0; i < size; i++) {
				action = actions[i];
				theName = (String) action.getValue("Name");
				if(theName != null && theName.equals(actionName)) {
log.debug("found action match for action name=" + theName + " action=" + action);
					action.actionPerformed(event);
					return true;
				}
			}
log.debug("couldn't find action for component");
		}
log.debug("fireComponentAction returning false");	
		return false;
	}
	
	/**
	 * Needs an active view. A selection is taken to exist whenever the view can copy.
	 */
	public boolean hasSelection()
	{
		return getBrowserContainer().getActiveView().canCopy();
	}
	
	/**
	 * The page id is the clip file path up to its last slash, so clips/c1/index.html gives
	 * clips/c1. The page is created unshown as a web-clipping page in the clip's section, with the
	 * html file, a read-only flag and the source URL as init data. One page is then deducted from
	 * pagesLeft.
	 */
	public Page insertWebClip(ClipInfo clipInfo)
		throws Exception {
		Section section = clipInfo.getSection();
		try {
			HashMap map = new HashMap();
			String filePath = clipInfo.getHtmlFilePath();
			map.put("page/htmlFile", filePath);
			map.put("page/readOnly", "true");
			map.put("page/url", clipInfo.getURL());
			int lastSlash = filePath.lastIndexOf('/');
			String pageID = filePath.substring(0, lastSlash);
			Page thePage = createNewPage(section.getId(), pageID, clipInfo.getTitle(),
										 "web-clipping", map, false);
			this.incrementNewPagesLeft(-1);
			return thePage;
		} catch(Exception e) {
			throw e;
		}
	}
		
	/**
	 * Retries initStrings while packageStrings is null. After that it is still null only when the
	 * common strings are missing as well.
	 */
	public MessageCatalog getMessageCatalog()
	{
		if(packageStrings == null) {
			initStrings();
		}
		return packageStrings;
	}
	
    public String getMessage(String key)
    { return getMessageCatalog().getString(key); }
    
    /**
     * argList is one string handed to the catalog, such as the count,title pair built in
     * writeStatusDownloadOrAttachment.
     */
    public String getMessage(String key, String argList)
    { return getMessageCatalog().getMessage(key, argList); }

	public TabConfigHelper getTabConfigHelper()
	{
		return tabConfigHelper;
	}

	public void setTabConfigHelper(TabConfigHelper tabConfigHelper)
	{
		this.tabConfigHelper = tabConfigHelper;
	}

    public void registerAction(String commandName, Action action)
    { actionHelper.registerAction(commandName, action); }

	public void registerAction(String actionString, Action action, boolean enable)
	{
		actionHelper.registerAction(actionString, action);
		actionHelper.enableAction(actionString,enable);
	}

	// NOTE - be sure to implement actionPerformed(ActonEvent ae) for any
	// actions you register using this method!!!
	public void registerAction(String command)
	{ actionHelper.registerAction(command); }
	
	public void registerAction(String command, boolean enable)
	{ 
		actionHelper.registerAction(command);
		actionHelper.enableAction(command,enable);
	}
	
	public void enableAction(String command, boolean enable)
	{
		actionHelper.enableAction(command, enable);
	}

	public boolean isStopping() { return isStopping; }
	
	public void setIsStopping(boolean state)
	{
		isStopping=state;
	}
	
	public void setIsDeleting(boolean state) {
		isDeleting = state;
	}
	
	public boolean isDeleting() { return isDeleting; }
	
	/**
	 * Order matters here. isStopping is set first, which makes savePrefs clear the stored last
	 * page and section. Prefs and data are saved while the browser view and section manager still
	 * exist, and a savePrefs failure skips saveData. Any save error is held and rethrown only
	 * after all resources are released.
	 */
	public void destroy() throws Exception
	{
		isStopping=true;
		Exception saveError = null;
		try {
			savePrefs(true);
			// save the data, but no need to clear components, we are
			// going down
			saveData(false);
		} catch(Exception e) {
			saveError = e;
		}
		
		Bridge.removePackage(getPackageId());
	
		// gotta do this to free resources for the browser
		log.debug("destroying browser container");
		browserContainer.destroy();
		// Windows also clears the browser's internal caches once the container is destroyed.
		if(Env.isWindows()) {
			browserContainer.clearInternalCaches();
		}
		browserContainer = null;
		
		// removeEmptyWebSections needs the section and page managers, so it runs before they are
		// destroyed below.
		removeEmptyWebSections();
	
		// free all instance variables so we are easily GCed
		log.debug("Nulling out resources");
		
		m_config=null;
		m_sectionMgr.destroy();
		m_sectionMgr =null;
		m_pageGenerator=null;
		m_pageService=null;
		packageStrings=null;
		m_pageMgr.destroy();
		m_pageMgr=null;
		actionHelper.destroy();

		actionHelper=null;
		m_hyperlinkHelper=null;
		m_pageChangeHelper=null;
		m_templateJarURL=null;
		m_baseDir=null;
		m_programURL=null;

		// Removes the listener that initPageSupport added, so ClientManager stops sending program
		// changes to this instance.
		ClientManager.getInstance().removeProgramChangeListener(this);
	    theCurrentPage = null;
		undoHistory.clear();
		undoHistory = null;
		redoHistory.clear();
		redoHistory = null;
		selectedTreeIdMap.clear();
		selectedTreeIdMap = null;
		if(saveError != null) {
			throw saveError;
		}
	}
	
	/**
	 * Collects every deletable web section page that holds no pages, then removes them in one
	 * PageMgr call with saving off. A failure is only logged, so destroy can carry on.
	 */
	public void removeEmptyWebSections()
	{
		SectionList sectionList = getSectionMgr().getSectionList();
		int size = sectionList.size();
		Section section = null;
		ArrayList deleteList = new ArrayList();
		SectionPage sectionPage = null;
		
		for(int i=0; i < size; i++) {
			section = sectionList.getSection(i);
			if(section.isWebSection()) {
				sectionPage = section.getSectionPage();
				if(sectionPage.isDeletable() && ! sectionPage.containsPages()) {
log.debug("removing empty web section=" + section.getName());
					deleteList.add(sectionPage);
				}
			}
		}
		if(deleteList.size() > 0) {
			try {
				m_pageMgr.remove(deleteList, false, false /* no save */);
			} catch(Exception e) {
				log.error("error removing empty web sections during destroy", e);
			}
		}
	}
		
	public PepperProgramConfig getProgramConfig() {
		return m_config;
	}

	public void setProgramConfig(PepperProgramConfig config) {
		m_config = config;
	}
	
	public SectionList getSections() {
   	 	return getSectionMgr().getSectionList();
	}

    public boolean supportsWebPages()
    { return getSectionMgr().findWebSections().size() > 0; }
	
	/**
	 * The field changes immediately, while the Push action's enabled state is set later on the
	 * event dispatch thread.
	 */
	public void setAllowSharing(boolean allowSharing) {
		this.allowSharing = allowSharing;
		SwingUtilities.invokeLater(
				new Runnable(){
					public void run() {
						getAction("Push").setEnabled(allowSharing);
					}
				});
	}
	
	public boolean getAllowSharing() {
		return allowSharing;
	}

	/**
	 * Same pattern as setAllowSharing, applied to the Sync action.
	 */
	public void setAllowSync(boolean allowSync) {
		this.allowSync = allowSync;
		SwingUtilities.invokeLater(
				new Runnable(){
					public void run() {
						getAction("Sync").setEnabled(allowSync);
					}
				});
	}
	
	public boolean getAllowSync() {
		return allowSync;
	}

	/**
	 * Writes the owner and a matching mac into the descriptor file. The mac is the owner's String
	 * hash code plus the package id's, so both owner and packageID must be non-null.
	 */
	public static void setOwnerName(File ppldFile /* modified */,
			String owner, String packageID) {
		DocumentUpdater.updateNode(
				ppldFile, OWNER_XPATH, owner);

		// store a checksum of the owner name and package id alongside the owner
		String ownerMAC = String.valueOf(owner.hashCode() + packageID.hashCode());
		DocumentUpdater.updateNode(
				ppldFile, OWNER_MAC_XPATH, ownerMAC);
	}

	/**
	 * This method should be implemented by packages that want to use
	 * Pepper's built-in capabilities for sharing their data.  It returns
	 * the types of data supported by the package.
	 */
	public List getTypes() {
		// Log messages of package developers.
		log.warn("getTypes() not implemented");
		return new ArrayList();
	}
	
	/**
	 * This method should be implemented by packages that want to use
	 * Pepper's built-in capabilities for sharing their data.  The findPages
	 * method is passed a type and an expression and returns the list of
	 * pages that matched the expression.
 	 */
 	public List findPages(String type, String expression) {
		// Log messages of package developers.
		log.warn("findPages() not implemented");
 		return new ArrayList();
 	}
 	
    /**
    * This method should be implemented by packages that want to use
    * Pepper's built-in capabilities for sharing their data.  It returns
    * a stream for the given object spec.
    */
 	public InputStream getInputStream(String objectSpec) {
		// Log messages of package developers.
		log.warn("getInputStream() not implemented");
 		return null;
 	}
 		
 	/**
    * This method should be implemented by packages that want to use
    * Pepper's built-in capabilities for sharing their data. 
    * This function accepts a java.io.File object or an array of Files.  
 	*/
    public void createPage(Object data, List metadata,
			PageChangeListener listener
 			) throws Exception {
		// Log messages of package developers.
		log.warn("createPage() not implemented");
		// Without an override, the failure is reported through the listener's errorOccurred
		// instead of being thrown.
		if (listener != null)
			listener.errorOccurred(
				new Exception("package has not implemented createPage()"));
    }
    
    /**
     * Turns createPage data into an array: a single File becomes a one-element array and a File[]
     * is returned as it is. Null or any other type throws IllegalArgumentException.
     */
    protected File[] getFiles(Object data) throws Exception {
    	if (data == null) {
    		log.error("data is null");
    		throw new IllegalArgumentException("data must not be null");
    	}
    	File[] files;
    	if (data instanceof File[]) {
    		files = (File[]) data;
        } else if (data instanceof File) {
    		files = new File[1];
    		files[0] = (File) data;
       } else {
    		log.error("data must be a java.io.File");
    		throw new IllegalArgumentException("data must be a java.io.File");
    	}
		return files;
    }

    /**
     * Linear search that returns the value of the first entry whose name equals key, for example
     * METADATA_ORIGIN, or null when there is none. Entries must be NameValue objects with string
     * values.
     */
    protected String getMetadata(List metadata, String key) {
    	for (int i = 0; i < metadata.size(); i++) {
    		NameValue nv = (NameValue) metadata.get(i);
            if (nv.getName().equals(key)) {
            	return (String) nv.getValue();
            }
    	}
    	return null;
    }

    /**
     * Picks the completion message. An origin of attachment, compared ignoring case, uses the
     * singular or plural attachment key, and the plural gets count and title as one argument such
     * as 3,<title>. Any other origin, including null, uses the general key. With a thread the text
     * becomes its completion text; otherwise it goes straight to the status bar.
     */
    protected void writeStatusDownloadOrAttachment(String origin,
    		int numFiles, CancellableThread thread) {
		String theMessage = null;
		if (origin != null && 
			origin.equalsIgnoreCase("attachment")) {
			if(numFiles == 1) {
				theMessage = getMessage(
					"Download.status.complete.attachment", getPackageTitle());
			} else {
				theMessage = getMessage(
					"Download.status.complete.attachments",
					numFiles + "," + getPackageTitle());
			}
		} else {
			theMessage = getMessage(
				"Download.status.complete", getPackageTitle());
		}
    	if (thread != null) {
    		thread.setThreadCompletedText(theMessage);
    	} else {
    		getGSP().writeStatus(theMessage, false, false);
    	}
    }
    
	public void updatePage(String pageID, Object data) {
		// default is to ignore.  the programs must decide whether to
		// allow the thing to get updated (as well as how to update)
		log.warn("updatePage() not implemented");
	}
}
