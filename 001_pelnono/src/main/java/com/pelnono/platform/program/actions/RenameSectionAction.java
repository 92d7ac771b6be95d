/*
 * Prompts for a new name for the program's current section, with the dialog prefilled with its
 * present name. Any non-blank answer goes to the section manager's renameSection. Cancelling
 * returns null, which leaves the section unchanged.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.Section;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class RenameSectionAction extends ProgramAbstractAction {
	private static final String NEW_NAME_KEY = "Rename.Message.NewName";
	private static final String TITLE_KEY = "RenameSection.Title";
	
	public void actionPerformed(ActionEvent event) {
		AbstractPepperProgram theProg = this.getProgram();
		Section section = null;

		section = theProg.getCurrentSection();
		String sectionName = (String)JOptionPane.showInputDialog(
								theProg.getMainFrame(),
								theProg.getMessage(NEW_NAME_KEY),
								theProg.getMessage(TITLE_KEY),
								JOptionPane.PLAIN_MESSAGE,
								null,
								null,
								new String(section.getName()));
		//if null value, nothing changes, thus doing nothing...
		if( sectionName != null && !(sectionName.trim().equals("")) ){
			// The name is passed untrimmed, so " Intro " keeps its spaces; trimming only decides
			// whether the answer is blank.
			theProg.getSectionMgr().renameSection( section, sectionName );
		}
	}
	
}
