package com.pelnono.programs.binder;

/**
 * Init task.
 */
class InitializeThread extends Thread {
    private final BinderProgram binder;

    /**
     * CTor.
     *
     * @param binder  the owning program.
     */
    InitializeThread(BinderProgram binder) {
        this.binder = binder;
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        // The flag is set before initialization finishes, so it is already true while that work
        // runs.
        BinderProgram.initialized = true;
        binder.finishInitialization();
    }
}
