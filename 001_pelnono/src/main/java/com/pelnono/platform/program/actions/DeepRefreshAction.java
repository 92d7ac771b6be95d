package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

/**
 * Deep refresh the page.
 * 
 */
public class DeepRefreshAction extends ProgramAbstractAction {

    public void actionPerformed(ActionEvent event) {
        AbstractPepperProgram app = getProgram();
        // Always requests a deep refresh; no path in this class passes false.
        doRefresh(true, app);
    }

    /**
     * Saves pending data, then refreshes the current page.
     */
    private void doRefresh(boolean deepRefresh, AbstractPepperProgram app) {

        // the page is refreshed even if saving reported errors
        app.saveDataHandleErrors();

        app.refreshCurrentPage(deepRefresh);
    }

}
