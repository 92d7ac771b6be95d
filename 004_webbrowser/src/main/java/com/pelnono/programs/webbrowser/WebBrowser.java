/*
 * WebBrowser is the program class that wires up the browser's actions and applies its settings.
 * init registers five named actions, two of which are nested classes that keep a reference to this
 * program. pageModified acts only on the Settings page. It copies popup blocking, history expiry
 * and cookie settings from the active view's form into the PrefHelper singleton. The window
 * options are read from the page's XML. On PadOS the prefs are then saved to disk. The nested
 * actions clear the default cookie store and open a modal proxy-settings window.
 */
package com.pelnono.programs.webbrowser;

import com.pelnono.guiutils.browser.FormElementManager;
import com.pelnono.guiutils.mozilla.PrefHelper;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.actions.DeleteDownloadAction;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;

import java.awt.event.ActionEvent;
import java.net.CookieHandler;
import java.net.CookieManager;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Program entry point.
 */
public class WebBrowser extends AbstractPepperProgram {

  // ////////////////////////////////////////
  // class members
  // ////////////////////////////////////////
  /* action constants */
  public static final String ACTION_OPEN_FILE_OR_PAGE = "OpenFileOrPage";

  /* action constants */
  public static final String CLEAR_HISTORY_ACTION = "ClearHistory";

  /**
   * These constants are the names the actions are registered under in init.
   */
  public static final String CLEAR_COOKIES_ACTION = "ClearCookies";

  /**
   * Page id that pageModified matches to decide whether to apply browser preferences.
   */
  private static final String SETTINGS_PAGE = "data/Settings";

  static Log log = LogFactory.getLog("com.pelnono.programs.webbrowser");

  // ////////////////////////////////////////
  // constructor
  // ////////////////////////////////////////
  public WebBrowser(Integer pid) {
    super(pid);
  }

  // ////////////////////////////////////////
  // operations
  // ////////////////////////////////////////

  /*******************************************************************************
   * Initializes the program and registers its actions.
   * 
   * @param config
   *          object containing configuration information.
   * @throws PepperProgramException
   */
  public void init(PepperProgramConfig config) throws PepperProgramException {
    // Base initialization runs before any action is registered.
    super.init(config);

    // register action handlers
    registerAction(ACTION_OPEN_FILE_OR_PAGE, new OpenFileOrPageAction(
        getPackageId()));
    // ClearHistoryAction only gets the package id; the nested actions below are also given this
    // program.
    registerAction(CLEAR_HISTORY_ACTION, new ClearHistoryAction(
        getPackageId()));
    
    registerAction(CLEAR_COOKIES_ACTION, new ClearCookiesAction(this, 
        getPackageId()));
    
    // A literal name is used here instead of a constant.
    registerAction("ProxySettings", new OpenWindowAction( this,   
        getPackageId()));
    // overriding delete download
    registerAction("DeleteDownload", new DeleteDownloadAction(getPackageId()));

  }

