/*
 * Toggles one part of the main window's UI, chosen by the constant passed to the constructor:
 * toolbar, tabs, flags, navbar or media. The GUI services provider is fetched once at
 * construction. An int outside 1 to 5 only logs an error when the action fires.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;

public class ViewMenuAction extends ProgramAbstractAction {
    public static final int TOOLBAR = 1;
    public static final int TABS = 2;
    public static final int FLAGS = 3;
    public static final int NAVBAR = 4;
    public static final int MEDIA = 5;

    /**
     * Zero matches none of the constants, so it falls to the default case.
     */
    private int uiElement = 0;
    private GuiServicesProvider gsp = null;

    public ViewMenuAction(int uiElement){
        this.uiElement = uiElement;
        gsp = ClientManager.getInstance().getGuiServicesProvider();
    }

    public void actionPerformed(ActionEvent e) {
        switch(uiElement) {
            case TOOLBAR :
                gsp.toggleToolbar();
                break;
            case TABS :
                gsp.toggleTabs();
                break;
            case FLAGS :
                gsp.toggleFlags();
                break;
            case NAVBAR :
                gsp.toggleNavbar();
                break;
            case MEDIA :
                gsp.toggleMedia();
                break;
            default :
                log.error("Invalid UI Element");
        }
    }
}
