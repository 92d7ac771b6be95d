/*
 * Swing toolbar helpers. addToolBarButton builds an icon-only button from an Action, copying its
 * tooltip, action command and accelerator. findToolBarButton later finds a button by the
 * ACTION_COMMAND_KEY of its Action. A button can only be found that way if its Action has that key
 * set.
 */
package com.pelnono.guiutils.menu;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MenuHelper {
    static Log log = LogFactory.getLog("com.pelnono.guiutils.menu");

    public static void addToolBarButton(JToolBar toolbar, Action action,
                                        ImageIcon defaultIcon,
                                        String caption) {
        // A null action is ignored silently, and nothing is added to the toolbar.
        if (action == null) {
            return;
        }

        AbstractButton jb = new JButton(action);
        String tooltip = (String)action.getValue(Action.SHORT_DESCRIPTION);
        log.debug("tooltip is:" + tooltip + " for action:" + action);
        if (tooltip != null) {
            jb.setToolTipText(tooltip);
        }

        String actionCommand = (String)action.getValue(Action.ACTION_COMMAND_KEY);
        if (actionCommand != null) {
            jb.setActionCommand(actionCommand);
        }
        KeyStroke keyStroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
        if (keyStroke != null) {
            // WHEN_IN_FOCUSED_WINDOW makes the accelerator fire while any component in the
            // button's window has focus, not just the button.
            jb.registerKeyboardAction(action, keyStroke,
                                      JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        if (defaultIcon != null) {
            jb.setIcon(defaultIcon);
            jb.setOpaque(false);
        }
        // JButton(action) takes the action's name as its label; clearing it leaves only the icon,
        // so a button with no icon shows nothing.
        jb.setText("");
        toolbar.add(jb);
        jb.setBorder(new EmptyBorder(0, 2, 0, 2));
    }

    public static AbstractButton findToolBarButton(JToolBar toolBar,
                                                   String actionName) {
        Component[] components = toolBar.getComponents(); // Returns the components in this container
        Component comp = null;
        Action action = null;
        String foundActionName;
        int size = components.length;
        // Scans only the toolbar's direct children; the first match wins, and buttons with no
        // Action or no command are skipped.
        for (int i = 0; i < size; i++) {
            comp = components[i];
            if (comp instanceof AbstractButton) {
                action = ((AbstractButton)comp).getAction();
                if (action != null) {
                    foundActionName =
                    (String)action.getValue(Action.ACTION_COMMAND_KEY);
                    if (foundActionName != null) {
                        if (foundActionName.equals(actionName)) {
                            return (AbstractButton)comp;
                        }
                    }
                }
            }
        }
        // Returns null when no button's action command equals actionName.
        return null;
    }

}
