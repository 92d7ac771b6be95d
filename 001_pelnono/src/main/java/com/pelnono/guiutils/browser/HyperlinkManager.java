package com.pelnono.guiutils.browser;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;

import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.dom.JRexNodeImpl;
import org.mozilla.jrex.dom.events.JRexEventTargetImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.html.HTMLLinkElement;

public class HyperlinkManager {
  protected WebBrowserView view = null;
  static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");
  private boolean canceled = false;

  /**
   * Constructor
   *
   * @param view      The associated <code>WebBrowserView</code>
   */
  public HyperlinkManager(WebBrowserView view) {
    this.view = view;
  }

  /**
   * Adds a click listener to the document when the current page
   * is a pepper:// page or has no url.
   */
  public void init(Document theDoc) {
    String currentURL = null;

    // Cancellation is checked again before the listener is attached, so a load cancelled in
    // between attaches nothing.
    if (CancellableThread.isThreadCancelled())
      return;
        
    currentURL = this.view.getCurrentURL();
    
    log.debug("in HyperlinkManager.init() url="+currentURL);
    
    // only add the link listener on pepper:// pages
    if (currentURL == null || currentURL.startsWith("pepper://")) {
      if (CancellableThread.isThreadCancelled())
        return;

      // theDoc must be a JRexNodeImpl. false registers the listener for the bubbling phase, so
      // clicks on nested elements reach it.
      EventTarget target = ((JRexNodeImpl)theDoc).getEventTarget();
      // Each call adds a new listener, so calling init twice on one document handles each click
      // twice.
      HyperlinkManager.HyperlinkListener listener = new HyperlinkManager.HyperlinkListener(this.view);
      target.addEventListener("click", listener, false);
    }
    
    log.debug("in HyperlinkManager.init() done");
  }

  /**
   * Listens for click events on an anchor or a link tag
   * in a helpsection
   */
  public static class HyperlinkListener implements EventListener {
    WebBrowserView theView = null;
       
    public HyperlinkListener(WebBrowserView view) {
      theView = view;
    }

    public void handleEvent(final Event event) {
      String theClickedURL = null;
      
      JRexEventTargetImpl target = (JRexEventTargetImpl)event.getTarget();
      Node theNode = target.getNode();
      
      if (theNode instanceof HTMLAnchorElement) {
        theClickedURL = ((HTMLAnchorElement)theNode).getHref();
      } else if (theNode instanceof HTMLLinkElement){
        theClickedURL = ((HTMLLinkElement)theNode).getHref();
      } else if(theNode instanceof HTMLImageElement) {
        // Only an image's direct parent is checked; an image nested deeper inside an anchor yields
        // a null URL, and the click proceeds unchanged.
        Node parentNode = theNode.getParentNode();
        if(parentNode == null) {
          log.debug("parent of ImageElement is null");
          return;
        }
        if (parentNode instanceof HTMLAnchorElement)
          theClickedURL = ((HTMLAnchorElement)parentNode).getHref();
        else if (parentNode instanceof HTMLLinkElement)
          theClickedURL = ((HTMLLinkElement)parentNode).getHref();
      } else {
        log.debug("node not a HTMLAnchorElement, HTMLLinkElement, or HTMLImageElement: node="+theNode);
        return;        
      }
      
      if(theClickedURL == null) {
        log.debug("clickedURL is null");
        return;
      }
       
      log.debug("clickedURL="+theClickedURL);  
      final String clickedURL = theClickedURL;
      final String currentURL = this.theView.getCurrentURL();
      
      if ((currentURL == null || currentURL.startsWith("pepper://")) && !clickedURL.startsWith("pepper://")) {
        // prevent the browser from redirecting to the external url of a link
        event.preventDefault();
        // Stops the click from reaching listeners on ancestor nodes as well.
        event.stopPropagation();
        final GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
        // The DOM event arrives off the Swing event thread, so opening the page is queued onto it.
        SwingUtilities.invokeLater( new Runnable() {
          public void run()
          {
            gsp.showWebPage(gsp.getVisibleProgram(), clickedURL, null);
          }
        });                   
      }
    }
  }
  
}
