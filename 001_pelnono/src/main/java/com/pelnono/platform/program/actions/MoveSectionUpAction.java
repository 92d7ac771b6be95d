/*
 * Asks the program's section manager to move a section up; which section and how far is left to
 * the manager.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

public class MoveSectionUpAction extends ProgramAbstractAction {
  public void actionPerformed(ActionEvent event) {
    final AbstractPepperProgram theProg = getProgram();
    theProg.getSectionMgr().moveSectionUp();
  }
}
