/*
 * Toggles debug mode from a keyboard shortcut: the constructor takes the action's name from the
 * message catalog and binds its keystroke on the main frame's root pane, and each trigger inverts
 * the current debug mode, writes it to the pepper.debug system property and rebuilds the toolbar.
 */
package com.pelnono.programs.binder.actions;

import com.pelnono.platform.program.ActionHelper;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ToggleDebugModeAction extends ProgramAbstractAction {

  private BinderProgram binder;

  public static final String ACTION_NAME = "ToggleDebugMode";
  
  public ToggleDebugModeAction(BinderProgram binder) {
    this.binder = binder;

    putValue(Action.NAME, binder.getMessage(ACTION_NAME));

    // add the keystroke to the root pane

    JComponent rp = binder.getMainFrame().getRootPane();
    KeyStroke keyStroke = ActionHelper.makeKeyStroke(ToggleDebugModeAction.ACTION_NAME,
                                          binder.getMessageCatalog());

    // The accelerator is set only when the catalog yields a keystroke.
    if (keyStroke != null) {
      putValue(Action.ACCELERATOR_KEY, keyStroke);
    }
    rp.registerKeyboardAction(this, keyStroke,
                              JComponent.WHEN_IN_FOCUSED_WINDOW);

  }
  
  public void actionPerformed(ActionEvent event) {
    // The new value is the opposite of what BinderProgram reports now.
    boolean debug = !BinderProgram.isDebugMode();
    String newProp = (debug ? "true" : "false");
    System.setProperty("pepper.debug", newProp);

    // Rebuild the tool bar.
    binder.setToolbar(binder.makeToolBar());
  }
}
