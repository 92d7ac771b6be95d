/*
 * Forwards redo to the current program, because this action has no package id.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

/**
 * Asks the current program to redo.
 */
public class RedoAction extends ProgramAbstractAction {
	
	public void actionPerformed(ActionEvent event) {
		AbstractPepperProgram app = this.getProgram();
	    app.reDo();
	}
	
}
