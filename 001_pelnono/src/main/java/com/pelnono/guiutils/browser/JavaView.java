package com.pelnono.guiutils.browser;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.JavaSection;
import com.pelnono.platform.program.JavaSectionComponent;
import com.pelnono.platform.util.Env;

import java.awt.Component;
import java.awt.Robot;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Properties;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.mozilla.jrex.io.JRexStreamListener;
import org.mozilla.jrex.selection.JRexSelection;
import org.mozilla.jrex.xpcom.JRexXPCOMImpl;

/**
 * A view that hosts a Java UI component in place of a browser. Browser operations here do nothing
 * and the queries return false, null or 0.
 */
public class JavaView implements WebBrowserView
{
  static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");
  private String viewId = null;
  private String packageId = null;
  private Component component = null;
  private Component scrollTarget = null;
  private boolean newlyCreated = true;  // track if the view has been switched to yet or not
  private static Robot robot = null;
  private static long lastViewId = 0;

  private static synchronized long nextViewId() {
    lastViewId = Math.max(System.currentTimeMillis(), lastViewId + 1);
    return lastViewId;
  }

  /**
   * Factory method for creating a <code>JavaView</code> for an existing
   * <code>JavaSection</code>
   *
   * @param   theProg        The parent <code>AbstractPepperProgram</code> of the section
   * @param   section        The <code>JavaSection</code> that this view represents
   * @return  javaView       The created view
   */
  public static JavaView createView(AbstractPepperProgram theProg, JavaSection section) {
    // The view id is the creation time in milliseconds, raised if needed to stay unique, as a decimal string.
    String id =  Long.toString(nextViewId());
    String packageId = theProg.getPackageId();
    JavaView view = new JavaView(packageId, id);
    
    // The section gets the id before anything is loaded, so it refers to this view even when
    // building the component fails.
    section.setViewId(id);
    Page page = section.getPage(0);
    try {
      if(page != null) { 
        if(!page.isLoaded())
          page.load();
        Document doc = page.getPageData();
        String clazz = null;
        // The page document is locked while its root is read.
        synchronized(doc) {
          Element rootEl = doc.getRootElement();
          // This expects a "java" child of the root with a "classname" attribute. If either is
          // missing, the exception below is caught and the view has no component.
          Element javaEl = rootEl.getChild("java");
          clazz = javaEl.getAttributeValue("classname");
          log.debug("classname is:"+clazz);
        }
        
        // The class is loaded through the package's process class loader, so it is resolved from
        // that package.
        ClassLoader loader = ProcessMgr.getInstance().getProcess(packageId).getClassLoader();
        Class classObject = loader.loadClass(clazz);
        // The class needs a public no-argument constructor. The null argument means no parameter
        // types.
        Constructor ctor = classObject.getConstructor(null);
        Object theObj = ctor.newInstance(null);

        if(theObj != null) {
          
          // The component is initialized with the program and empty Properties before it is
          // attached to the view.
          if(theObj instanceof JavaSectionComponent) {
            log.debug("initing uiComponent");
            
            ((JavaSectionComponent)theObj).initComponent(theProg, new Properties());
          }

          // An object that is not a Component leaves the view with no UI component, so isVisible
          // returns false.
          if(theObj instanceof Component) {
            log.debug("setting uiComponet="+theObj);
            view.setUIComponent((Component)theObj);
          }

        } else {
          log.error("constructed object is:"+theObj+" and is not valid");
        }

      } else {
        log.error("JavaView main page is null");
      }
    } catch(Exception e) {
      log.error("Error creating JavaView:", e);
    } 
    return view;
  }

  /**
   * Constructor
   *
   * @param   packageId        The parent package id
   * @param   viewId           The view id
   */
  public JavaView(String packageId, String viewId) {
    this.packageId = packageId;
    this.viewId = viewId;
  }
  
  /**
   * Returns the scroll target
   *
   * @return  scrollTarget
   */
  public Component getScrollTarget() {
    return this.scrollTarget;
  }

  /**
   * Sets the scroll target
   *
   * @param    target        The scroll target
   * @return  void
   */
  public void setScrollTarget(final Component target) {
    this.scrollTarget = target;
  }
  /**
   * Returns the view id
   *
   * @return  viewId
   */
  public String getViewId() {
    return this.viewId;
  }
  /**
   * Returns the UI component for the JavaView
   *
   * @return  component
   */
  public Component getUIComponent() {
    return this.component;
  }
  /**
   * Set the UI component for the JavaView
   *
   * @param     comp        The UI component
   * @return  void
   */
  void setUIComponent(Component comp) {
    this.component = comp;
  }
  
