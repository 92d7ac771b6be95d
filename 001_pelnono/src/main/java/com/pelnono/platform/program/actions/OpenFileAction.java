package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileOpener;

import java.awt.event.ActionEvent;

/**
 * Description:  Opens the file whose path is passed as the action parameter.
 */

 public class OpenFileAction extends ProgramAbstractAction {

  private final static String OPENING_KEY = "OpenFile.Status.Opening";
  private final static String ERROR_KEY = "OpenFile.Status.Error";

  /**
   * Holds the result of the last FileOpener.open call. It stays 0 until a file is opened and is
   * never set on PadOS.
   */
  private int status;

  public OpenFileAction() { }

  public void actionPerformed(ActionEvent ae) {
		// Events without parameters are ignored.
		if (ae instanceof ActionEventWithParams) {
		  ActionEventWithParams aep = (ActionEventWithParams)ae;
	    String param = aep.getParam();
		  openFile(param);
		}
  }

  public void openFile(String pathName) {
  	// files are not opened on PadOS
    if (!Env.isPadOS()) {
      writeStatus(getProgram().getMessageCatalog().getMessage(OPENING_KEY, pathName));

      status = FileOpener.open(pathName);
      // Only OPEN_FAILED is reported; other codes are kept in status without a message.
      if (status == FileOpener.OPEN_FAILED) {
        writeStatus(getProgram().getMessageCatalog().getMessage(ERROR_KEY, pathName));
      }
    }
  }

  //***********************************************************************
  /**
   *  Returns the code returned by the file open operation.
   *  @return the status code indicating the results of the open operation.
   */
  public int getStatus() {
    return status;
  }
  //***********************************************************************

  private void writeStatus(String message) {
    GuiServicesProvider gsp = getGSP();
    // With no GUI services provider, the status text goes to standard output.
    if (gsp == null) {
      System.out.println(message);
    }
    else { 
      gsp.writeStatus(message);
    }    
  }
}
