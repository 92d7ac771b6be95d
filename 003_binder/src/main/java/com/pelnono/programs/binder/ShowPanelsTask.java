package com.pelnono.programs.binder;

/**
 * Task to show the panels for the crumb bar, tabs & flags.
 */
class ShowPanelsTask implements Runnable {
    final BinderProgram binder;

    /**
     * CTor.
     *
     * @param binder  the owning program.
     */
    ShowPanelsTask(BinderProgram binder) {
        this.binder = binder;
    }

    public void run() {
        binder.northPanel.setVisible(true);
        binder.tabsPanel.setVisible(true);
        binder.m_flagPanel.setVisible(true);
        binder.getSystemTray().enablePopups(true);

        // The content page is shown on a separate thread, so this run returns without waiting for
        // it.
        Thread t = new ShowContentPageThread(this);

        t.start();
    }
}
