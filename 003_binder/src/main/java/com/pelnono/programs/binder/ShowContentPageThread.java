package com.pelnono.programs.binder;

import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.program.HyperlinkHelper;

import java.net.URL;

/**
 * A thread that shows a package's content page, or at the start the last page the prefs name.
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
        // Runs off the calling thread and reaches the program through the task's binder. The
        // last page visited is shown once; a page that is gone gives the content page.
        String lastPage = task.binder.getLastPageVisited();
        task.binder.setLastPageVisited(null);
        try {
            PageInfo pageInfo = lastPage == null ? null
                    : HyperlinkHelper.getPage(task.binder, new URL(lastPage));
            if (pageInfo != null) {
                task.binder.showLastPageVisited(pageInfo);
                return;
            }
        } catch (Exception e) {
            BinderProgram.log.error("Couldn't show the last page visited " + lastPage, e);
        }
        task.binder.showContentSectionPage();
    }
}
