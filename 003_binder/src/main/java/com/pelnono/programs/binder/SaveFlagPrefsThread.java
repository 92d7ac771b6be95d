package com.pelnono.programs.binder;

/**
 * Util thread to save flag prefs.
 */
class SaveFlagPrefsThread extends Thread {
    private final ProgramStoppedTask task;

    /**
     * CTor.
     *
     * @param task  the calling task.
     */
    SaveFlagPrefsThread(ProgramStoppedTask task) {
        this.task = task;
    }

    public void run() {
        // Saves flag prefs off the calling thread, after the flag has been removed.
        task.binder.saveFlagPrefs();
    }
}
