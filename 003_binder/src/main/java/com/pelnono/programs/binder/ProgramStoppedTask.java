package com.pelnono.programs.binder;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.program.ProgramChangeEvent;

/**
 * Task to handle program stops.
 */
class ProgramStoppedTask implements Runnable {
    private final PepperProgramProcess process;
    final BinderProgram binder;

    /**
     * CTor.
     *
     * @param binder   the owning program.
     * @param process  the process that stopped.
     */
    ProgramStoppedTask(BinderProgram binder, PepperProgramProcess process) {
        this.binder = binder;
        this.process = process;
    }

    public void run() {
        AbstractPepperProgram prog = process.getProgram();

        BinderProgram.log.debug("Got programStopped event for " + prog.getPackageId());

        // The card panel and the flag are removed before deciding what to show, so the stopped
        // program can no longer be selected.
        binder.cardPanel.removePanel(prog.getPackageId());

        // remove the flag from the panel
        binder.getFlagPanel().removeFlag(prog.getPackageId());

        // If the stopped program was visible, the binder's own process becomes current. Otherwise
        // the visible program's flag is reselected after the removal.
        if (prog == binder.getVisibleProgram()) {
            binder.setCurrentProcess(binder.getBinderProcess(), true, true, true);
        } else {
            binder.selectFlag(binder.getVisibleProgram().getPackageId());
        }

        // notify anyone who's listening
        ClientManager.getInstance().fireProgramChangeEvent(prog, ProgramChangeEvent.REMOVED);

        // save the flag prefs....
        Thread t = new SaveFlagPrefsThread(this);

        t.start();
    }
}
