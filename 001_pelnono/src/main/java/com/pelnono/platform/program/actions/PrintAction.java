/*
 * Prints the active view of the program's active browser container each time the action fires; the
 * container found is kept in the webContainer field.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

public class PrintAction extends ProgramAbstractAction {
    
    private static final String PREPARING_KEY = "Print.Status.Preparing";
    private static final String PEPPER_PAGE_KEY = "Print.Status.PageID";
    private static final String PRINTING_PAGE_KEY = "Print.Status.PrintingPage";
    private static final String COMPLETE_KEY = "Print.Status.Complete";
    /**
     * Holds the container from the latest actionPerformed call and is overwritten on each run; it
     * is null until the action first fires.
     */
    WebBrowserContainer webContainer = null;
	
	public PrintAction() {
	    
	}
    
	public void actionPerformed(ActionEvent event) {
	    
	   AbstractPepperProgram app = this.getProgram();
	   
	   // Print the active view of the active browser container
	   webContainer = app.getActiveBrowserContainer();
	   
	   webContainer.getActiveView().print(true); 
	   
       
	}
}
