/*
 * Offers a popup menu for picking a text or background color. The constructor builds the menu
 * once, with one item per color. Each item runs a ChooseColorAction bound to its page data element
 * name. actionPerformed only hands the event to a PopupMenuAction wrapping that menu.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Execute a "Color" command
 * Show a submenu for choosing a text or background color
 */
public class ChooseColorMenuAction extends ProgramAbstractAction {
    /**
     * Names of the child elements of the page's root element that hold the chosen colors.
     */
    public static final String TEXT_COLOR_EL = "textColor";
    public static final String BACKGROUND_COLOR_EL = "backgroundColor";

    private static final String TEXT_COLOR_KEY = "ChooseColorMenu.TextColor";
    private static final String BACKGROUND_COLOR_KEY = "ChooseColorMenu.BackgroundColor";

    PopupMenuAction popupMenuAction = null;

    /**
     * getProgram must already return a program here, because the labels come from its message
     * catalog.
     */
    public ChooseColorMenuAction() {
        AbstractPepperProgram prog = getProgram();
        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem textMenuItem = new JMenuItem(prog.getMessage(TEXT_COLOR_KEY));
        textMenuItem.addActionListener(new ChooseColorAction(TEXT_COLOR_EL));
        popupMenu.add(textMenuItem);

        JMenuItem backgroundMenuItem = new JMenuItem(prog.getMessage(BACKGROUND_COLOR_KEY));
        backgroundMenuItem.addActionListener(new ChooseColorAction(BACKGROUND_COLOR_EL));
        popupMenu.add(backgroundMenuItem);

        popupMenuAction = new PopupMenuAction("ChooseColorMenu", popupMenu);
   }

    public void actionPerformed(ActionEvent ae) {
        // The event reaches the wrapper unchanged; it shows the menu built in the constructor.
        popupMenuAction.actionPerformed(ae);
    }
}
