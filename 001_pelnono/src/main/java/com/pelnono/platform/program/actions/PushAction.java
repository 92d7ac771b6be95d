/*
 * When the local chat service is not running, this action asks SharingManager to prompt for a
 * launch. Otherwise it checks who owns the current program. For a locally owned program it opens
 * the sharing dialog. For any other program it opens an update dialog built with the package owner
 * from the program's config.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.sharing.SharingDialog;
import com.pelnono.platform.sharing.SharingManager;
import com.pelnono.platform.sharing.UpdateDialog;

import java.awt.event.ActionEvent;

public class PushAction extends ProgramAbstractAction {

	public void actionPerformed(ActionEvent event) {
	    ClientManager client = ClientManager.getInstance();
	    ChatService service = client.getChatService();
	    
	    // Make sure local chat client is on
	    if (!service.isRunning(ChatServiceType.LOCAL)) {
	        SharingManager.promptForLaunch(this.getProgram(), 0);
	    }
	    else {
	        AbstractPepperProgram currProg = client.getCurrentProgram();

	        // If locally owned present the sharing dialog
	        if (SharingManager.isLocallyOwned(currProg)) {
	            SharingDialog dialog = new SharingDialog(getGSP().getMainFrame());
	            dialog.setVisible(true);
	            // The dialog is disposed right after setVisible returns, and a new one is built
	            // each time the action fires.
	            dialog.dispose();
	        }
	        // Otherwise present the update dialog for the package owner
	        else {
	            // currProg comes from the ClientManager rather than getProgram, and its config
	            // supplies the owner given to the dialog.
	            UpdateDialog dialog = new UpdateDialog(getGSP().getMainFrame(), currProg.getProgramConfig().getPackageOwner());
	            dialog.setVisible(true);
	            dialog.dispose();
	        }
	    }
	}
	
}
