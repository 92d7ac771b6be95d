/*
 * Moves the active browser view one page forward after saving the current page. It then updates
 * the enabled state of the back and forward actions, including their popup variants, from where
 * the view now stands.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

public class ForwardAction extends DelegatedAction
{
	public void actionPerformed(ActionEvent event)
	{
        AbstractPepperProgram app = getProgram();
        WebBrowserContainer container=app.getBrowserContainer();
        final WebBrowserView view = container.getActiveView();
		// With no active view nothing happens, not even the action updates.
		if (view!=null) {
			if (view.canGoForward())
			{
				// before we change the current URL, make sure the current page is saved
				if (!app.saveDataHandleErrors()) {
					// A failed save aborts without navigating or refreshing the action states.
					return;
				}
                view.goForward();
            }
            else
            {
                log.error("ERROR: cannot go forward!!!");
            }
            // Reached whether or not the view could go forward, so the four actions are resynced
            // with the view's state either way.
            boolean canGoBack=view.canGoBack();
            boolean canGoForward=view.canGoForward();
            app.enableAction("Back",canGoBack);
            app.enableAction("BackPopup",canGoBack);
            app.enableAction("Forward",canGoForward);
            app.enableAction("ForwardPopup",canGoForward);
        }
    }
}