  public boolean isVisible() {
    if(this.component != null)
      return this.component.isVisible();
    return false;
  }
  /**
   * Loads a page from a URL.
   *
   * @param pageURL
   * @return void
   */
  public void loadPage(URL pageURL) {
  }

  /**
   * Loads the specified text.
   *
   * @param theContent
   * @return void
   */
  public void loadPage(String theContent) {    
  }

  /**
   * Loads the content from the InputStream w/o affecting session history.
   *
   * @param stream
   * @param url
   * @return void
   */
  public void loadPage(InputStream stream, String url) {
  }

  /**
   * Navigates to the specified URI w/o affecting session history.
   *
   * @param uri
   * @return void
   */
  public void loadURI(String uri) {
  }

  /**
   * Loads the specified URL with the specified HTTP Load Flags
   * w/o affecting session history.
   *
   * @param uri
   * @param loadFlags
   * @return void
   */
  public void loadURI(String uri, int loadFlags) {
  }

  /**
   * Loads the specified URL with the specified HTTP Load Flags and posts postData
   * to the URL.
   *
   * @param uri Target URL.
   * @param loadFlags
   * @param referURI If not null, the spec of the URI that refers this URI.
   * @param postData The data to post to the URL.
   * @param headers Headers of the HTTP post-data.
   * @return void
   */
  public void loadURI(String uri, int loadFlags, String referURI, InputStream postData, 
                      InputStream headers) {
  }

  /**
   * Open a new window to display the specified URL
   *
   * @param animate True if the gecko engine should animate
   * @return void
   */
  public void openWindow(short type,
                         String uri,
                         String referrer,
                         String windowName,
                         String features,
                         boolean animate) throws Exception{
    
  }

  /**
   * Open a connection to the specified URL and call the streamListener's
   * methods with the acquired streams
   *
   * @param url
   * @param listener
   * @return void
   */
  public void asyncOpen(String url, JRexStreamListener listener) throws Exception {
  }

  /**
   * Determine whether the browser can currently copy to the clipboard
   *
   * @return boolean
   */
  public boolean canCopy()
  {
    // Clipboard commands are not supported: the can* queries return false and copy, cut and paste
    // do nothing.
    return false;
  }

  /**
   * Command to copy the current selection into the clipboard
   *
   * @return void
   */
  public void copy()
  {
  }

  /**
   * Determine whether the browser can currently paste from the
   * clipboard
   *
   * @return boolean
   */
  public boolean canPaste()
  {
    return false;
  }

  /**
   * Command to paste the current clipboard contents
   *
   * @return void
   */
  public void paste()
  {
  }

  /**
   * Determine whether the browser can currently remove the
   * current selection
   *
   * @return boolean
   */
  public boolean canCut()
  {
    return false;
  }

  /**
   * Command to remove the current selection.
   */
  public void cut()
  {
  }

  /**
   * Command to select all.
   */
  public void selectAll()
  {
  }
  /**
   * Command to deselect.
   */
  public void selectNone() {
  }

  /**
   * Determine whether the browser can currently go Back
   *
   * @return boolean
   */
  public boolean canGoBack() {
    // There is no navigation history, so back, forward and index navigation report false or do
    // nothing.
    return false;
  }

  /**
   * Command to open the Print dialog
   *
   * @param showPrintDialog True if the print dialog should be shown
   * @return void
   */
  public void print(boolean showPrintDialog)
  {
  }


  /**
   * Find occurrences of a string within the current document
   * @param args The parameters used to search for the string
   * @return Whether the string was found or not
   */
  public boolean find(FindConfig args) {
    return false;
  }

  /**
   * Find the next instance of the most recently-used Find string
   * @return Whether the string was found or not
   */
  public boolean findAgain() {
    return false;
  }

  /**
   * Return the most recent FindConfig object
   * @return a FindConfig object, or null if none exists
   */
  public FindConfig getFindConfig() {
    return null;
  }

  /**
   * Determine whether the browser can currently go Forward
   *
   * @return boolean
   */
  public boolean canGoForward() {
    return false;
  }

  /**
   * Go Back
   *
   * @return void
   */
  public void goBack() {
  }

  /**
   * Go Forward
   *
   * @return void
   */
  public void goForward() {
  }

  /**
   * Go directly to the specified index in history
   *
   * @param historyIndex
   * @return void
   */
  public void goToIndex(int historyIndex) {
  }

  /**
   * Reload the current page (i.e. make a new request and load the result)
   *
   * @return void
   */
  public void reload() {
  }

  /**
   * Refresh the current view (i.e. reload it from the cache)
   *
   * @return void
   */
  public void refresh() {
  }

  /**
   * Stop loading.
   *
   * @return void
   */
  public void stopLoading() {
  }

  /**
   * Destroy
   *
   * @return void
   */
  public void destroy() {
  }

