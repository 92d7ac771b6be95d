package com.pelnono.programs.binder;

import com.pelnono.programs.binder.padhelpers.GIFProgress;

/**
 * Task to stop any running GIF.
 */
class GifStopThread extends Thread {
    private final BinderProgram binder;

    /**
     * CTor.
     *
     * @param binder  the owning program.
     */
    GifStopThread(BinderProgram binder) {
        this.binder = binder;
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        // Stops the GIF progress through a static call, off the caller's thread.
        GIFProgress.stop();
    }
}
