/*
 * Passes the DOM of the active view in the program's browser container to
 * Checked.selectAllCheckBoxes each time the action fires.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.Checked;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

/**
 * Select all 'checked' elements
 */
public class SelectAllAction extends ProgramAbstractAction {

	public void actionPerformed(ActionEvent event) {
		AbstractPepperProgram app = this.getProgram();
		Checked.selectAllCheckBoxes(
		        app.getBrowserContainer().getActiveView().getDOM());
	}
	

	
}
