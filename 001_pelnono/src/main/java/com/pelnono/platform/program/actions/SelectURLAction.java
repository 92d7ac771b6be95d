package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Selects text in URL field of Go bar
 */
public class SelectURLAction extends ProgramAbstractAction {
	public void actionPerformed(ActionEvent event) {
		// Defer selection action until event propagation is complete
		SwingUtilities.invokeLater(new Runnable() {
		    // Runs after event propagation completes, so the triggering event does not disturb the
		    // selection.
		    public void run() {
		        // Looked up through the client manager, not this action's program.
		        GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
		        gsp.getURLField().getEditor().selectAll();
			}
		});
	}
}
