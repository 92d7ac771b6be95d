/*
 * Collects the addresses of popups that the embedded Mozilla browser blocked in one browser view
 * and offers them from a system tray icon. handleEvent receives each blocked-popup event and
 * passes it to PopupEventHandler on the Swing event thread. That handler records the address in
 * urlList, rebuilds the tray's popup menu and adds the tray icon when this view is showing. The
 * menu holds a close item and one ViewBlockedAction per recorded address. urlList is shared with
 * PopupBlockedTrayObject, whose reset empties it.
 */
package com.pelnono.guiutils.mozilla;

import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.dom.events.JRexPopupBlockedEventImpl;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class MozillaPopupListener implements EventListener {
  /**
   * Built once per listener with the view's id and registered on the view; it is added to the tray
   * only when a new popup arrives while this view is active.
   */
  PopupBlockedTrayObject trayObject = null;  
  JMenuItem closeMenuItem = null;
  MozillaBrowserView browserView = null;
  String packageId = null;
  /**
   * Trimmed popup addresses in arrival order, no two equal ignoring case; read by the menu rebuild
   * and cleared by the tray object's reset.
   */
  ArrayList urlList = null;
  
  JPopupMenu popupMenu = null;
  static Log log = LogFactory.getLog("com.pelnono.guiutils.mozilla");
  private ImageIcon closeIcon = null;  
  
  public MozillaPopupListener(String packageId, MozillaBrowserView view) {
      this.browserView = view;
      this.packageId = packageId;
      trayObject = new PopupBlockedTrayObject("popupBlockerTrayId", "Popup Blocked..", new ImageIcon(getClass().getResource("/resources/icons/popup-block.png")), view.getViewId());
      popupMenu = new JPopupMenu();
      trayObject.setMenu(popupMenu);  
      closeIcon = new ImageIcon(getClass().getResource("/resources/icons/close1.jpg"));
      urlList = new ArrayList();
      view.setPopupBlockedTrayObject(trayObject);
  }

  public void handleEvent(Event event) {
    log.debug("Got a popup blocked event in Java!!!");
    // The cast assumes only blocked-popup events reach this listener; any other event type throws
    // ClassCastException here.
    JRexPopupBlockedEventImpl myevent = (JRexPopupBlockedEventImpl) event;
    // The menu and tray are Swing objects, so the work is queued onto the event dispatch thread
    // instead of running on the thread that delivers the event.
    SwingUtilities.invokeLater(new PopupEventHandler(myevent));
  }

  class PopupEventHandler implements Runnable {
    private JRexPopupBlockedEventImpl popupEvent = null;

    public PopupEventHandler(JRexPopupBlockedEventImpl ev) {
      super();
      this.popupEvent = ev;
    }
    public void run() {
        try {
      String popupURI =  popupEvent.getPopupWindowURI();

      log.debug("from Java popupURI=" + popupURI);
      String theHost = null;
      String requestURI = popupEvent.getRequestingWindowURI();

      log.debug("from Java requestURI=" + requestURI);
      theHost = "unknown host";
      URL url = null;
      if (requestURI != null) {
        try {
          url = new URL(requestURI);
          theHost = url.getHost();
        } catch (Exception ex) {
          log.error(ex);
        }
      }
      AbstractPepperProgram theProg = ProcessMgr.getInstance().getPackage(packageId);
		
	      for (int i=0; i<urlList.size(); i++) {
	          if (((String)urlList.get(i)).equalsIgnoreCase(popupURI.trim())) {
	              log.info("url already in list so returning..");
	              return;
	              
	          }
	      }		
			
      log.debug("adding popupURI=" + popupURI);    

          urlList.add(popupURI.trim());        
       
          updateMenu(theProg,  theHost);
          // The tray is looked up by the tray object's fixed id, so an icon already shown is not
          // added twice.
          SystemTrayObject obj = theProg.getGSP().getSystemTray().getSystemTrayObject(trayObject.getId());
        
          if (obj==null) {
              //show the tray icon only for the visible program's active view
              AbstractPepperProgram visProg = theProg.getGSP().getVisibleProgram();
              // Requires this same program instance to be the visible one and this listener's view
              // to be its active view; otherwise the address is still in the menu but this event
              // adds no icon.
              if ((visProg != null) && (visProg == theProg) && (browserView == visProg.getBrowserContainer().getActiveView())) {
                  theProg.getGSP().getSystemTray().add(trayObject);
              }
          }
      } catch (Exception ef) {
          log.error(ef);
      }
    }
  }
  
  private void updateMenu(final AbstractPepperProgram theProg,  String theHost) {
      // An open menu is hidden before its items are replaced, then rebuilt from urlList: the close
      // item, a separator, then one entry per address in arrival order.
      if (popupMenu.isShowing()) popupMenu.setVisible(false);
      popupMenu.removeAll();
      closeMenuItem = new JMenuItem(theProg.getMessageCatalog().getString("Download.close"), closeIcon); 
      closeMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
              // Closing hides the menu, drops the icon from the tray by id and clears urlList
              // through reset, so the next blocked popup starts a fresh list.
              popupMenu.setVisible(false);
              theProg.getGSP().getSystemTray().remove(trayObject.getId());
              trayObject.reset();
          }
      } );
      popupMenu.add(closeMenuItem); 
      popupMenu.addSeparator();
      
      
      for (int i=0; i<urlList.size(); i++) {
          JMenuItem item = new JMenuItem(new ViewBlockedAction(theProg, (String)urlList.get(i)));
          popupMenu.add(item);
      }
      
  }
  
  class ViewBlockedAction extends AbstractAction {
    String uri = null;
    AbstractPepperProgram theProg = null;
    public ViewBlockedAction(AbstractPepperProgram theProg, String popupURI) {
        // Labels longer than 40 characters are cut to their first 40 followed by three dots; a
        // 55-character address shows only its first 40 characters.
        super("View popup \'" + (popupURI.length() > 40 ? popupURI.substring(0,40) + "..."
                                            : popupURI) + "\'");
        uri = popupURI;
        this.theProg = theProg;
    }
    
    public void actionPerformed(ActionEvent ev) {     
      if(uri != null) {
          PrefHelper prefs = PrefHelper.getInstance();
          // Maps the new-window preference to the last argument of showWebPage: existing tab
          // passes 0, no-force passes 1 and new tab passes 2; any other stored value opens
          // nothing.
          int winOption = prefs.getNewWindowOptions();
          if (winOption == PrefHelper.WINDOW_EXISTING_TAB) {
              theProg.getGSP().showWebPage(theProg, uri, null, 0);
          } else if (winOption == PrefHelper.WINDOW_NEW_TAB) {
              theProg.getGSP().showWebPage(theProg, uri, null, 2);
          } else if (winOption == PrefHelper.WINDOW_NO_FORCE) {
              theProg.getGSP().showWebPage(theProg, uri, null, 1);
          }
        
      }
    }    
  }
  
  class AllowPopupsAction extends AbstractAction {
        URL uri = null;
        String host = null;
        AbstractPepperProgram theProg = null;

        public AllowPopupsAction(AbstractPepperProgram theProg, String host) {
            super("Allow future popups from " + host);
            this.host = host;
            this.theProg = theProg;
        }
        public void actionPerformed(ActionEvent ev) {
        }
    }  
  
  
  /**
   * As an inner class, reset and hasItems work on the enclosing listener's urlList rather than on
   * a list of their own.
   */
  public  class PopupBlockedTrayObject extends SystemTrayObject {
    String viewId = null;
    public PopupBlockedTrayObject(String id, String displayName, ImageIcon icon, String viewId) {
        super(id, displayName, icon);
        this.viewId = viewId;
    }
    
    public void reset() {
        urlList.clear();
    }
    
    public boolean hasItems() {
        return urlList.size() > 0;
    }
    
    public String getViewId() {
        return viewId;
    }
    
  }  

}
