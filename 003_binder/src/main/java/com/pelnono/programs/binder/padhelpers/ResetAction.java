/*
 * An action that, on the pad OS only, shows a yes/no dialog over the binder's main frame, with its
 * title and prompt taken from the binder's messages. The reset script runs only when the user
 * picks yes, and failures are logged.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Asks for confirmation and runs the pad reset script.
 */
public class ResetAction extends ProgramAbstractAction {

    public final static String ACTION_NAME = "Reset";

    final static String resetscript = "/opt/pepperpad-utils/resetpepper.sh";
    private static final String TITLE_KEY = "ResetAction.Title";
    private static final String CONFIRM_KEY = "ResetAction.Prompt";

    private BinderProgram binder;

    public ResetAction(BinderProgram binder) {
        this.binder = binder;
    }

    /**
     * showConfirmDialog blocks until the user answers. Closing the dialog returns CLOSED_OPTION,
     * which is not YES_OPTION, so the script does not run.
     */
    public void actionPerformed(ActionEvent event) {

        String message = null;
        String title = null;

        if (!Env.isPadOS()) {
            return;
        }

        try {

            title = binder.getMessage(TITLE_KEY);
            message = binder.getMessage(CONFIRM_KEY);

            int response = JOptionPane.showConfirmDialog(binder.getMainFrame(), message, title,
                    JOptionPane.YES_NO_OPTION);

            if (response == JOptionPane.YES_OPTION) {

                ExecProcess.exec(new String[] { resetscript });

            }

        } catch (Exception e) {
            log.error("Couldn't execute a reset", e);
        }

    }

}
