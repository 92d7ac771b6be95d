package com.pelnono.programs.binder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window adapter to shutdown on close.
 */
class ShutdownOnCloseListener extends WindowAdapter {
    private final BinderProgram binder;

    /**
     * CTor.
     *
     * @param binder  the owning program.
     */
    ShutdownOnCloseListener(BinderProgram binder) {
        this.binder = binder;
    }

    // ------------------------------------------------------
    // The WindowListener interface
    // ------------------------------------------------------
    public void windowClosing(WindowEvent event) {
        // Closing the window always shuts down the binder rather than only hiding the frame.
        binder.shutdownBinder();
    }
}
