/*
 * Finishes a program start off the calling thread, after ProgramStartedTask has placed the flag
 * and, if asked, made the process current. It shows the initial page, saves flag prefs, adds
 * browser security prefs for the package, applies queued sharing changes for packages and logs the
 * time since launch, reading all inputs from the task's fields.
 */
package com.pelnono.programs.binder;

import com.pelnono.guiutils.mozilla.MozillaContainer;
import com.pelnono.platform.launch.Launcher;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.sharing.SharingProvider;

/**
 * Thread used to process program start for a package.
 */
class ProgramStartedThread extends Thread {
    private final ProgramStartedTask task;
    private final boolean savePrefs;

    /**
     * CTor.
     *
     * @param task      the calling task.
     * @param savePrefs whether to save the prefs file.
     */
    ProgramStartedThread(ProgramStartedTask task, boolean savePrefs) {
        this.task = task;
        this.savePrefs = savePrefs;
    }

    public void run() {
        try {
            // Called first; if it throws, the outer catch logs it and every later step, prefs and
            // sharing included, is skipped.
            task.binder.handleShowInitialPage(task.process, task.isBinder, task.showTheProg);

            // The task sets savePrefs to the negation of isBinder, so only package starts save
            // flag prefs.
            if (savePrefs) {
                task.binder.saveFlagPrefs();
            }

            // Own try block so a failed cast or prefs update is only logged, and sharing and
            // timing still run.
            try {
                // update the security pref directories for the new package
                ((MozillaContainer) task.binder.getBrowserContainer()).addPackagePrefs(task.newProg.getPackageId());
            } catch (Exception pe) {
                BinderProgram.log.error("Error saving mozilla security prefs for package=" + task.newProg.getPackageId(),
                        pe);
            }

            if (!task.isBinder) {
                BinderProgram.log.debug("Program Started - doing sharing stuff");

                // get the SharingProvider..and call applyQueuedChanges()
                SharingProvider sp = ClientManager.getInstance().getSharingProvider();

                if (sp != null) {
                    sp.applyQueuedChanges(task.newProg.getPackageId(), task.newProg);
                } else {
                    BinderProgram.log.error("SharingProvider null. Can't apply queued changes for package: " +
                            task.newProg.getPackageId());
                }
            }

            // Elapsed time is measured from Launcher.startTime, not from when this program
            // started.
            long endTime = System.currentTimeMillis();
            BinderProgram.log.info("Time to first page of " + task.newProg.getPackageId() + ": " +
                    (endTime - Launcher.startTime) + "ms");

            BinderProgram.log.debug("ProgramStarted finished runnable");
        } catch (Exception ee) {
            BinderProgram.log.error("Error in programStarted:", ee);
        }
    }
}
