/*
 * Keeps the search field's text selected when it gains focus and, on focus loss, tells the binder
 * which component to remember as last focused.
 */
package com.pelnono.programs.binder;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Focus listener to select the text on focus gained.
 */
class SearchFieldFocusHandler extends FocusAdapter {
    private final BinderProgram binder;

    /**
     * CTor.
     *
     * @param binder  the owning program.
     */
    SearchFieldFocusHandler(BinderProgram binder) {
        this.binder = binder;
    }

    // ------------------------------------------------------
    // The FocusListener interface
    // ------------------------------------------------------
    public void focusGained(FocusEvent fe) {
        binder.searchEntryField.selectAll();
    }

    public void focusLost(FocusEvent fe) {
        Component comp = fe.getOppositeComponent();

        // The opposite component is null when focus leaves to another window or to none, which
        // falls to the else branch and clears the remembered component; only a move to the edit
        // button keeps the search field.
        if ((comp != null) && (comp == binder.getEditButton())) {
            BinderProgram.log.debug("setting lastFocusComponent to searchEntryField");
            binder.setLastFocusedComponent(binder.searchEntryField);
        } else {
            BinderProgram.log.debug("searchEntryField setting lastFocusComponent to null");
            binder.setLastFocusedComponent(null);
        }
    }
}
