/*
 * Opens the sync dialog only when the local chat service is running; otherwise it asks the sharing
 * manager to prompt the user to launch it.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.sharing.SharingManager;
import com.pelnono.platform.sharing.SyncDialog;

import java.awt.event.ActionEvent;

/**
 * Open the sync dialog. If the local pepper session isn't running,
 * remind user to launch it instead
 */
public class SyncAction extends ProgramAbstractAction {

    public void actionPerformed(ActionEvent e) {
        ChatService chatService = ClientManager.getInstance().getChatService();
        boolean localIsRunning = chatService.isRunning(ChatServiceType.LOCAL);
        if (!localIsRunning)
            SharingManager.promptForLaunch(getProgram(), 1);
        else {
            // dispose() runs as soon as setVisible(true) returns, which releases the dialog's
            // window resources.
            SyncDialog dlg = new SyncDialog(getGSP().getMainFrame());
            dlg.setVisible(true);
            dlg.dispose();
        }
    }
}
