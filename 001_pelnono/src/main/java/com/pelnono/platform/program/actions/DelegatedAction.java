package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionHelper;

import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action for common editing commands (for example Copy, Paste, etc.) and
 * keyboard shortcuts. It runs the enabled action registered for the current
 * package if there is one; otherwise the default action, if set; otherwise
 * the event is passed to the program itself.
 */
public class DelegatedAction extends ProgramAbstractAction {

    /**
     * Handlers keyed by package id. A null id is stored in defaultAction instead of this map.
     */
    private HashMap appActions = new HashMap();
    private Action defaultAction;

    public DelegatedAction() {
        super();
    }

    /**
     * Copies the accelerator, name and command from the given action. SHORT_DESCRIPTION is copied
     * only when present, so a null never overwrites it.
     */
    public DelegatedAction(String packageId, Action action) {
        // Copy the properties of the given action and attach it as the
        // action for the given package.
        putValue(Action.ACCELERATOR_KEY, action
            .getValue(Action.ACCELERATOR_KEY));
        putValue(Action.NAME, action.getValue(Action.NAME));
        putValue(Action.ACTION_COMMAND_KEY, action
            .getValue(Action.ACTION_COMMAND_KEY));
        if (action.getValue(Action.SHORT_DESCRIPTION) != null) {
            putValue(Action.SHORT_DESCRIPTION, action
                .getValue(Action.SHORT_DESCRIPTION));
        }

        setApplicationAction(packageId, action);
    }

    public DelegatedAction(String commandName, KeyStroke accelKeyStroke) {
        putValue(Action.ACCELERATOR_KEY, accelKeyStroke);
        putValue(Action.NAME, commandName);
    }

    /**
     * A null action is ignored, so this method cannot clear a handler that was set earlier.
     */
    public void setApplicationAction(String packageId, Action action) {
        if (action == null) {
            return;
        }

        if (packageId == null) {
            defaultAction = action;
        } else {
            appActions.put(packageId, action);
        }
    }

    public Action getApplicationAction(String packageId) {
        return (Action) appActions.get(packageId);
    }

    public void actionPerformed(ActionEvent event) {
        log.trace(new StringBuffer().append("In DelegatedAction for command: ")
            .append(getActionCommand()).toString());

        AbstractPepperProgram app = getProgram();
        if (app == null) {
            return; // now this ain't good.
        }

        try {
            Action appAction = getApplicationAction(app.getPackageId());
            // A SimpleAction counts the same as a missing or disabled handler and falls through to
            // the default.
            if ((appAction == null) || !appAction.isEnabled()
                || (appAction instanceof ActionHelper.SimpleAction)) {
                // When a default action is set, it takes precedence and the program itself never
                // receives the event.
                if (defaultAction != null) {
                    defaultAction.actionPerformed(event);
                    return;
                }

                log.debug("Delgating to package action performed");
                app.actionPerformed(event);
            } else {
                log.debug(new StringBuffer()
                    .append("Delgating to package action: ").append(appAction)
                    .toString());
                appAction.actionPerformed(event);
            }
        } catch (Exception e) {
            log.error(new StringBuffer().append(
                "Couldn't perform delegated action for command ").append(
                getActionCommand()).toString(), e);
        }
    }

    /**
     * The base class never handles the event itself; subclasses may override this.
     */
    protected boolean handledByComponent(ActionEvent event) throws Exception {
        return false;
    }
}
