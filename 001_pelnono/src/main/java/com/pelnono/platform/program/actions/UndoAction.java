package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;

/**
 * Undo changes on the active page.
 */
public class UndoAction extends ProgramAbstractAction {
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Undo applies to the program's active page, and nothing is checked here first.
        getProgram().unDo();
    }

}
