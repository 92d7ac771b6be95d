/*
 * Renames the program's package. The new name comes from the parameter of an
 * ActionEventWithParams, or otherwise from an input dialog prefilled with the package title. A
 * null, empty or whitespace-only result changes nothing.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class RenamePackageAction extends ProgramAbstractAction {
	private static final String NEW_NAME_KEY = "Rename.Message.NewName";
	private static final String TITLE_KEY = "RenamePackage.Title";
	
	public void actionPerformed(ActionEvent event) {
		AbstractPepperProgram theProg = this.getProgram();
	    String packageId = theProg.getPackageId();
        String newName = null;
        if (event instanceof ActionEventWithParams){
            newName = ((ActionEventWithParams)event).getParam();
        }else{
			newName = (String)JOptionPane.showInputDialog(
								theProg.getMainFrame(),
								theProg.getMessage(NEW_NAME_KEY),
								theProg.getMessage(TITLE_KEY),
								JOptionPane.PLAIN_MESSAGE,
								null,
								null,
								new String(theProg.getPackageTitle()));
        }
		//if null value, nothing changes, thus doing nothing...
		if( newName != null && !(newName.trim().equals("")) ){
		    // Any other name is stored untrimmed as the package's "name" attribute through the GUI
		    // services provider.
		    getGSP().setPackageAttr(packageId, "name", newName);
		}
	}
	
}
