package com.pelnono.programs.binder;

/**
 * A thread that shows a package's content page.
 */
class ShowContentPageThread extends Thread {
    private final ShowPanelsTask task;

    /**
     * CTor.
     *
     * @param task  the (calling) task to run.
     */
    ShowContentPageThread(ShowPanelsTask task) {
        this.task = task;
    }

    public void run() {
        // Runs off the calling thread and reaches the program through the task's binder.
        task.binder.showContentSectionPage();
    }
}
