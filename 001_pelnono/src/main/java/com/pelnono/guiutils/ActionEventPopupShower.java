/*
 * Shows the inherited popup menu in response to an ActionEvent, toggling it so an event that
 * arrives while the menu is visible hides it. Events carrying an "x,y" parameter place the menu at
 * those coordinates on the active view's component of the current program. Other events place it
 * just under their source component. After showing, ensurePopupFullyOnScreen may show it again,
 * shifted so it fits the screen.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import modelobjects.util.swing.PopupMenuShower;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows popup after an event. Optionally there may be parameters defining exact
 * locations of the popup.
 */
public class ActionEventPopupShower extends PopupMenuShower {
    static Log log = LogFactory.getLog("com.pelnono.guiutils");

    /**
     * Constructor
     */
    public ActionEventPopupShower(JPopupMenu m) {
        super(m);
    }

    public void showPopUp(ActionEvent event) {
        // Fallback offsets, kept when the parameter cannot be parsed. For "120,35" sep is 3,
        // giving x 120 and y 35, while a string with no comma makes substring(0, -1) throw and
        // both defaults stay; if only y fails, x keeps its parsed value.
        int x = 10;
        int y = 40;
        Component component = null;
        log.debug("ShowPopUp: " + event);

        if (event instanceof ActionEventWithParams) {
            ActionEventWithParams aep = (ActionEventWithParams) event;
            String param = aep.getParam();
            log.debug("param = " + param);

            try {
                int sep = param.indexOf(',');
                x = Integer.parseInt(param.substring(0, sep));
                log.debug("AEWP x=" + x);
                y = Integer.parseInt(param.substring(sep + 1));
                log.debug("AEWP y=" + y);
            } catch (Exception e) {
                log.error("Bad number", e);
            }

            // Coordinates from the parameter are relative to this component, not to the event
            // source.
            component = ClientManager.getInstance().getCurrentProgram()
                .getActiveBrowserContainer().getActiveView().getUIComponent();
        } else {
            // source ought to be a component
            Object source = event.getSource();

            if (!(source instanceof Component)) {
                log.debug("AEPS source not component: " + source);

                return;
            }

            component = (Component) source;
            // Anchors the menu at the source's left edge, directly below it.
            x = 0;
            y = component.getHeight();
        }

        log.debug("x=" + x + " y=" + y);

        JPopupMenu popupMenu = getPopupMenu();

        // Shows only a non-empty menu that is not already visible; a visible menu is hidden
        // instead, which gives the toggle.
        if ((popupMenu != null) && !popupMenu.isVisible()) {
            if (popupMenu.getComponentCount() > 0) {
                log.debug("showing popup");
                popupMenu.show(component, x, y);
                ensurePopupFullyOnScreen(popupMenu, event);
            }
        } else if ((popupMenu != null) && popupMenu.isVisible()) {
            popupMenu.setVisible(false);
        }
    }

    /**
     * If the popup menu is not fully visible, move it to be so.
     *
     * @param popupMenu
     * @param event
     */
    protected void ensurePopupFullyOnScreen(JPopupMenu popupMenu,
        ActionEvent event) {
        // Works from the centre of the source component in screen coordinates, not from the menu's
        // own location. Example: with a 1024x768 screen, a 200x300 menu and a centre at (900,
        // 600), 600+300 exceeds 768 so y becomes 300, and 900+200 exceeds 1024 so x becomes 700.
        // Events whose source is not a Component are left as shown.
        if (event.getSource() instanceof Component) {
            Component comp = (Component) event.getSource();

            Dimension ssz = comp.getToolkit().getScreenSize();
            Dimension psz = popupMenu.getSize();
            Point loc = new Point(comp.getWidth() / 2, comp.getHeight() / 2);
            SwingUtilities.convertPointToScreen(loc, comp);

            boolean mustFix = false;

            if (loc.y + psz.height > ssz.height) {
                loc.y -= psz.height;
                mustFix = true;
            }

            // Move popup loc to the left if not enough room
            if (loc.x + psz.width > ssz.width) {
                loc.x -= psz.width;
                mustFix = true;
            }

            if (mustFix) {
                // Prefers the invoker set by the earlier show, so the corrected point is relative
                // to the component the menu was shown on.
                Component anchor = (popupMenu.getInvoker() != null) ? popupMenu.getInvoker() : comp;

                // convert back to component relative loc.
                SwingUtilities.convertPointFromScreen(loc, anchor);

                if (popupMenu.getComponentCount() > 0) {
                    popupMenu.show(anchor, loc.x, loc.y);
                }
            }
        }
    }
}
