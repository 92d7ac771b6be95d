/*
 * Removes downloads for a program. An event carrying parameters is read as a list of ids whose
 * downloads are stopped, while any other event removes all of the program's downloads. A list that
 * is empty or holds one blank id only shows an information message.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.DownloadManager;

import java.awt.event.ActionEvent;

public class DeleteDownloadAction extends ProgramAbstractAction {
    // I18N keys for various messages this guy might want to present.
    private static final String NO_DOWNLOADS_KEY = "DeleteDownload.none.message";
    private static final String NO_DOWNLOADS_TITLE_KEY = "DeleteDownload.none.title";
    private static final String DELETE_DOWNLOADS_KEY = "DeleteDownload.confirm.message";
    private static final String DELETE_DOWNLOADS_TITLE_KEY = "DeleteDownload.confirm.title";
    private static final String DELETE_ERROR_KEY = "DeleteDownload.error.message";
    private static final String DELETE_ERROR_TITLE_KEY = "DeleteDownload.error.title";
    private static final String DOWNLOADS_DELETED_KEY = "DeleteDownload.deleted";

    /**
     * The package id is passed to the base action class.
     */
    public DeleteDownloadAction(String packageId) {
        super(packageId);
    }

    public void actionPerformed(ActionEvent event) {

        AbstractPepperProgram theProg = getProgram();
        String[] pageIds;

        if (event instanceof ActionEventWithParams) {
            ActionEventWithParams aep = (ActionEventWithParams) event;
            pageIds = aep.getParamArray();
            // A blank list triggers the prompt: for example [""] or ["  "] shows the message, but
            // ["a", ""] goes on to stopDownload with both entries.
            if ((pageIds.length == 0)
                || ((pageIds.length == 1) && pageIds[0].trim().equals(""))) {
                showPrompt();
                return;
            }
            // The ids are passed as given, with no further trimming or filtering.
            DownloadManager.getInstance().stopDownload(theProg, pageIds,
                true, false);
        } else {
            log.debug("calling remove all downloads");
            DownloadManager.getInstance().removeAllDownloads(theProg, false);
        }
    }

    /**
     * Tells the user that no downloads were given.
     */
    private void showPrompt() {
        // The message text and title are looked up through the program's getMessage using the two
        // none keys.
        CommonActionHelper.showInfoMessage(getProgram(), getProgram()
            .getMessage(NO_DOWNLOADS_KEY), getProgram().getMessage(
            NO_DOWNLOADS_TITLE_KEY));
    }

}
