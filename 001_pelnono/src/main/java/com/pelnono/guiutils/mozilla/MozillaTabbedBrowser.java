/*
 * Embeds JRex browser canvases in a tabbed program window and in separate popup windows. Each
 * browser peer is stored in the inherited windowTable as a JRexBrowserData, with a
 * MozillaBrowserView attached as its additional data. The peer number, as a decimal string, serves
 * as the view id, the card name in the TabbedSectionMgr and the section's view id. Tabs live
 * inside the program's section manager. Popups get their own JFrame, or a modal JDialog on pad OS,
 * dressed by dressUP. Engine callbacks such as createWindow, setTitle, setSize and
 * destroyWindowInternal look the peer up in windowTable and treat the root window (tabs)
 * differently from popups.
 */
package com.pelnono.guiutils.mozilla;

import com.pelnono.guiutils.browser.BaseContextMenuListener;
import com.pelnono.guiutils.browser.BaseHistoryListener;
import com.pelnono.guiutils.browser.BaseProgressListener;
import com.pelnono.guiutils.browser.BaseURIContentListener;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.TabbedSectionMgr;
import com.pelnono.platform.program.WebSection;
import com.pelnono.platform.program.actions.CommonActionMgr;
import com.pelnono.platform.program.actions.DeleteSectionAction;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.JRexFactory;
import org.mozilla.jrex.log.JRexL;
import org.mozilla.jrex.ui.JRexCanvas;
import org.mozilla.jrex.ui.JRexMenuBar;
import org.mozilla.jrex.ui.JRexPopupMenu;
import org.mozilla.jrex.ui.JRexStatusBar;
import org.mozilla.jrex.ui.JRexToolBar;
import org.mozilla.jrex.window.JRexBaseBrowser;
import org.mozilla.jrex.window.JRexBrowserData;

/**
 * Extended JRexWebBrowser
 */
public class MozillaTabbedBrowser extends JRexBaseBrowser {
	/**
	 * One logger shared by every instance and by the inner listener classes.
	 */
	static Log log = LogFactory.getLog("com.pelnono.guiutils.mozilla");

	/**
	 * Maps each Window to its Dress, so dressUP builds the toolbar, menubar, status bar and popup
	 * menu once per window and only rebinds them to a different browser later;
	 * destroyWindowInternal drops the entry for popup windows.
	 */
	private Hashtable dressTable = new Hashtable();


	/**
	 * Set to the main frame when the first tab opens; setTitle compares windows against it so page
	 * titles never replace the main frame's title. openTheNewWindow uses a local variable of the
	 * same name, not this field.
	 */
	private JFrame keeperFrame = null;

	/**
	 * Peer id of the popup window that currently has activation, or 0 when none; written by
	 * PopupWindowListener and removeWindow.
	 */
	private int activeWindowId = 0;

	/**
	 * Icon copied lazily from the main frame on the first non-pad popup and reused for every later
	 * popup frame.
	 */
	private static Image pepperIconImage = null;

	// For fixed positioning for pad windows
	private static int PAD_WINDOW_XPOS = 10;
	private static int PAD_WINDOW_YPOS = 10;
	/**
	 * Size caps for Pad2 and Pad3 screens, measured from the fixed pad origin: 790 - 10 = 780 by
	 * 590 - 10 = 580, and 780 - 10 = 770 by 450 - 10 = 440.
	 */
	private static int MAX_PAD_WIDTH = 790 - PAD_WINDOW_XPOS;
	private static int MAX_PAD_HEIGHT = 590 - PAD_WINDOW_YPOS;
	private static int MAX_PAD3_WIDTH = 780 - PAD_WINDOW_XPOS;
	private static int MAX_PAD3_HEIGHT = 450 - PAD_WINDOW_YPOS;
	/**
	 * Default popup sizes: openNewWindow uses 800x600, or 600x400 on pad OS; createWindow also
	 * uses 800x600 off pad.
	 */
	protected static int DEFAULT_WINDOW_WIDTH = 800;  	
	protected static int DEFAULT_WINDOW_HEIGHT = 600;	
	protected static int DEFAULT_WINDOW_WIDTH_PAD = 600; 	
	protected static int DEFAULT_WINDOW_HEIGHT_PAD = 400;
	/**
	 * Name given to the pad-OS dialogs built in openTheNewWindow; setSize checks it so these
	 * dialogs are not re-centred on their owner and stay at the fixed pad position.
	 */
	private static String DIALOG_ID = "Keeper Dialog";

	/**
	 * Protected, so instances come only from subclasses or from this package.
	 */
	protected MozillaTabbedBrowser() {
		
	}
	
	/**
	 * The setter and getter are both synchronized, so a read on any thread sees the latest id
	 * written from window events.
	 */
	private synchronized void setActiveWindowId(int id) {
		activeWindowId = id;
	}
	
	public synchronized int getActiveWindowId() {
		return activeWindowId;
	}


	/**
	 * implements JRexWebBrowser.init()
	 * 
	 */
	public void init(JComponent comp) {
	}

	/**
	 * This Tries to paint the window white
	 */
	private static void updateParentBackgrounds(JRexCanvas canvas) {
		// Climbs from the canvas through every ancestor up to the top container, setting each
		// non-white background to white; the loop ends when getParent returns null.
		log.debug("\n\nCanvas bgColor="+canvas.getBackground());
		Object parent = canvas;
		while(true) {
			if( !(parent instanceof Component)) {
				log.debug("parent not component="+parent.getClass().getName());
				return;
			}
			parent = ((Component)parent).getParent();
			if( parent == null ) break;
			if(parent instanceof Component) {
				Component comp = (Component)parent;
				// This is a reference comparison, so an equal but distinct white Color instance is
				// set again; that has no visible effect.
				if( comp.getBackground() != Color.white) {
					log.debug("parent="+comp.getClass().getName()+" bgColor="+comp.getBackground() + " now setting to Color.white");
					comp.setBackground(Color.white);
				} else {
					log.debug("parent="+comp.getClass().getName()+" bgColor="+comp.getBackground());
				}
			} else 
				log.debug("parent not component="+parent.getClass().getName());
		}
	}
	
