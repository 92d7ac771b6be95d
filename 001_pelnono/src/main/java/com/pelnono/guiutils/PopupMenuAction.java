/*
 * Wraps a popup menu in a Swing action, so performing the action shows the menu. The event is
 * final so the Runnable below can capture it.
 */
package com.pelnono.guiutils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// An Action that shows its popup-menu when it is performed
public class PopupMenuAction extends AbstractAction {

  private JPopupMenu popupMenu = null;

  protected ActionEventPopupShower popupShower = null;

  protected static Log log =
      LogFactory.getLog("com.pelnono.platform.program.actions");

  public PopupMenuAction(String name, JPopupMenu popup) {
    super(name);
    popupMenu = popup;
  }

  protected JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  public void actionPerformed(final ActionEvent event) {
    // The shower is built on the first event and then kept, so every later event reuses it for the
    // same menu.
    if (popupShower == null) {
      popupShower = new ActionEventPopupShower(popupMenu);
    }
    
    // Queued on the event dispatch thread, so the popup is shown after the current event is
    // handled.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        popupShower.showPopUp(event);
      }
    });
  }

}