  /* (non-Javadoc)
   * 
   * @see com.pelnono.platform.program.AbstractPepperProgram#pageModified(com.pelnono.platform.program.PageChangeEvent) */
  public void pageModified(PageChangeEvent event)  {
	// Base handling runs for every modified page, before the settings check.
	super.pageModified(event);

    /* check if this is the Settings.page */
    if (event.getPage().getId().equals(SETTINGS_PAGE)) {
      // The settings values are read from the active view's form elements, not from the event's
      // page data.
      FormElementManager formMgr = getBrowserContainer().getActiveView()
          .getElementManager();
      PrefHelper prefs = PrefHelper.getInstance();

      String popupString = formMgr.getValue("enablepopupblocking");

      // A missing or blank value leaves the preference unchanged; any value other than "true" (for
      // example "yes") disables popup blocking.
      if (popupString != null && !popupString.trim().equals("")) {
        if (popupString.equalsIgnoreCase("true")) {
          log.debug("setting popupblocking = true");
          prefs.setEnablePopupBlocking(true);

        } else {
          log.debug("setting popupblocking = false");
          prefs.setEnablePopupBlocking(false);
        }

      }

      String historyexpiredays = formMgr.getValue("historyexpiredays");
      if (historyexpiredays != null && !historyexpiredays.trim().equals("")) {
        // A non-numeric value such as "7d" makes parseInt throw before the setter runs, so the
        // expiry setting stays as it was.
        int days = 0;
        try {
          days = Integer.parseInt(historyexpiredays);
          log.debug("setting history expire = " + days);
          prefs.setHistoryExpireDays(days);
        } catch (Exception e) {
          log.error("Invalid days specified");
        }
      }

      String cookieString = formMgr.getValue("enablecookies");
      if (cookieString != null && !cookieString.trim().equals("")) {
        if (cookieString.equalsIgnoreCase("true")) {
          log.debug("setting enable cookies = true");
          prefs.setEnableCookies(true);
        } else {
          log.debug("setting enable cookies = false");
          prefs.setEnableCookies(false);
        }
      }

      /* set other preferences */
      Document doc = event.getPage().getPageData();
      // The lock on the page document keeps this read of root/web/winoptions from overlapping
      // other blocks that synchronize on the same document.
      synchronized (doc) {
        Element rootEl = doc.getRootElement();
        Element webEl = rootEl.getChild("web");
        // Unlike the settings above, the window options come from the page's stored XML rather
        // than from the form.
        String winoptions = webEl.getChildText("winoptions");
        if (winoptions != null && !winoptions.trim().equals("")) {
          int val = 0;
          try {
            val = Integer.parseInt(winoptions);
            log.debug("setting winoptions in Mozilla to = " + val);
            prefs.setNewWindowOptions(val);
          } catch (Exception e) {
            log.error("Invalid window options specified");
          }
        } else {
          // Logs the missing or blank value.
          log.debug("pageModified winoptions=" + winoptions);
        }
      }

      /* save prefs for PAD */
      if (Env.isPadOS()) {
        // Only on PadOS does this method write the prefs out; on other systems the values are only
        // set.
        log.debug("saving prefs file");
        try {
          prefs.savePrefs();
        } catch (Exception e) {
          log.error(e);
        }
      }
    }

  }

  /* (non-Javadoc)
   * 
   * @see com.pelnono.platform.program.AbstractPepperProgram#supportsWebPages() 
   */
  public boolean supportsWebPages() {
    
    // Reports that this program handles web pages.
    return true;
  }

  /*
   * Clears the browser's cookies, which the engine keeps in the default cookie handler.
   */
  static class ClearCookiesAction extends ProgramAbstractAction {
    /**
     * Program used to write the status message.
     */
    private final WebBrowser program;

    public ClearCookiesAction(final WebBrowser program, String packageId) {
      super(packageId);
      this.program = program;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelnono.platform.program.actions.ProgramAbstractAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
      // Only a CookieManager's store is cleared; a null default or another handler type is left
      // alone. The status message is written in either case.
      CookieHandler cookies = CookieHandler.getDefault();
      if (cookies instanceof CookieManager) {
        ((CookieManager) cookies).getCookieStore().removeAll();
      }
      program.writeStatus(program.getMessage("Cookies.cleared"));
    }
  }
  
  /*
   * Opens a modal window to change the proxy settings
   */
  static class OpenWindowAction extends ProgramAbstractAction {
    /**
     * Program whose active browser view opens the window.
     */
    final WebBrowser program;

    public OpenWindowAction(final WebBrowser program, String packageId) {
      super(packageId);
      this.program = program;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelnono.platform.program.actions.ProgramAbstractAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {         
      // Events without params do nothing.
      if(event instanceof ActionEventWithParams) {
        // The param is the URI loaded into the new window.
        final String uri = ((ActionEventWithParams)event).getParam();
        
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            try{
              short type = 0;
              // The feature string asks for a centered, modal dialog window with chrome; the title
              // comes from the program's messages.
              program.getBrowserContainer().getActiveView().openWindow(type, 
                           uri,
                           null, 
                           program.getMessage("Settings.ProxySettings.Title"), 
                           "centerscreen,chrome,modal=yes,dialog=yes",
                           true);
            }catch(Exception e){
              // Errors from opening the window are logged only.
              log.error("Error trying to open window", e);  
            }            
          }
        });
      }
    }
  }
} // end of class WebBrowser
