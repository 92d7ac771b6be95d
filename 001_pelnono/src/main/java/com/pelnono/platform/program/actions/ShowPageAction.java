/*
 * Opens a web page whose address arrives as the parameter of an ActionEventWithParams, handing the
 * string to the GUI services provider once URLUtils.checkURL accepts it; other event types are
 * ignored.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.util.URLUtils;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Action;

public class ShowPageAction extends ProgramAbstractAction {
	private static final String ACTION_NAME = "Show Web Page";
	private static final String ACTION_DESCRIPTION = "Show a web page";
	public static final String ACTION_CMD = "ShowPage";
	
	public ShowPageAction() {
		super();
		putValue(Action.NAME, ACTION_NAME);
		putValue(Action.SHORT_DESCRIPTION, ACTION_DESCRIPTION);
		putValue(Action.ACTION_COMMAND_KEY,ACTION_CMD);
	}
    
	public void actionPerformed(ActionEvent event) {
    if (event instanceof ActionEventWithParams) {
      ActionEventWithParams aep = (ActionEventWithParams)event;
      String urlString = aep.getParam();
      if (urlString == null) {
        log.error("bad url passed to ShowPageAction");
        return;
      }
      
      URL theURL = URLUtils.checkURL(urlString);
      // Null, blank or rejected addresses are only logged; the original string, not the parsed
      // URL, is what gets passed on.
      if (urlString.trim().equals("") || theURL == null) {
        log.error("bad url passed to ShowPageAction");
        return;
      }
      getGSP().showWebPage(getProgram(),urlString,null);
    }
	}

}