  /**
   * Get the xulrunner DOM owned by this JRexWebBrowser
   *
   * @return Document
   */
  public org.w3c.dom.Document getDOM() {
    return null;
  }

  /**
   * Get the current URL
   *
   * @return String
   */
  public String getCurrentURL()  {
    return null;
  }

  /**
   * Get this <code>WebBrowserView</code>'s history
   *
   * @return WebHistory
   */
  public WebHistory getHistory() {
    return null;
  }

  /**
   * Clears this <code>WebBrowserView</code>'s history
   *
   * @return void
   */
  public void clearHistory() {
  }

  /**
   * Get the selected index in this <code>WebBrowserView</code>'s
   * <code>WebHistory</code>
   *
   * @return int
   */
  public int getSelectedHistoryIndex() {
    // Returns 0 even though there is no history.
    return 0;
  }

  /**
   * Set the selected index in this <code>WebBrowserView</code>'s
   * <code>WebHistory</code>
   *
   * @return void
   */
  public void setSelectedHistoryIndex(int index) {
  }

  /**
   * Add a WebHistoryListener to this WebBrowserView
   * @param listener The WebHistoryListener
   */
  public void addHistoryListener(PepperHistoryListener listener) {
  }

  /**
   * Remove a WebHistoryListener from this WebBrowserView
   * @param listener The WebHistoryListener
   */
  public void removeHistoryListener(PepperHistoryListener listener) {
  }

  /**
   * Add a WebProgressListener to this JRexWebBrowser
   *
   * @param listener The WebProgressListener
   * @return void
   */
  public void addProgressListener(PepperProgressListener listener) {
  }

  /**
   * Remove a WebProgressListener from this JRexWebBrowser
   *
   * @param listener The WebProgressListener
   * @return void
   */
  public void removeProgressListener(PepperProgressListener listener) {
  }

  /**
   * Add a WebContentListener to this <code>WebBrowserView</code>
   * @param listener The WebContentListener
   */
  public void addURIContentListener(PepperURIContentListener listener) {
  }

  /**
   * Remove a WebContentListener from this JRexWebBrowser
   *
   * @param listener The WebContentListener
   * @return void
   */
  public void removeURIContentListener(PepperURIContentListener listener) {
  }

  /**
   * Add a UIListener to this <code>WebBrowserView</code>
   * @param listener The PepperContextMenuListener
   */
  public void addContextMenuListener(PepperContextMenuListener listener) {
  }

  /**
   * Remove a PepperContextMenuListener from this <code>WebBrowserView</code>
   * @param listener The ContextMenuListener
   */
  public void removeContextMenuListener(PepperContextMenuListener listener) {
  }

  /**
   * Get the <code>FormElementManager</code> for this <code>WebBrowserView</code>.
   * @return The element manager, or null if there is none.
   */
  public FormElementManager getElementManager()
  {
    return null;
  }

  /**
   * Get the JRexSelection for this WebBrowserView.
   * @return the selection.
   */
  public JRexSelection getSelection() {
    return null;
  }

  /**
   * Get the JSObject for this WebBrowserView.
   * @return the JSObject.
   */
  public JSObject getJSObject() {
    return null;
  }

  /**
   * Set focus to this view
   *
   */
  public void requestFocus()
  {
    if (!Env.isWindows()) {
      ClientManager.getInstance().getGuiServicesProvider().clearJRexView();
    }
    // Focus goes to the hosted component only if one was set by createView.
    if(this.component != null)
      this.component.requestFocus();

    // && binds tighter than ||, so this reads as (mouse not inside and Pad3) or (Linux and not
    // Pad2). The pointer is moved to a fixed screen point.
    if ( !JRexXPCOMImpl.isMouseIn() && Env.isPad3() || 
       (Env.isLinuxOS() && !Env.isPad2()) )  {
      try {
        // One Robot is created lazily and shared by all views. If creation fails, the error is
        // logged and focus is still given to the component.
        if(robot == null)
          robot = new Robot();

        robot.mouseMove(785,300);
      }catch(Exception e) {
        log.error("error moving mouse with robot..", e);
      } 
    } else if (Env.isPad2()) {
      ClientManager.getInstance().getGuiServicesProvider().pointerJRex();
    }
  }
  
  /**
   * empty
   */
  public void requestPointer() { }

  /**
   * Check if this view has been switched to yet or not
   */
  public boolean getNewlyCreated() {
    // True until setNewlyCreated(false) is called. Nothing in this class clears it.
    return this.newlyCreated;
  }
  
  /**
   * Sets whether this view has been switched to yet or not
   */
  public void setNewlyCreated(boolean state) {
    this.newlyCreated = state;
  }
}