	private void registerListeners(WebBrowserView view, JRexCanvas browser, boolean isNewWindow) {
		
		// The package id is taken from whichever program is visible at registration time and
		// handed to every listener.
		String packageId = ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getPackageId();
		
		view.addURIContentListener(new BaseURIContentListener(packageId));
		// Only tabs get a history listener; popup windows, registered with isNewWindow true, do
		// not.
		if( !isNewWindow ) {
			view.addHistoryListener(new BaseHistoryListener(packageId));
		}
		view.addProgressListener(new BaseProgressListener(packageId));
		view.addContextMenuListener(new BaseContextMenuListener(packageId));
		// Every canvas gets this key listener, whose handlers do nothing.
		browser.addKeyListener(new TestKeyListener());

		// A failure to add the popup-blocked listener is logged and swallowed, so the listeners
		// already added stay in place and the tab or window still opens.
		try {
			log.debug("adding a popupblocked listener for view="+view.getViewId());
			browser.AddPopupBlockedListener(new MozillaPopupListener(packageId, (MozillaBrowserView)view));
		} catch(Exception e) {
			log.error("error adding popup blocked listener", e);			
		}

		
	}

	/**
	 * This method returns a list of the open peer ids.
	 * 
	 * @return the keys of the window table
	 */
	public List getOpenWindows() {
		// Copies the windowTable keys (Integer peer ids) into a new list, so changes the caller
		// makes to the list do not touch windowTable.
		Iterator iter = windowTable.keySet().iterator();
		ArrayList results = new ArrayList();
		while(iter.hasNext()) {
			results.add(iter.next());
		}
		return results;
	}

	/**
	 * retrieve the visible web browser view, may be null if none.
	 */
	private WebBrowserView getVisibleView() {
		Iterator iter = windowTable.keySet().iterator();
		JRexBrowserData data = null;
		
		// The first pass only logs every entry; the second pass does the search.
		log.info("windowTable size="+windowTable.size());
		while(iter.hasNext()) {
			data =(JRexBrowserData)windowTable.get(iter.next());
			log.info(data.toString());
		}
		iter = windowTable.keySet().iterator();
		data = null;
		// Returns the view of the first entry whose root parent and direct parent are both
		// visible, in the table's iteration order; it returns null when no entry qualifies.
		while(iter.hasNext()) {
			data =(JRexBrowserData)windowTable.get(iter.next());
			log.info(data.toString());
			Container rootParent = (Container) data.getRootParent();
			if( rootParent.isVisible()) {
				Container parent = (Container) data.getParent();
				if( parent.isVisible()) {
					log.info("Visible view = "+data.getBrowser().getJRexPeer());
					return (WebBrowserView) data.getAdditionalData();
				}	
			}
		}

		log.debug("MozillaTabbedBrowser.getVisibleView() returning null");
		return null;
	}

	/**
	 * implementation for JRexWebBrowser.openNewTab();
	 */
	public void openNewTab(int parentPeer, String uri, int loadFlags) {
		// Engine entry point: targets the visible program and lets the full overload create a new
		// section with a null title; the load flags are not passed on, and the load runs with
		// flags 0.
		openNewTab(ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram(), parentPeer, uri, null, null);
	}

	/**
	 * open up a tab based upon the passed in parameters.
	 */
	public WebBrowserView openNewTab(AbstractPepperProgram theProg, int parentPeer, String uri, Section webSection, String initTabTitle) {
		
		// The first tab is the one opened with parentPeer 0; it sets up the root fields below and
		// is not explicitly selected.
		boolean initialLoad = false; // is the first tab?
		if( webSection == null ) {
			// With no section supplied, a new web section is created, titled initTabTitle, which
			// may be null.
			webSection = theProg.createWebSection(initTabTitle);
		}
		
		log.debug("Creating new WebBrowserView for sectionId="+webSection.getId());

		// get a parent container for the browser:
		JPanel browserContainer = new JPanel(new BorderLayout());
		browserContainer.setBackground(Color.white);
		// The card is registered under the placeholder name "0" because the peer number does not
		// exist until the canvas is created; changeCardName renames it to the peer id further
		// down.
		browserContainer.setBorder(BorderFactory.createEmptyBorder());
		((TabbedSectionMgr)theProg.getSectionMgr()).addCard(Integer.toString(0), browserContainer);
		
		// get the browser view:
		JRexCanvas browser = JRexCanvas.createBrowserComponent();
		JRexBrowserData browserData = null;
		// A child tab shares its parent's window. The parent is looked up by Integer key, and that
		// window is made visible again before the new canvas is registered.
		if( parentPeer != 0 ){
			browserContainer.add(browser);
			// if there is a parent then we need to reset the parent window details:
			JRexBrowserData parentBrowserData 	= 
				(JRexBrowserData) windowTable.get(new Integer(parentPeer));
			// The parent's window becomes the window of the new tab's JRexBrowserData.
			Window window = parentBrowserData.getWindow();
			// make sure we're still visible:
			if( !window.isVisible()) {
				window.setVisible(true);
			}
			
			if( !browser.isVisible()) {
				browser.setVisible(true);
			}
			
			// set up the browser:
			browserData = addWindow( 
					browser,
					(JComponent) browserContainer,
					theProg.getSectionMgr(),
					parentBrowserData.getWindow(),
					4094L);
		} else {
			// The first tab initialises the inherited rootComponent and rootWindow. setSize and
			// destroyWindowInternal later recognise tabs by comparing against rootWindow.
			initialLoad = true;
			keeperFrame = ClientManager.getInstance().getGuiServicesProvider().getMainFrame();			
			rootComponent = theProg.getSectionMgr();			
			rootWindow = theProg.getMainFrame();
			// 4094L is 0xffe, the mask createWindow reads as chromeAll. It therefore includes the
			// toolbar (0x20), menubar (0x10), status bar (0x80) and title bar (0x400) bits.
			browserData = setupBrowserNoPack(browserContainer, rootComponent,
				rootWindow, 4094L, browser);
		}

		// The view id is the peer number as a string. Registering it in the browser container and
		// attaching the view to browserData lets windowTable lookups reach the view.
		MozillaBrowserView browserView = new MozillaBrowserView(theProg.getPackageId(), browser.getJRexPeer());
		((MozillaContainer)theProg.getBrowserContainer()).addView(browserView.getViewId());
		browserData.setAdditionalData(browserView);
		((TabbedSectionMgr)theProg.getSectionMgr()).changeCardName(Integer.toString(0), Integer.toString(browser.getJRexPeer()));		
		
		// Off Windows, the ancestors of the canvas are painted white.
		if( !Env.isWindows()) {
			updateParentBackgrounds(browser);
		}
		
		// Linking the section to the peer id lets setTitle and destroyWindowInternal find this
		// section from a peer number.
		webSection.setViewId(Integer.toString(browser.getJRexPeer()));
		
		if( !initialLoad) {
			theProg.getSectionMgr().selectSection(webSection.getId());
		}
		registerListeners(browserView, browser, false);
		try {
			// A null uri leaves the tab blank. A malformed uri throws URISyntaxException, which is
			// logged, and nothing is loaded. toASCIIString percent-escapes non-ASCII characters,
			// so a path containing ü is sent as %C3%BC.
			if( uri != null ) {
				URI myURI = new URI(uri);
				browser.getNavigator().loadURI(myURI.toASCIIString(), 0, null, null, null);
			}
		} catch (Exception uex) {
			log.error("Couldn't log URI", uex);
		}
		return browserView;
	}

