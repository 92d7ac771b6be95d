/*
 * Moves the active browser view back one page. It first saves the program's data; if that save
 * fails, it returns before navigating and leaves the buttons as they were. After any other path it
 * re-reads the view's back and forward state and enables or disables the toolbar and popup actions
 * to match.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

public class BackAction
    extends DelegatedAction
{
    /**
     * Actual Action method, navigate back when enabled
     */
    public void actionPerformed(ActionEvent ae)
    {
        AbstractPepperProgram app = getProgram();
        WebBrowserContainer container = app.getBrowserContainer();
        WebBrowserView view = container.getActiveView();

        if (view == null) {
            log.error("view is null so can't go back");
        } else {
            if (view.canGoBack()) {
                // A failed save aborts here, so the page with unsaved edits stays shown.
                if (!app.saveDataHandleErrors()) {
                    return;
                }

                view.goBack();
            }
            else {
                log.error("ERROR: cannot go back!!!");
            }

            // should not be necessary, but just to be safe
            boolean canGoBack = view.canGoBack();
            boolean canGoForward = view.canGoForward();
            // Each direction has a main action and a popup twin, and both must get the same state.
            app.enableAction("Back", canGoBack);
            app.enableAction("BackPopup", canGoBack);
            app.enableAction("Forward", canGoForward);
            app.enableAction("ForwardPopup", canGoForward);
        }
    }
    
}
