/*
 * Stops the page load in progress, if the program reports one: it halts the active browser view,
 * hides the progress bar, disables the Stop action, clears the loading state and posts a stopped
 * status. stopInProgress() reports true only while that sequence runs.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

/**
 * Stop the load of the active page - if one is loading
 */
public class StopAction extends ProgramAbstractAction {
    
    private static final String STOPPED_KEY = "Refresh.Status.Stopped";
    
    private boolean stopInProgress = false;

    public void actionPerformed(ActionEvent e) {
        AbstractPepperProgram app = getProgram();
        WebBrowserView activeView = app.getActiveBrowserContainer()
                .getActiveView();
        if (getProgram().isLoading()) {
            try {
                stopInProgress = true;
                log.debug("Stoping current page load...");
                // A null active view skips only the browser call; the UI cleanup below still runs.
                if(activeView != null){
                	activeView.stopLoading();
                }          
                getGSP().hideProgressBar();
                app.enableAction("Stop", false);
                app.setIsLoading(false, false);
                getGSP().writeStatus(app.getMessage(STOPPED_KEY));
            } finally {
                stopInProgress = false;
            }
        }
    }

    public boolean stopInProgress() {
        return stopInProgress;
    }
}
