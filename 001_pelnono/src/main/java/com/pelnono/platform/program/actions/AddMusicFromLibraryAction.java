package com.pelnono.platform.program.actions;

import com.pelnono.component.AddMusicDialog;
import com.pelnono.platform.program.ObjectAdder;

import java.awt.event.ActionEvent;

/**
 * Saves the current page data and shows a dialog for adding music tracks
 * from the library.
 *
 */
public class AddMusicFromLibraryAction extends ProgramAbstractAction {
    
    private ObjectAdder callback;

    /**
     * Creates a new AddMusicFromLibraryAction
     *
     * @param callback The component that will handle the adding of the chosen items
     */
    public AddMusicFromLibraryAction (ObjectAdder callback) {
        this.callback = callback;
    }

    /**
     * Performs the action
     *
     * @param ae The ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {

        // A failed save is only logged, and the dialog still opens.
        if (!getProgram().saveDataHandleErrors()) {
            log.error("Couldn't save the current page data");
        }

        AddMusicDialog dialog = null;
        try {
            // If the dialog can't be built, the error is logged and nothing is shown.
            dialog = new AddMusicDialog(getGSP().getMainFrame(), callback);
        } catch (Exception e) {
            log.error("Error adding songs", e);
            return;
        }
        // The dialog is disposed as soon as setVisible returns.
        dialog.setVisible(true);
        dialog.dispose();
    }

}
