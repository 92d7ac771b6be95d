package com.pelnono.guiutils.browser;

import java.awt.Component;
import java.io.InputStream;
import java.net.URL;

import netscape.javascript.JSObject;

import org.mozilla.jrex.io.JRexStreamListener;
import org.mozilla.jrex.selection.JRexSelection;
import org.w3c.dom.Document;

/**
 * This interface abstracts the browser functionality used by dm clients.  Various types of browsers can
 * implement this to work with the dm.
 */
public interface WebBrowserView {
	/**
	 * Window targets, distinguishing the current window, a new window and a new tab.
	 */
	public static final int WINDOW_CURRENT= 0;
	public static final int WINDOW_NEW= 1;
	public static final int WINDOW_NEW_TAB= 2;

	String getViewId();

	Component getUIComponent();

	boolean isVisible();

	/**
	 * @param validatedURL
	 */
	void loadPage(URL validatedURL);

	/**
	 * @param urlString
	 */
	void loadPage(String urlString);

	/**
	 * @param inputStream
	 * @param string
	 */
	void loadPage(InputStream inputStream, String string);

	/**
	 * @param specifiedURI
	 */
	void loadURI(String specifiedURI);

	/**
	 * @param specifiedURI
	 * @param i
	 */
	void loadURI(String specifiedURI, int i);

	/**
	 * @param specifiedURI
	 * @param i
	 * @param referer
	 * @param postData
	 * @param headers
	 */
	void loadURI(String specifiedURI, int i, String referer, InputStream postData, InputStream headers);

	/**
	 * simulates a javascript "opener" to open a new window
	 * @param chromeFlags
	 * @param url
	 * @param name
	 * @param features
	 * @param specifiedURI
	 * @param b
	 */
	void openWindow(short chromeFlags, String url, String name, String features, String specifiedURI, boolean b) throws Exception;

	/**
	 * @param strURL
	 * @param listener
	 */
	void asyncOpen(String strURL, JRexStreamListener listener) throws Exception;

	/**
	 * Each canX query reports whether the paired edit action is currently possible. Callers check
	 * it before calling copy, paste or cut.
	 */
	boolean canCopy();
	void copy();
	
	boolean canPaste();
	void paste();
	
	boolean canCut();
	void cut();
	
	void selectAll();
	void selectNone();
	
	/**
	 * Back and forward availability is also carried on StateChangeEvent, for listeners that track
	 * it without polling the view.
	 */
	boolean canGoBack();
	
	/**
	 * Prints the contents of this view
	 * @param silent
	 */
    void print(boolean silent);

	/**
	 * finds within the current page.
	 * 
	 * @param config
	 */
	boolean find(FindConfig config);
	
	/** Searches the page again according to the the options set as a result of the most
	 * recent call to find()
	 */
	boolean findAgain();
	
	FindConfig getFindConfig();
	
	boolean canGoForward();
	
	void goBack();
	void goForward();
	void goToIndex(int index);
	void reload();
	void refresh();
	void stopLoading();
	
	void destroy();
	
	Document getDOM();

	String getCurrentURL();

	/**
	 * returns the history of this view.
	 * Implemented as an interface so that the engine-specific history can be wrapped by the generic history.
	 */
	WebHistory getHistory();
	void clearHistory();
	/**
	 * The selected index refers to a position in this view's history, as returned by getHistory.
	 */
	int getSelectedHistoryIndex();
	void setSelectedHistoryIndex(int index);
	
	
	/**
	 * Listeners are removed by passing the same instance given to the matching add method.
	 */
	void addHistoryListener(PepperHistoryListener listener);
	void removeHistoryListener(PepperHistoryListener listener);
	
	void addProgressListener(PepperProgressListener listener);
	void removeProgressListener(PepperProgressListener listener);

	void addURIContentListener(PepperURIContentListener listener);
	void removeURIContentListener(PepperURIContentListener listener);
	
	void addContextMenuListener(PepperContextMenuListener listener);
	void removeContextMenuListener(PepperContextMenuListener listener);	

	FormElementManager getElementManager();

	JRexSelection getSelection();
	
	public JSObject getJSObject();
	
	/**
	 * Gives the View keyboard focus.
	 */
	void requestFocus();
	/**
	 * Requests pointer (mouse) focus for the component of this view.
	 */
	void requestPointer();

	/**
	 * The newly-created flag is set and read by callers. The view only stores it.
	 */
	boolean getNewlyCreated();
	void setNewlyCreated(boolean newly);
	
	

}
