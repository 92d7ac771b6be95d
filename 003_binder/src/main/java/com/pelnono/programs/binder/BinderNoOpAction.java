package com.pelnono.programs.binder;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Util class to fire a no-op.
 */
class BinderNoOpAction extends AbstractAction {
    private final BinderProgram binder;

    /**
     * CTor.
     *
     * @param binder  the owning program.
     */
    BinderNoOpAction(BinderProgram binder) {
        this.binder = binder;
    }

    /**
     * Deliberately does nothing, so binding it to a key swallows that key without any effect.
     */
    public void actionPerformed(ActionEvent event) {
        // yes, this is a no-op, it's cool
    }
}
