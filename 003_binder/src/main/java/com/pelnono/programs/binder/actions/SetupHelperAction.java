/*
 * Restarts the setup flow when triggered: it tells the binder program to restart setup, then
 * builds a new SetupHelper and runs it on the calling thread.
 */
package com.pelnono.programs.binder.actions;

import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.programs.binder.BinderProgram;
import com.pelnono.programs.binder.SetupHelper;

import java.awt.event.ActionEvent;

public class SetupHelperAction extends ProgramAbstractAction {

  public static final String ACTION_NAME = "SetupHelper";

  private BinderProgram binder;

  public SetupHelperAction(BinderProgram binder) {
    this.binder = binder;
  }

  public void actionPerformed(ActionEvent event) {
    SetupHelper setup = null;
    this.binder.setupRestart();
    // The SetupHelper constructor registers the registration-submit and setup-complete actions on
    // the program.
    setup = new SetupHelper(this.binder);
    setup.run();
  }
}
