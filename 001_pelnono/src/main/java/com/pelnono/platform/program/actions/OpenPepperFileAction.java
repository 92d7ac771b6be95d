/*
 * Lets the user pick a file with a chooser filtered to the "pepper" extension, then hands it to
 * the client manager for processing. The dialog runs on the event thread. The chooser is built
 * once and reused, so it opens in the directory left by the previous pick.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.GenericFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class OpenPepperFileAction extends PackageAction {
	private static final String FILTER_KEY = "OpenPepperFile.Filter.Desc";
	
	public final static String ACTION_NAME = "OpenPepperFile";
  /**
   * Holds the last file chosen; it is overwritten only when the user approves a selection.
   */
  private File currentFile = null;
  /**
   * Created lazily on the first use and kept, so the filter is added only once.
   */
  private JFileChooser chooser = null;
  
  public OpenPepperFileAction(AbstractPepperProgram binder) {
    super();
    // putValue receives action name used to associate action with GUI components
    putValue(NAME, binder.getMessage("OpenPepperFile"));
  }

  public void actionPerformed(ActionEvent event) {
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        
        // default to current directory
        File temp = new File(".");
        // create the file chooser
        if (chooser == null) {
          // The first dialog starts in the process's working directory, resolved to an absolute
          // path.
          chooser = new JFileChooser(temp.getAbsolutePath());
          ArrayList filters = new ArrayList();
          filters.add("pepper");
          chooser.setFileFilter(new GenericFileFilter(getProgram().getMessage(FILTER_KEY), filters));
        }
        // show the open dialog; stop if the user cancels
        int returnVal = chooser.showOpenDialog(getProgram().getMainFrame());
        // Cancel, close or an error return ends the action without touching currentFile.
        if (returnVal != JFileChooser.APPROVE_OPTION) {
          return;
        }
    
        currentFile = chooser.getSelectedFile();
    
        try {
          // Failures in processing are only logged; the user sees no message here.
          ClientManager.getInstance().processInputFile(currentFile);
        } catch (Exception e) {
          log.error("Couldn't process input file " + currentFile, e);
        }
        
      }
    });
  
  }
}
