package com.pelnono.programs.binder;

import com.pelnono.platform.program.WinUtils;

/**
 * Thread to init the Windows hooks.
 */
class WindowsHooksThread extends Thread {
    private final BinderProgram binder;

    /**
     * CTor.
     *
     * @param binder  the owning program.
     */
    WindowsHooksThread(BinderProgram binder) {
        this.binder = binder;
    }

    public void run() {
        // Hook setup runs on its own thread so the caller does not block.
        WinUtils.initWindowsHooks();
    }
}
