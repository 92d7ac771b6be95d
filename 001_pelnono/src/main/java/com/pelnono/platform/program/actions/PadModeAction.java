/*
 * Toggles a simulated PadOS mode on the event thread. Entering needs a logged-in user. It asks for
 * the PAD2 or PAD3 layout and resizes the main frame. It sets the PAD system properties and the
 * page "arch" property. Leaving resets all of these. Both directions then re-initialise Env and
 * the program data and reset the music controls.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.util.Env;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PadModeAction extends PackageAction {
  
	public static final String ACTION_NAME = "PadMode";
  /**
   * The program supplied at construction; all status, frame and property changes go through it.
   */
  private AbstractPepperProgram binder;

  private final static String LOGIN_KEY = "PadMode.Status.Login";
  private final static String ENTERING_KEY = "PadMode.Status.Entering";
  private final static String LEAVING_KEY = "PadMode.Status.Leaving";
  private final static String PAD2_KEY = "PadMode.Pad2";
  private final static String PAD3_KEY = "PadMode.Pad3";
  private final static String SELECT_ORIENTATAION = "PadMode.Message.Select";
  private final static String TITLE_KEY = "PadMode.Title";

  private static Dimension portrait = new Dimension(600, 830);
  /**
   * Frame size used for the PAD2 layout.
   */
  private static Dimension landscape2 = new Dimension(808, 630);
  /**
   * Frame size used for the PAD3 layout.
   */
  private static Dimension landscape3 = new Dimension(808, 510);


  /**
   * Tracks whether the simulated mode is on; each action run flips it.
   */
  private boolean enabled = false;

  public PadModeAction(AbstractPepperProgram binder) {
    super();
    this.binder = binder;
    putValue(NAME, binder.getMessage("PadMode"));
  }

  public void actionPerformed(final ActionEvent event) {
  	// simulates PADOS mode
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        AbstractPepperProgram program = binder;
        // Without a login, only a status message is written and the mode stays as it was.
        if (!AbstractPepperProgram.isLoggedIn()) {
          binder.writeStatus(binder.getMessage(LOGIN_KEY));
          return;
        }
      	if (!enabled) {
      	  binder.writeStatus(binder.getMessage(ENTERING_KEY));
      	  // A null event, such as a call from code, skips the prompt and falls through to PAD3.
      	  int result = 1; //default when there is no event
      	  if (event != null) {
      	    result = promptForVersion();
      	  }
      	  System.setProperty("PAD","true");
      	  // Index 0 is the first dialog option, PAD2; any other value selects PAD3.
      	  if (result == 0) {
      	    binder.getMainFrame().setSize(landscape2);
      	    System.setProperty("PAD2", "true");
        	  binder.getPageProperties().setProperty("arch", "PAD2");
      	  }
      	  else {
            binder.getMainFrame().setSize(landscape3);
            binder.getPageProperties().setProperty("arch", "PAD3");
      	    System.setProperty("PAD3", "true");
      	  }
      	  enabled = true;
      	}
      	else {
      	  // Leaving clears PAD, PAD2 and PAD3 together and sets arch back to PC, whichever layout
      	  // was in use.
      	  binder.writeStatus(binder.getMessage(LEAVING_KEY));
      	  binder.getPageProperties().setProperty("arch", "PC");
          System.setProperty("PAD", "false");
          System.setProperty("PAD2", "false");
          System.setProperty("PAD3", "false");
          enabled = false;
        }
        // Runs after either branch has changed the properties, so the environment and data are
        // rebuilt under the new settings.
        Env.initialize();
        binder.reinitData();
        getGSP().resetMusicControls();
      }
    });
  }

  /**
   * Returns the index of the chosen button, 0 for PAD2 and 1 for PAD3. PAD2 is preselected.
   */
  private int promptForVersion() {
    Object[] options = {getProgram().getMessage(PAD2_KEY), getProgram().getMessage(PAD3_KEY)};
    int selectedValue = JOptionPane.showOptionDialog(binder.getMainFrame(),
        getProgram().getMessage(SELECT_ORIENTATAION),
        getProgram().getMessage(TITLE_KEY),
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.PLAIN_MESSAGE,
        null,
        options,
        options[0]);
      if (selectedValue != JOptionPane.CLOSED_OPTION) {
        return selectedValue;
      }
      else {
        // Closing the dialog counts as choosing PAD3.
        return 1;
      }
  }

}
