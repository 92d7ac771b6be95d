package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

/**
 * Refreshes the page. If SHIFT key pressed a deep refresh is done.
 */
public class RefreshAction extends ProgramAbstractAction {

	public void actionPerformed(ActionEvent event) {
		AbstractPepperProgram app = this.getProgram();
		// If SHIFT held down we do a deep refresh
		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
		    // No SHIFT held, so a normal refresh is done.
		    doRefresh(false, app);
		} else {
			// With SHIFT held, forceWorking is true and a deep refresh is done. doRefresh saves
			// first and refreshes even if the save fails.
			doRefresh(true, app);
		}

	}

    /**
     * Save page and refresh contents.
     * 
     * @param forceWorking
     *            if true a deep refresh is done.
     * @param app
     *            reference to program app
     */
    private void doRefresh(boolean forceWorking, AbstractPepperProgram app) {

        // The page is refreshed even if saving failed
        if (!app.saveDataHandleErrors()) {
        }

        // Reload the current page
        app.refreshCurrentPage(forceWorking);
    }
	
}
