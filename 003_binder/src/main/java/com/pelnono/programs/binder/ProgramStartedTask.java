package com.pelnono.programs.binder;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PackageContext;
import com.pelnono.platform.program.PepperProgramProcess;

/**
 * Task used to process program start for a package.
 */
class ProgramStartedTask implements Runnable {
    final boolean isBinder;
    final boolean showTheProg;
    final PepperProgramProcess process;
    final AbstractPepperProgram newProg;
    final BinderProgram binder;
    private final PackageContext context;

    /**
     * CTor.
     *
     * @param binder      the owning program.
     * @param isBinder    whether the program is the binder and not a package.
     * @param context     the context for the process.
     * @param showTheProg whether to show the program immediately after starting.
     * @param process     the process for the program.
     * @param newProg     the program just started.
     */
    ProgramStartedTask(BinderProgram binder, boolean isBinder, PackageContext context, boolean showTheProg,
            PepperProgramProcess process, AbstractPepperProgram newProg) {
        this.binder = binder;
        this.isBinder = isBinder;
        this.context = context;
        this.showTheProg = showTheProg;
        this.process = process;
        this.newProg = newProg;
    }

    public void run() {
        try {
            BinderProgram.log.debug("ProgramStarted starting runnable");
            // Flag prefs are saved only for packages. The binder's own start leaves them
            // untouched.
            boolean savePrefs = !isBinder;

            BinderProgram.log.debug("Program Started - updating flag panel");
            // The binder's flag always goes at index 0 and is selected. A package flag goes at
            // index 1 and is selected only when shown.
            if (isBinder) {
                binder.getFlagPanel().addFlag(context, 0, true);
            } else {
                binder.getFlagPanel().addFlag(context, 1, showTheProg);
            }

            if (showTheProg) {
                BinderProgram.log.debug("ProgramStarted - calling setCurrentProcess..");
                // The last argument is true only for packages.
                binder.setCurrentProcess(process, true, true, (isBinder) ? false : true);
                binder.showPackageSplashScreen(newProg.getPackageId(), null, null, false);
            }

            // Initial page, prefs and sharing work continue on a separate thread.
            Thread t1 = new ProgramStartedThread(this, savePrefs);

            t1.start();
        } catch (Throwable e) {
            BinderProgram.log.error("ProgramStarted error", e);
        }
    }
}