	/**
	 * a version of the super's setupBrowser which intentionally
	 * does NOT pack the window
	 * 
	 * @param browserContainer
	 *            The (AWT) parent Container in which the browser will be placed
	 * @param rootContainer
	 *            The root Swing Container to which everything will be added
	 * @param window
	 *            The AWT Window in which the rootContainer will be placed
	 * @param chromeFlags
	 *            flags for looks and behaviour
	 * @param browser
	 *            JRexCanvas
	 */
	protected JRexBrowserData setupBrowserNoPack(JComponent browserContainer, JComponent rootContainer, Window window,
			long chromeFlags, JRexCanvas browser) {

		// The browser container's layout and border are reset here, whatever it was built with.
		browserContainer.setLayout(new BorderLayout());

		browserContainer.setBorder(BorderFactory.createEmptyBorder());
		// Decoration can only change while the frame is not yet displayable (AWT throws
		// otherwise), hence the isDisplayable guard below. A frame is left undecorated when the
		// 0x400 title bar bit is missing; with 4094L it is present.
		browserContainer.add(browser);

		// without a titlebar flag the frame is undecorated
		if (window instanceof Frame && !window.isDisplayable()) {
			((Frame) window).setUndecorated((chromeFlags & 0x400L) != 
					0x400L);
			 
		}

		// we will also activate this window now:
		if (!window.isVisible())
			window.setVisible(true);

		// The window and canvas are shown before registration.
		if (!browser.isVisible())
			browser.setVisible(true);

		// Closing the window destroys the first browser found for that window; any further
		// browsers in the same window are not destroyed here.
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				if (JRexL.on)
					JRexL
							.log(className, "**** setupBrowser()-->windowClosing AWTWindowEvent<" + we
									+ ">****");
				Iterator itr = getBrowserForWindow(we.getWindow());
				if (itr.hasNext()) {
					destroyWindow(((JRexCanvas) itr.next()).getJRexPeer());
				}
			}
		});
		// Registers the browser without packing the window, so the window keeps whatever size it
		// already has.
		return addWindow(browser, browserContainer, rootContainer, window, chromeFlags);
	}

	/*
	 * dress up the new window here. add menubars etc. to it.
	 */
	protected  void dressUP(JComponent mainPanel, JRexBrowserData browserData, int mode) {

		// The chrome bits tested below are the ones createWindow names: 0x20 toolbar, 0x10
		// menubar, 0x80 status bar.
		JRexCanvas browser = browserData.getBrowser();
		long chromeFlags = browserData.getChromeFlags();

		// Dresses are kept per window, so a second browser in the same window reuses the existing
		// bars.
		Dress dress = (Dress) dressTable.get(browserData.getWindow());

		if (JRexL.on)
			JRexL.log(className, "**** dressUP() --> Checking for Dress ****");

		// True only when the dress is built in this call. In that case each bar was already bound
		// to this browser, so the rebinding calls further down are skipped.
		boolean setBrowserCalled = false;
		if (dress == null) {
			setBrowserCalled = true;

			if (JRexL.on)
				JRexL.log(className, "**** dressUP() --> Creating new Dress ****");

			JRexToolBar toolBar = null;
			// Set up the toolbar to be displayed
			if ((chromeFlags & 0x20L) == 0x20L) {
				// The factory may return null; the null is stored in the Dress, and every later
				// use checks for it.
				toolBar = (JRexToolBar) JRexFactory.getInstance().getImplNewInstance(
						"JRexToolBar");
				if (toolBar!=null) {
					toolBar.setModeAndChrome(mode,chromeFlags);
					toolBar.setBrowser(browser);
				}
			}

			JRexMenuBar menuBar = null;
			if ((chromeFlags & 0x10L) == 0x10L) {
				menuBar = (JRexMenuBar) JRexFactory
						.getInstance().getImplNewInstance("JRexMenuBar");
				if (menuBar != null) {
					menuBar.setBrowser(browser);
					menuBar.setMode(mode);
				}
			}

			JRexStatusBar statusBar = null;
			if ((chromeFlags & 0x80L) == 0x80L) {
				statusBar = (JRexStatusBar) JRexFactory
						.getInstance().getImplNewInstance("JRexStatusBar");
				if (statusBar != null) {
					statusBar.setBrowser(browser);
					statusBar.setMode(mode);
				}
			}

			// The popup menu is created whatever the chrome flags are.
			JRexPopupMenu popupMenu = 
				(JRexPopupMenu) JRexFactory.getInstance().getImplNewInstance("JRexPopupMenu");
			if (popupMenu != null) {
				popupMenu.setMode(mode);
				popupMenu.setBrowser(browser);
			}

			dress = new Dress(toolBar, menuBar, statusBar, popupMenu);
			// Stored so later calls for the same window take the rebinding path.
			dressTable.put(browserData.getWindow(), dress);
			if (JRexL.on)
				JRexL.log(className, "**** dressUP() --> Creating new Dress Done****");
		}

		if (JRexL.on)
			JRexL.log(className, "**** dressUP() --> Adding Menubar ****");

		// The menubar goes at the panel's NORTH and the toolbar at its CENTER, the BorderLayout
		// default for add without a constraint.
		JPanel menuPanel = new JPanel(new BorderLayout());
		if ((chromeFlags & 0x10L) == 0x10L) {
			if (dress.getMenuBar() != null){
				if(dress.getMenuBar().getMenuBar()!=null){
					menuPanel.add(dress.getMenuBar().getMenuBar(), BorderLayout.NORTH);
				}
				if (!setBrowserCalled)
					dress.getMenuBar().setBrowser(browser);
			}
		}

		if (JRexL.on)
			JRexL.log(className, "**** dressUP() --> Adding toolBar ****");

		// Set up the toolbar to be displayed
		if ((chromeFlags & 0x20L) == 0x20L) {
			if (dress.getToolBar() != null) {
				JComponent myToolBar = dress.getToolBar().getToolBar();
				if (!setBrowserCalled) {
					dress.getToolBar().setBrowser(browser);
				}
				if (myToolBar != null) {
					menuPanel.add(myToolBar);
				}
			}
		}
		// The panel is added only when it holds something, so a window with neither bar gets no
		// empty strip.
		if (menuPanel.getComponentCount() > 0)
			mainPanel.add(menuPanel, BorderLayout.NORTH);
		if (JRexL.on)
			JRexL.log(className, "**** dressUP() --> Adding StatusBar ****");

		if ((chromeFlags & 0x80L) == 0x80L) {
			if (dress.getStatusBar() != null) {
				if(dress.getStatusBar().getStatusBar()!=null){
					// The status bar goes at the main panel's SOUTH; the menu panel takes NORTH
					// and the browser is in the centre.
					mainPanel.add(dress.getStatusBar().getStatusBar(), BorderLayout.SOUTH);
				}
				if (!setBrowserCalled)
					dress.getStatusBar().setBrowser(browser);
			}
		}

		if (JRexL.on)
			JRexL.log(className, "**** dressUP() --> Adding PopupMenu ****");

		// The popup menu is not added to the panel; it is only rebound to the current browser when
		// the dress is reused.
		if (dress.getPopupMenu() != null) {
			if (!setBrowserCalled)
				dress.getPopupMenu().setBrowser(browser);
		}
	}
	 

	public void openNewWindow(int parentPeer, String uri, int loadFlags) {
		log.info("got openNewWindow() request");
		
		// Both branches pass chromeFlags 4094L and no destination program, so the new window
		// belongs to the visible program.
		if( Env.isPadOS()) {
			openTheNewWindow(parentPeer, uri, loadFlags, 4094L, DEFAULT_WINDOW_WIDTH_PAD, DEFAULT_WINDOW_HEIGHT_PAD, null);
		} else {
			openTheNewWindow(parentPeer, uri, loadFlags, 4094L, DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT, null);		
		}
	}

	/**
	 * This is a popup request coming from mozilla
	 */
	public int createWindow(int parentPeer, long chromeFlags) {
		log.info("got createWindow() request" + " chromeFlags=" + chromeFlags);

		// True if any bit within the 0xffe mask is set, not only when all of them are.
		boolean chromeAll = (chromeFlags & 0xffeL) != 0;
		boolean chromeCenterScreen = (chromeFlags & 0x8000000L) != 0;
		boolean chromeDefault = (chromeFlags & 1L) != 0;
		boolean chromeDependent = (chromeFlags & 0x10000000L) != 0;
		boolean chromeExtra = (chromeFlags & 0x800L) != 0;
		boolean chromeLocationBar = (chromeFlags & 0x40L) != 0;
		boolean chromeMenubar = (chromeFlags & 0x10L) != 0;
		boolean chromeModal = (chromeFlags & 0x20000000L) != 0;
		boolean chromeOpenAsChrome = (chromeFlags & 0x80000000L) != 0;
		boolean chromeOpenAsDialog = (chromeFlags & 0x40000000L) != 0;
		boolean chromePersonalToolbar = (chromeFlags & 0x100L) != 0;
		boolean chromeScrollBars = (chromeFlags & 0x200L) != 0;
		boolean chromeStatusBar = (chromeFlags & 0x80L) != 0;
		boolean chromeTitleBar = (chromeFlags & 0x400L) != 0;
		boolean chromeToolBar = (chromeFlags & 0x20L) != 0;
		boolean chromeWindowBorders = (chromeFlags & 2L) != 0;
		boolean chromeWindowClose = (chromeFlags & 4L) != 0;
		boolean chromeWindowLowered = (chromeFlags & 0x4000000L) != 0;
		boolean chromeWindowMin = (chromeFlags & 0x4000L) != 0;
		boolean chromeWindowPopup = (chromeFlags & 0x8000L) != 0;
		boolean chromeWindowRaised = (chromeFlags & 0x2000000L) != 0;
		boolean chromeWindowResize = (chromeFlags & 8L) != 0;
		boolean chromeWithPosition = (chromeFlags & 0x2000L) != 0;
		boolean chromeWithSize = (chromeFlags & 0x1000L) != 0;
		boolean chromeParent = (chromeFlags & 1L) != 0;

		if (log.isDebugEnabled()) {
			log.debug("chromeInfo:" + "\n chromeAll=" + chromeAll + "\nchromeCenterScreen="
					+ chromeCenterScreen + "\nchromeDefault=" + chromeDefault + "\nchromeDependent="
					+ chromeDependent + "\nchromeExtra=" + chromeExtra + "\nchromeLocationBar="
					+ chromeLocationBar + "\nchromeMenubar=" + chromeMenubar + "\nchromeModal="
					+ chromeModal + "\nchromeOpenAsChromw=" + chromeOpenAsChrome + "\nchromeOpenAsDialog="
					+ chromeOpenAsDialog + "\nchromePersonalToolbar=" + chromePersonalToolbar
					+ "\nchromeScrollBars=" + chromeScrollBars + "\nchromeStatusBar=" + chromeStatusBar
					+ "\nchromeTitleBar=" + chromeTitleBar + "\nchromeToolBar=" + chromeToolBar
					+ "\nchromeWindowBorders=" + chromeWindowBorders + "\nchromeWindowClose="
					+ chromeWindowClose + "\nchromeWindowLowered=" + chromeWindowLowered
					+ "\nchromeWindowMin=" + chromeWindowMin + "\nchromeWindowPopup=" + chromeWindowPopup
					+ "\nchromeWindowRaised=" + chromeWindowRaised + "\nchromeWindowResize="
					+ chromeWindowResize + "\nchromeWithPosition=" + chromeWithPosition
					+ "\nchromeWithSize=" + chromeWithSize + "\nchromeParent=" + chromeParent);
		}

		WebBrowserView view = null;
		PrefHelper prefs = PrefHelper.getInstance();
		// The user's new-window preference decides below whether a request opens a window, reuses
		// the active tab or opens a new tab.
		int winOption = prefs.getNewWindowOptions();
		
		// chrome requests are opened as dialogs:
		if (chromeOpenAsChrome) {
			if (JRexL.on)
				JRexL.log(className, "**** createWindow()--> ITS A DIALOG!!!! isModal<"
						+ chromeModal + ">");
			// Chrome requests skip the window preference entirely; the caller gets back whatever
			// makeDialog returns.
			log.info("createWindow openAsChrome chromeFlags=" + chromeFlags + " chromeModal=" + chromeModal);

			int result =  makeDialog(parentPeer, chromeFlags, chromeModal );
			return result;
		}
		log.info("createWindow winOption=" + winOption);
		
		// if the page has these controls, then it's a control 
		// page:
		boolean browserControls = 
			(chromeExtra || 
					(chromeToolBar && chromeMenubar && chromeLocationBar));
		// 2 = new window, 1 = use existing tab, 3 = new tab
		if( winOption == PrefHelper.WINDOW_NO_FORCE ) {
			// A size of 0x0 makes openTheNewWindow fall back to a 400x300 panel. For example,
			// flags with only the popup bit 0x8000 give browserControls false, hence 400x300; with
			// full controls, Pad2 gets 780x580 and a non-pad screen gets 800x600.
			int width = 0;
			int height = 0;
			if( browserControls ) {
				if( Env.isPad2()) {
					width = MAX_PAD_WIDTH;
					height = MAX_PAD_HEIGHT;			
				} else if( Env.isPad3()) {
					width = MAX_PAD3_WIDTH;
					height = MAX_PAD3_HEIGHT;
				} else {
					width = DEFAULT_WINDOW_WIDTH;
					height = DEFAULT_WINDOW_HEIGHT;
				}	
			}
			log.info("window request open in new window, browserControls=" + browserControls);
				
			// No URI is passed, so the new window starts empty; the caller receives the new
			// window's peer id.
			view = (WebBrowserView) openTheNewWindow(
					parentPeer, null, 0,
					chromeFlags,
					width, 
					height, 
					null);
		} else if( winOption == PrefHelper.WINDOW_EXISTING_TAB) {
			// The active view of the visible program is reused, so the request lands in the
			// current tab.
			view = ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getBrowserContainer().getActiveView();
			log.info("request for new window using existing tab view id=" + view.getViewId());
		} else if( winOption == PrefHelper.WINDOW_NEW_TAB) {
			log.info("request for new window creating new tab");
			String tabTitle = 
				ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getMessage("Browser.loading.status");
			// The tab starts with the program's loading message as its title and no URI.
			view = openNewTab(ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram(), parentPeer, null, null, tabTitle);
		}
		// The returned number is the peer id parsed back from the view id; 0 is returned when no
		// view was obtained, including when winOption matches none of the three options.
		if( view != null ) {
			return Integer.parseInt(view.getViewId());
		}
		log.error("createWindow: the view is null and shouldn't be");
		return 0;
		
	}
	

	/**
	 * Called by openNewWindow & createWindow
	 * 
	 * @param parentPeer
	 * @param uri
	 * @param loadFlags
	 * @param chromeFlags
	 * @return the WebBrowserView of the new window.
	 */
	public WebBrowserView openTheNewWindow(int parentPeer, String uri, int loadFlags, long chromeFlags, int windowWidth, int windowHeight, AbstractPepperProgram destProgram) {

		// first thing -- make the new frame:
		Window theWindow = null;
		// The owner and the icon source is the visible program's main frame, not the field of the
		// same name.
		JFrame keeperFrame =
			ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getMainFrame();
		
		// On pad OS the popup is a modal dialog owned by the main frame and named DIALOG_ID, which
		// setSize relies on.
		if (Env.isPadOS()) {
			log.info("making new JDialog..");
			theWindow = new JDialog(keeperFrame, "Pepper Keeper", true);
			theWindow.setName(DIALOG_ID);
		} else {
			log.info("making new JFrame..");
			theWindow = new JFrame("Pepper Keeper");
			// Use the frame iconImage for all new frames
			try {
				// The icon is cached on first use. A failure is logged, and the frame is still
				// built without an icon.
				if (pepperIconImage == null)
					pepperIconImage = keeperFrame.getIconImage();
				if (pepperIconImage != null)
					((JFrame) theWindow).setIconImage(pepperIconImage);
			} catch (Exception e) {
				log.error("Error getting icon for frame", e);
			}
		}
		
		// A final copy, so the Runnable below can use the window.
		final Window frame = theWindow;
		((Window) frame).setFocusable(true);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.white);

		// Both dimensions must be non-zero; if either is 0 the panel falls back to 400x300.
		if(windowWidth!=0&&windowHeight!=0)
			panel.setPreferredSize(new Dimension(windowWidth, windowHeight));
		else
			panel.setPreferredSize(new Dimension(400, 300));

		if (frame instanceof JFrame) {
			((JFrame) frame).setContentPane(panel);
		} else if (frame instanceof JDialog) {
			((JDialog) frame).setContentPane(panel);
		}

		// Pad popups sit at the fixed pad origin. Other popups are offset 20 pixels right and down
		// from the main frame, so a main frame at (100, 50) puts the popup at (120, 70).
		if( Env.isPadOS() ) {
			((Window) frame).setLocation(PAD_WINDOW_XPOS, PAD_WINDOW_YPOS);
		} else {
			((Window) frame).setLocation(keeperFrame.getLocation().x + 20, keeperFrame.getLocation().y + 20);
		}	

		// get a browser:
		final JRexCanvas browser = JRexCanvas.createBrowserComponent();

		// Uses the inherited setupBrowser, with the panel as both the browser container and the
		// root container.
		JRexBrowserData browserData = setupBrowser(panel, panel, (Window) frame, chromeFlags, browser);
		
		// An explicit destination program takes the view; otherwise the visible program does.
		AbstractPepperProgram theProg = null;
		if( destProgram != null ) {
			theProg = destProgram;
		} else {
			theProg = 
				ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
		}
		String packageId = theProg.getPackageId();
		
		// As with tabs, the view id is the peer number as a string, and the view is registered in
		// the program's browser container.
		WebBrowserView view = new MozillaBrowserView(packageId, browser.getJRexPeer());
		((MozillaContainer)theProg.getBrowserContainer()).addView(view.getViewId());
		browserData.setAdditionalData(view);
		
		// Dressing happens after the view is attached, so the bars bind to a registered browser;
		// mode 0 is passed through to each bar.
		dressUP(panel, browserData, 0);

		registerListeners(view, browser, true);
		if( !Env.isWindows()) {
			updateParentBackgrounds(browser);	
		}		
		// Tracks activation so activeWindowId follows this window and its view id is dropped from
		// the container when the window closes.
		frame.addWindowListener(new PopupWindowListener(view));
		
		// Showing, focusing and loading run later on the event thread. The caller's loadFlags
		// apply here, and a malformed uri is logged without loading.
		EventQueue.invokeLater(new Runnable() {
			public void run() {

				if (!frame.isVisible()) {
					frame.setVisible(true);
					((Window)frame).setFocusableWindowState(true);
					frame.requestFocus();
				}
				
				try {
					if (uri != null) {
						URI myURI = new URI(uri);
						browser.getNavigator().loadURI(myURI.toASCIIString(), loadFlags, null, null, null);
					}
				} catch (Exception uex) {
					log.error("Couldn't load URI", uex);
				}
				
			}
			 
		});
		
		return view;

	}

	private void updateFocus() {

	}

	/*
	 * (non-Javadoc)
	 * @see org.mozilla.jrex.window.JRexBaseBrowser#setTitle(int, java.lang.String)
	 */
	public void setTitle(int browserPeer, final String title) {

		// The peer is looked up by Integer key; each later step uses the resulting browserData.
		log.debug("setTitle for "+browserPeer+" title="+title);
		if (JRexL.on)
			JRexL.log(className, "**** setTitle()-->browserPeer<" + browserPeer + "> title<"
					+ title + ">");

		JRexBrowserData browserData = (JRexBrowserData) windowTable.get(new Integer(browserPeer));

		if (JRexL.on)
			JRexL.log(className, "**** setTitle()-->browserData<" + browserData + ">");

		Window window = browserData.getWindow();

		// Titles are copied onto popup frames and dialogs only; the main frame, and a null title,
		// are left alone.
		if (window instanceof Frame && title != null && window != keeperFrame) {
			((Frame) window).setTitle(title);
		} else if (window instanceof Dialog && title != null && window != keeperFrame) {
			((Dialog) window).setTitle(title);
		}
		final AbstractPepperProgram theProg =
			ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
		final String theCurrentURL;
		String currentURL = null;
		// A failure reading the current URI is logged, and currentURL stays null, which also turns
		// off the history update below.
		try {
			currentURL = browserData.getBrowser().getNavigator().getCurrentURI().toString();
		} catch(Exception e) {
			log.error(e);
		}		
		boolean updateHistoryPage = true;
		// Nothing is recorded for a missing URL or for the internal scheme prefix tested here.
		if( currentURL == null || currentURL.startsWith("pepper://")) {
			updateHistoryPage = false;
		}
		theCurrentURL = currentURL;
		
		WebSection webSection;		
		// Fast path: when the current section is the one showing this peer, it is used directly,
		// and if it is not a web section the method stops at the null check below. Otherwise the
		// section manager is searched by view id.
		Section currentSection = theProg.getCurrentSection();
		String eventViewId = Integer.toString(browserPeer);
		String currentSectionViewId = null;
		webSection = null;
		if( currentSection != null )
			currentSectionViewId = currentSection.getViewId();
		
		if( currentSectionViewId != null && 
				currentSectionViewId.equals(eventViewId)) {
			if( currentSection.isWebSection()) {
				webSection = (WebSection)currentSection;	
			}					
		} else {
			log.debug("setTitle: calling findWebSection...");
			webSection = (WebSection)theProg.getSectionMgr().findWebSection(eventViewId);	
		}
		
		// A peer with no web section, such as a popup window, gets no history or tab label update.
		if( webSection == null ) return;
	
		
		final WebSection theWebSection = webSection;
		if( updateHistoryPage ) {
			final SectionPage sectionPage =  webSection.getSectionPage();
	
			// The session entry is updated on a new background thread; auto-save is forced only
			// when updateSessionEntry reports a change.
			try {
				// XXX: make sure this section still exists?
				Thread thread = new Thread()  {
					public void run() {
						boolean updated = sectionPage.updateSessionEntry(theCurrentURL, title);
						if( updated ) {
							sectionPage.setForceAutoSave(true);
						}
					}				
				};
				thread.start();
			} catch(Exception e) {
				log.error("Couldn't save section page", e);
			}
		}
	
				
		// The tab label changes on the event thread. A blank title such as "  " trims to empty, so
		// the URL is used instead, unless it is null or uses the internal or wyciwyg scheme, in
		// which case the label stays as it is.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if( title != null && !title.trim().equals("")) {
					((TabbedSectionMgr)theProg.getSectionMgr()).changeTabLabel(theWebSection, title);	
				} else {
					if( theCurrentURL != null && !(theCurrentURL.startsWith("pepper://") || 
												   theCurrentURL.startsWith("wyciwyg://"))) {
						((TabbedSectionMgr)theProg.getSectionMgr()).changeTabLabel(theWebSection, theCurrentURL);	
					}
					
				}
			}
		});
	}

	public void removeWindow(int browserPeer) {
		log.debug("in overrided removeWindow for peer="+browserPeer);
		// After the inherited removal, the active id is reset to 0 whichever peer was removed.
		super.removeWindow(browserPeer);
		setActiveWindowId(0);
	}
	

	/*
	 * (non-Javadoc)
	 * @see org.mozilla.jrex.window.JRexBaseBrowser#setSize(int, java.awt.Dimension)
	 */
	public void setSize(int browserPeer, Dimension dim) {

		// The peer is looked up by Integer key, and the requested size is applied to its window.
		JRexBrowserData browserData = 
			(JRexBrowserData) windowTable.get( new Integer(browserPeer));
		
		JRexCanvas browser = browserData.getBrowser();
		log.debug("setSize for peer="+browserPeer+" width="+dim.width+" height="+dim.height);

		// ignore requests to set the rootWindow sizes:
		final Window window = browserData.getWindow();
		// Tabs share rootWindow, so a page cannot resize the main frame; its canvas instead takes
		// the section manager's current size.
		if( window == rootWindow ) {
			Component centerPanel = 
				ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getSectionMgr();
			Dimension centerSize = centerPanel.getSize();
			log.debug("ignoring setSize() on rootWindow, instead setting size to centerPanel size="+
					centerSize);
			browser.setSize(centerSize);
			return;
		}

		// The requested size is the content area. Adding insets plus one gives the outer size:
		// with 500x400 and insets of 4 left, 4 right, 30 top and 4 bottom, the window becomes
		// 509x435.
		Insets in = window.getInsets();
		int width = dim.width + in.left + in.right  + 1;
		int height = dim.height + in.top + in.bottom + 1;
		
		// Pad screens cap the result: 900x700 with the same insets becomes 909x735, which Pad2
		// caps to 780x580. Other screens apply no cap.
		if( Env.isPad2()) {
			width = (width > MAX_PAD_WIDTH) ? MAX_PAD_WIDTH : width;
			height = (height > MAX_PAD_HEIGHT) ? MAX_PAD_HEIGHT : height;	
		} else if( Env.isPad3()) {
			width = (width > MAX_PAD3_WIDTH) ? MAX_PAD3_WIDTH : width;
			height = (height > MAX_PAD3_HEIGHT) ? MAX_PAD3_HEIGHT : height;			
		}
		
		log.debug("calling setSize() on window="+window+ " width="+width+" height="+height);
		
		window.setSize(new Dimension(width, height));
		
		// Dialogs other than the pad DIALOG_ID ones are re-centred on their owner after resizing.
		if(  window instanceof Dialog ) {
			 String name = window.getName();
			 if( name == null || !name.equals(DIALOG_ID)) {
				 log.debug("setting dialog relative to parent...");
				 window.setLocationRelativeTo(window.getOwner());
			 }			 
		}
		
		// Turns off the busy animation and progress bar.
		ClientManager.getInstance().getGuiServicesProvider().animate(false);
		ClientManager.getInstance().getGuiServicesProvider().hideProgressBar();
		// Layout, showing and repainting run later on the event thread; a hidden window is shown
		// and focused once here.
		EventQueue.invokeLater( new Runnable() {
			public void run() {
				window.invalidate();
				window.validate();
				if( !window.isVisible()) {
					window.setVisible(true);
					window.setFocusableWindowState(true);
					window.requestFocus();
				}
				window.repaint();				
			}			  
		});
	}

	protected void destroyWindowInternal(final Window window, 
			final int browserPeer) {
		final AbstractPepperProgram theProg =
			ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
		
		// Closing a tab is handled like the close-tab action, deferred to the event thread;
		// closing a popup tears down its view and dress directly.
		if( window == rootWindow ) {
			log.info("destroyWindowInternal calling closeWebTab() logic..");
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					// simulate "Close Tab"
					log.info("destroyWindowInternal attempting delete of section..");
					// The owning section is selected first because the delete action is invoked
					// with a null event and is given no section.
					WebSection ownerSection = (WebSection)theProg.getSectionMgr().findWebSection(Integer.toString(browserPeer));
					if( ownerSection != null ) {
						theProg.getSectionMgr().selectSection(ownerSection.getId());
					}
					DeleteSectionAction deleteAction = (DeleteSectionAction)theProg.getAction("DeleteSection");
					deleteAction.actionPerformed(null);
					boolean wasDeleted = deleteAction.wasDeleted();
					log.info("destroyWindowInternal section deleted="+wasDeleted);
					// If the section survives, it is kept but detached: its view id is cleared,
					// the peer is removed, and only this card is removed before the section is
					// shown again without a browser.
					if( !wasDeleted ) {
						WebSection webSection = (WebSection)theProg.getSectionMgr().findWebSection(Integer.toString(browserPeer));
						log.info(webSection.getId() + " was not deleted, so reseting the view");
						webSection.setViewId(null);
						removeWindow(browserPeer);
						// removes just this view
						((TabbedSectionMgr)theProg.getSectionMgr()).removeCard(Integer.toString(browserPeer), false);
						theProg.getSectionMgr().showSection(webSection, false, false);
					} else {
						// After a successful delete, only the peer's window record is removed
						// here.
						removeWindow(browserPeer);
					}
				}				
			});
		} else {
			// For popups, the view is destroyed before the dress entry and the inherited cleanup
			// are removed.
			log.info("\n\nDestoryWindowInternal browserPeer="+browserPeer);
			WebBrowserView view = 
				theProg.getBrowserContainer().getView(Integer.toString(browserPeer));
			if( view != null ) {
				log.info("\n\nDestoryWindowInternal calling destroy on viewId="+view.getViewId());
				view.destroy();
			}
			dressTable.remove(window);
			super.destroyWindowInternal(window, browserPeer);	
		}
	}

	/**
	 * Removes the window and its tab, unless the program is stopping.
	 */
	public void destroyTab(final AbstractPepperProgram theProg, int browserPeer) {
		// Skipped while the program is stopping.
		if( theProg.isStopping()) return;
		log.debug("JRexTabbedBrowser: destroyTab..");
		// The window record is removed at once, while the card removal runs on the event thread,
		// either directly or through invokeLater.
		removeWindow(browserPeer);
		if( SwingUtilities.isEventDispatchThread()) {
			((TabbedSectionMgr)theProg.getSectionMgr()).removeCard(Integer.toString(browserPeer), false);	
		} else {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					((TabbedSectionMgr)theProg.getSectionMgr()).removeCard(Integer.toString(browserPeer), false);
				}
			});
		}
	}
	

	/**
	 * Dress that can be put on a window
	 */
	private static class Dress {

		/**
		 * Creates a Dress
		 */
		private Dress(JRexToolBar toolBar, JRexMenuBar menuBar,
			JRexStatusBar statusBar, JRexPopupMenu popupMenu) {

			// Any of the four may be null, either when dressUP found the chrome bit unset or when
			// the factory returned null.
			this.toolBar = toolBar;
			this.menuBar = menuBar;
			this.statusBar = statusBar;
			this.popupMenu = popupMenu;

		}

		private JRexToolBar getToolBar() {

			return toolBar;

		}

		private JRexMenuBar getMenuBar() {

			return menuBar;

		}

		private JRexStatusBar getStatusBar() {

			return statusBar;

		}

		private JRexPopupMenu getPopupMenu() {

			return popupMenu;

		}

		private JRexToolBar toolBar;

		private JRexMenuBar menuBar;

		private JRexStatusBar statusBar;

		private JRexPopupMenu popupMenu;

	}

	/**
	 * Attached to every browser canvas by registerListeners; its handlers are empty, so key events
	 * pass through without any action here.
	 */
	class TestKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent event) {
		}

		public void keyRelease(KeyEvent event) {

		}

		public void keyTyped(KeyEvent event) {

		}

	}
	

	
	
	class PopupWindowListener extends WindowAdapter {
		/**
		 * The view id is captured at construction, so the listener never holds the view itself.
		 */
		String viewId = null;
		public PopupWindowListener(WebBrowserView view) {
			viewId = view.getViewId();
		}
		public void windowActivated(WindowEvent event) {
			// The active id becomes this popup's peer number, parsed back from the view id string.
			setActiveWindowId(Integer.parseInt(viewId));
		}
		public void windowDeactivated(WindowEvent event) {
			log.debug("windowDeactivated:");
			// On deactivation the active id drops to 0, and the history buttons refresh for the
			// visible program's active view.
			setActiveWindowId(0);
			AbstractPepperProgram prog = ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
			WebBrowserView view = prog.getBrowserContainer().getActiveView();
			CommonActionMgr.getInstance().updateHistoryButtons(prog, view);
		}
		public void windowClosed(WindowEvent event) {
			// Closing the window clears the active id and removes this view id from the visible
			// program's browser container.
			setActiveWindowId(0);	
			AbstractPepperProgram prog = ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
			((MozillaContainer)prog.getBrowserContainer()).removeViewId(viewId);
		}		
	}	
}
