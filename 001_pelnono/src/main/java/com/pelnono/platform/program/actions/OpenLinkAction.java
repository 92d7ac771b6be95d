/*
 * Loads a stored URL into a browser view on a new thread. The view is chosen by the window option
 * fixed at construction. setURL must be called before the action fires, or it does nothing.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.WebSection;

import java.awt.event.ActionEvent;

/**
 *  Opens a URL in a browser view according to the window option:
 *  0 uses the active view, 1 creates a new view without a section,
 *  2 creates a new web section and a view for it.
 */

public class OpenLinkAction extends ProgramAbstractAction {

  /**
   * Replaced by the constructor argument, so this default only holds until construction finishes.
   */
  private int windowOpt = WebBrowserView.WINDOW_NEW_TAB;
  private String url = null;

  public OpenLinkAction(String key, int windowOptions) {
    super();
    windowOpt = windowOptions;
    // The menu label is looked up in the common strings by the given key.
    putValue(NAME, AbstractPepperProgram.getCommonStrings().getString(key));
  }

  public void setURL(String url) {
    this.url = url;
  }

  public void actionPerformed(ActionEvent event) {
    if (url == null) {
      return;
    }
    // The view is chosen and loaded off the calling thread, so the action returns at once.
    Thread thread = new Thread() {
      public void run() {
        AbstractPepperProgram program = getProgram();
        WebBrowserContainer container = program.getWebBrowserContainer();
        WebBrowserView theView = null;
        if (windowOpt == WebBrowserView.WINDOW_CURRENT) {
          theView = container.getActiveView();
        }
        else if (windowOpt == WebBrowserView.WINDOW_NEW_TAB) {
          // A new web section is created for the URL first, and the new view is bound to it.
          WebSection webSection = program.createWebSection(url);
          theView = container.createView(webSection, windowOpt);
        }
        else if (windowOpt == WebBrowserView.WINDOW_NEW) {
          theView = container.createView(null, windowOpt);
        }
        // An option matching none of the three constants leaves theView null, so nothing is
        // loaded.
        if (theView != null) {
          try {
            theView.loadURI(url);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    };
    thread.start();
  }
}
