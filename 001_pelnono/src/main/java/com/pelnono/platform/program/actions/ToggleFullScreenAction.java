/*
 * Toggles full-screen mode through the GUI services provider, fetched once from the client manager
 * at construction and reused for every invocation.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;

public class ToggleFullScreenAction extends ProgramAbstractAction {
    private GuiServicesProvider gsp = null;

    public ToggleFullScreenAction(){
        gsp = ClientManager.getInstance().getGuiServicesProvider();
    }

    public void actionPerformed(ActionEvent e) {
        gsp.toggleFullScreen();
    }
}
