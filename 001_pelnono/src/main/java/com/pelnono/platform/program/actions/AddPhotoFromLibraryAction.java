package com.pelnono.platform.program.actions;

import com.pelnono.component.AddPhotosFromLibraryDialog;
import com.pelnono.platform.program.ObjectAdder;

import java.awt.event.ActionEvent;

/**
 * Shows a dialog for adding photos from the library.
 *
 */
public class AddPhotoFromLibraryAction extends ProgramAbstractAction  {
    
    private ObjectAdder callback;
    
    /**
     * Creates a new AddPhotoFromLibraryAction
     *
     * @param callback The component that will handle the adding of the chosen items
     */
    public AddPhotoFromLibraryAction (ObjectAdder callback) {
        this.callback = callback;
    }

    /**
     * Performs the action
     *
     * @param ae The ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        
        // Unlike the music action, this one saves no page data before opening the dialog.
        AddPhotosFromLibraryDialog dialog = null;
        try {
            // If the dialog can't be built, the error is logged and nothing is shown.
            dialog = new AddPhotosFromLibraryDialog(getGSP().getMainFrame(), callback);
        } catch (Exception e) {
            log.error("Error adding photos", e);
            return;
        }
        // The dialog is disposed as soon as setVisible returns.
        dialog.setVisible(true);
        dialog.dispose();
    }
    
}
