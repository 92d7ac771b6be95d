package com.pelnono.script;

import com.pelnono.component.ImagePanel;
import com.pelnono.guiutils.browser.BaseURIContentListener;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.mail.AddressCache;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.MimeMapper;
import com.pelnono.platform.program.PageUpdateManager;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;

/**
 * Bridge between html page and the script code.
 * 
 * Methods here are called by javascript functions. 
 * e.g. the javascript:
 *      var bridge = com.pelnono.script.Bridge.getPackage('2');        
 * gets the variable links to here.
 *
 */
public class Bridge {
  
  /**
   * Shared empty array, so calls without parameters allocate nothing.
   */
  private static String[] NO_PARAMS = new String[0];

  private static HashMap bridges = new HashMap();

  private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
  

  private AbstractPepperProgram myProgram = null;       // program for this bridge

  private AddressCache addressCache;                    // store address alias mappings.

  private static Log log = LogFactory.getLog("com.pelnono.script");

  
  /**
   * Bridges are cached per packageID under the class lock, so every call with the same ID returns
   * the same instance until removePackage drops it. A bridge built when no process is found keeps
   * a null program for as long as it stays cached.
   */
  public static synchronized Bridge getPackage(String packageID) 
  {
    Bridge bridge = (Bridge) bridges.get(packageID);

    if (bridge == null) {
      bridge = new Bridge(packageID);
      bridges.put(packageID, bridge);
    }
    return bridge;
  }

  public static synchronized void removePackage(String packageID) 
  {
    bridges.remove(packageID);
  }

  private Bridge(String packageID) 
  {
    PepperProgramProcess process = ProcessMgr.getInstance().getProcess(packageID);
    if (process == null) {
      log.warn("Bridge couldn't find program with packageID='" + packageID + "'");
    } else {
      myProgram = process.getProgram();  
    }
  }

  /*
    Set the Id for the specified tree. sectionId is the name of the
    tree, id should be the id of a node in the tree.
  */

