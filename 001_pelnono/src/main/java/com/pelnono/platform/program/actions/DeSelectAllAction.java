package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.Checked;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

/**
 * Deselects all checkboxes in the page of the active view.
 */
public class DeSelectAllAction extends ProgramAbstractAction {

    public void actionPerformed(ActionEvent event) {
        AbstractPepperProgram app = getProgram();
        // Requires a browser container with an active view. If either is null, a
        // NullPointerException is thrown.
        Checked.deSelectAllCheckBoxes(app.getBrowserContainer()
            .getActiveView().getDOM());
    }

}
