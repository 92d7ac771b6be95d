package com.pelnono.guiutils.browser;

import com.pelnono.platform.program.Section;

import java.util.List;

/**
 * Holds WebBrowserViews addressed by string id. Per the method docs, createView returns null on
 * failure and does no layout, so callers must lay out before the view shows. setType changes
 * nothing when the type does not match the container, and a type change takes destroy followed by
 * init. shutdown stops the browser engines, while destroy removes resources that persist between
 * launches.
 */
public interface WebBrowserContainer {
	/**
	 * Browser engine types taken by createView(Section, int) and setType, and returned by getType.
	 * Only 0, 1 and 2 are defined here.
	 */
	public static final int TYPE_ICE 			= 0;
	public static final int TYPE_MOZILLA		= 1;
	public static final int TYPE_SAFARI			= 2;

	/**
	 * Gets the BrowserView with the specified id.
	 * @param id	the id of the view to get.
	 * @return		The WebBrowserView whose id matches the parameter, null if 
	 * 				no matches exist.
	 */
	WebBrowserView getView(String id);
	
	/**
	 * Gets the WebBrowserView with keyboard focus or the last added WebBrowserView
	 * @return		The WebBrowserView with keyboard focus or the last added WebBrowserView, null if 
	 * 				no matches exist.
	 */
	WebBrowserView getActiveView();

	/**
	 * Sets the active BrowserView.
	 * @param view
	 */
	void setActiveView(WebBrowserView view);
	
	/**
	 * Gets a List of all of the active WebBrowserViews.
	 * @return		A List of all of the open WebBrowserViews, should never be null.
	 */
	List getAllViews();
	
	/**
	 * Removes a WebBrowserView from the container.
	 */
	void removeView(String id);

	/**
	 * Creates a WebBrowserView.  Note that this method does not 
	 * do a layout operation on the UI.  Client code must do that before the change will be made visible.
	 * The type of browser used will depend on operating system type, version, etc.  The
	 * View will be sized and positioned by the section based on the layout of the Window  using
	 * the supplied section.
	 * @return	The new WebBrowserView if it was able to be created, null otherwise.  
	 * @see WebBrowserContainer.TYPE_MOZILLA
	 * @see WebBrowserContainer.TYPE_ICE
	 * @param section
	 */
	WebBrowserView createView(Section section);

	/**
	 * Creates a WebBrowserView using the specified browser type.  Note that this method does not 
	 * do a layout operation on the UI.  Client code must do that before the change will be made visible.
	 * The View will be sized and positioned by the section based on the layout of the Window  using
	 * the supplied section.
	 * @param type	Type of Browser you want to create.  One of the WebBrowserContainer.TYPE_XXXX constants.
	 * @return		The new WebBrowserView if it was able to be created, null otherwise.  
	 * @see WebBrowserContainer.TYPE_MOZILLA
	 * @see WebBrowserContainer.TYPE_ICE
	 * @see WebBrowserContainer.TYPE_SAFARI
	 * @param section
	 */
	WebBrowserView createView(Section section, int type);

	/**
	 * Notifies the container that active view has changed.
	 */
	void viewChange(String id);
	
	/**
	 * This gets the specified default Browser Type for the container.  The type of browser used will depend 
	 * on operating system type, version, etc. This  value represents the browser type for which the WebBrowserView 
	 * implementation was built.  If a particular
	 * container does not support a specific type, the default type is returned.
	 * @see WebBrowserContainer.TYPE_MOZILLA
	 * @see WebBrowserContainer.TYPE_ICE
	 * @return		The default Browser Type for the container.
	 */
	public int getType();
	
	/**
	 * Sets the Browser type for the container.  If browser type does not match that of the container, then
	 * the operation will fail and no state in the container will change.  The container must be destroyed and
	 * initialized to complete the type change.
	  * @see WebBrowserContainer.TYPE_MOZILLA
	 * @see WebBrowserContainer.TYPE_ICE
	 * @param type - Type of Browser to use.
	 */
	public void setType(int type);

	
	/**
	 * Initializes the container.
	 */
	void init();
	
	/**
	 * Indicates whether this container has been initialized.
	 */
	boolean isInitialized();

    /**
     * performs shutdowns of all browser engines. 
     */
    public void shutdown();

	/**
	 * Tries to delete all resources that persist between launches, like global "preferences" directories, etc.
	 */
	void destroy();
	
	/**
	 * Clears the Internal Caches that the web browser keeps.  This includes the cache, URL history, location
	 * bar history, cookies, preferences, form data, passwords and search history.
	 */
	public void clearInternalCaches();

}