  public void setSelectedId(String sectionId, String id) 
  {
    try {
      myProgram.setSelectedTreeId(sectionId, id);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /*
      Get the Id for the specified tree.
  */

  public String getSelectedId(String sectionId) 
  {
    // Any failure is logged, and null is returned to the script.
    try {
      return myProgram.getSelectedTreeId(sectionId);
    } catch (Exception e) {
      log.error(e);
    }
    return null;
  }
    
    /*
      Method called by the javascript isContentHandlerRegistered function.
      Given a file url, returns "true" if we can handle its content type.
    
     */
    public String isContentHandlerRegistered(String theURL)
    {
        try
        {
            // The URL is decoded before parsing, but canWeHandle below is given the original
            // undecoded string.
            URL url = new URL(URLDecoder.decode(theURL));
            // Only file URLs can be looked up by extension, so any other protocol answers "false".
            if(!url.getProtocol().equalsIgnoreCase("file"))
            {
                return "false";
            }
            String thePath = url.getPath();           
            File file = new File(thePath);
            log.debug("looking up mime type for " + file.getName());
            String contentType = MimeMapper.lookupContentType(file);
            log.debug("found mime type =" + contentType);
            boolean value = BaseURIContentListener.canWeHandle(contentType, theURL, false);
            log.debug("canWeHandle returning " + value);
            if(!value)
            {
              return "false";
            }
            return "true";
        }
        catch(Exception e)
        {
            log.error(e);
            return "false";
        }
    }

  /**
   * Generic getProperty
   */
  public Object getProperty(String propertyName) {
    Object result = null;

    result = myProgram.getProperty(propertyName);
    return result;
  }
  
  /**
   * Generic getProperty
   * TODO: Find a way to link these in the js so we don't have to use these
   * string methods the js should be able to send us a primitive type if it
   * wants to, i.e. a number or something else.
   */
  public Object getProperty(String propertyName, String param) {
    Object result = null;
    
    result = myProgram.getProperty(propertyName, param);
    return result;
  }
  
  /**
   * Generic getProperty
   */
  public Object getProperty(String propertyName, String[] params) {
    Object result = null;
    
    result = myProgram.getProperty(propertyName, params);
    return result;
  }

  /**
   * @return program title e.g. mail, address book etc.
   */
  public String getPackageTitle() {
    return myProgram.getPackageTitle();
  }

  /**
   * @return unique id for this package. 
   */
  public String getPackageID() {
    return myProgram.getPackageId();
  }
  
  /**
   * @return number of new pages left in the program.
   */
  public int getNewPagesLeft() {
    return myProgram.getNewPagesLeft();
  }
  
  /**
   * perform the action with the given command
   */
  public void action(String command) {
    action(command, NO_PARAMS);
  }
  
  /**
   * perform the action with the given command, and parameter
   */
  public void action(String command, String parameter) {
    String[] params = null;
    
    // A null parameter becomes the shared empty array, so the action receives a plain ActionEvent.
    if (parameter != null) {
      params = new String[1];
      params[0] = parameter;
    } else {
      params = NO_PARAMS;
    }
    
    action(command, params);
  }
  
  /**
   * Perform the action with the given command and parameters: asynchronous version.
   * The action is run later on the Swing event dispatch thread.
   * 
   */
  public void action(final String command, final String[] actionParams) 
  {
    // The parameter array is captured by reference, so changes made to it before the event thread
    // runs are seen by the action.
    SwingUtilities.invokeLater(
         new Runnable(){
           public void run() {
             doAction(command, actionParams);
           }
         }
    ); 
  }
  

  //doesn't invokeLater, runs the action in the calling thread
  public void syncAction(final String command, final String[] actionParams) 
  {
    // Runs on the caller's thread, which may not be the Swing event thread.
    doAction(command, actionParams);
  }
   
    

  /**
   * Perform the action with the given command and parameters
   */
  private void doAction(String command, String[] actionParams) {
    ActionEvent ae = null;
    ActionEventWithParams aep = null;
    Action programAction = myProgram.getAction(command);
    
    if (programAction == null) {
      log.error("Couldn't find action for:" + command);
      return;
    }

    // Disabled actions are logged and dropped, not queued.
    if (!programAction.isEnabled()) {
      //TODO: Handle this better
      log.error(command + " action is not enabled");
      return;
    }
    
    // A null or empty parameter list produces a plain ActionEvent. Only non-empty lists use
    // ActionEventWithParams.
    if (actionParams == null || actionParams.length == 0) {
      ae = new ActionEvent(this, 0, command);
      programAction.actionPerformed(ae);
    } else {
      aep = new ActionEventWithParams(this, 0, command, actionParams);
      programAction.actionPerformed(aep);
    }
  }
  
 
  
  
  public boolean isPad() {
  	return Env.isPadOS();
  }
  
  /**
   * write the status to the target program
   */
  public void status(String message) {
    myProgram.writeStatus(message, true);
  }
  
  /**
   * Sorting is not implemented; this does nothing.
   */
  public void sort(String xpath, String order) {
  }
    
  /**
   * Gets the message catalog of this program.
   */
  public MessageCatalog getCatalog() {
    return myProgram.getMessageCatalog();
  }
  
  /**
   * Gets the string with the given key from the catalog
   */
  public String getMessage(String key) {
    return getCatalog().getString(key);
  }

  
  /**
   * Save a value back into the doc
   */
  public void saveValue(final String pageId, final String sectionId, final String value, final String xPath) {
    
    // The save runs on a background thread, so the caller returns before the value is written;
    // saves are run one at a time in the order they were requested.
    Runnable t = new Runnable() {
      public void run() {
        log.debug("in saveValue for myProgram=" + myProgram.getPackageId() + " pageId=" + pageId + " sectionId=" + sectionId + " value=" + value + " xPath=" + xPath);
        Page thePage =null;
        // The page is chosen by which IDs are given: section only, both, page only, or neither
        // (the current page).
        if(pageId == null && sectionId != null) {
          thePage = myProgram.getSectionPage(sectionId);
        }else if (pageId != null && sectionId != null) {
          thePage = myProgram.getPage(pageId,sectionId);
          
        }else if (pageId != null && sectionId == null) {
          thePage = myProgram.getPage(pageId);
        }else{ //both are null
          thePage = myProgram.getCurrentPage();
        }
        
        
        if(thePage == null){
          log.error("saveValue could not find page where pageId=" + pageId + " sectionId=" + sectionId);
          return;
        }
    
        Document doc = thePage.getPageData();
        // Locking the page document keeps concurrent saves to the same page from interleaving
        // their edits.
        synchronized(doc){
          try {
            PageUpdateManager.updateDoc(doc, xPath, value,"element", "pcdata");
            log.debug("saved value=" + value + " xpath=" + xPath + " pageId=" + pageId + " sectionId=" + sectionId);
          } catch (Exception e) {
            // On failure the page is not flagged, so auto-save does not pick up a partial update.
            e.printStackTrace();
            return;
          }      
            
          //flag the page so that it gets saved by auto-save.
          thePage.setForceAutoSave(true);
        }
      }
    };
    saveExecutor.execute(t);
    
  }
  
  /**
   * get addresses which match the given string. 
   */
  public String findAddresses(String str) {
		// The cache is fetched on first use and kept for later calls.
		if (addressCache == null) {
			addressCache = ClientManager.getInstance().getAddressCache();
		}

		String addresses = addressCache.find(str).toString();
    //escape less than, greater than and quote signs in the result.
    addresses = StringUtils.replace(addresses, "<", "&lt;");
    addresses = StringUtils.replace(addresses, ">", "&gt;");
    addresses = StringUtils.replace(addresses, "\"", "&quot;");
    log.debug("Returning address string: " + addresses);
    return addresses;
  }

	/**
	 * Evaluate an xPath on the current page.
	 */
	public String evalXPath(String xPath) {
		Page page = myProgram.getCurrentPage();
		Document doc = page.getPageData();

		String ret = JDOMUtils.readNode(doc, xPath);

		return ret;
	}
	
	public int getDaysInMonth(int year, int month)
	{
		Calendar cal = Calendar.getInstance (Locale.getDefault());
		// Calendar months are zero-based, so month 2 becomes index 1 (February), giving 28 or 29.
		// Setting the day to 1 keeps a current day such as the 31st from rolling the date into the
		// next month.
		cal.set (year, month - 1, 1);
		return cal.getActualMaximum (Calendar.DAY_OF_MONTH);
	}
	
	public String[] getAMPMStrs()
	{
		// The cast relies on the default locale's time format being a SimpleDateFormat. The AM/PM
		// strings come from that default locale.
		SimpleDateFormat fmt = (SimpleDateFormat) 
            			    DateFormat.getTimeInstance ();
	
		return fmt.getDateFormatSymbols().getAmPmStrings();
    	
	}
	/**
	* creates an ImagePanel with the given relative image path.
	*
	*/
	public void initImagePanel(String imagePath)
	{
	  ImagePanel imagePanel = new ImagePanel();  
    imagePanel.setRelativeImagePath(imagePath);
  }
}
