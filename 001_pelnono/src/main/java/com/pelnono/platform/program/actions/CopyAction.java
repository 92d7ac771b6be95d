/*
 * Changes DelegatedAction only in handledByComponent, which returns the parent's answer when it is
 * true and false otherwise; because the parent shown always returns false, this method returns
 * false too.
 */
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CopyAction extends DelegatedAction {

    public CopyAction() {
    }

    public CopyAction(String packageId, Action action) {
        super(packageId, action);
    }

    public CopyAction(String commandName, KeyStroke accelKeyStroke) {
        super(commandName, accelKeyStroke);
    }

    protected boolean handledByComponent(ActionEvent event) throws Exception {
        // first, let the parent try to handle it
        boolean wasHandled = super.handledByComponent(event);
        if (wasHandled) {
            return wasHandled;
        }
        return false;
    }
}
