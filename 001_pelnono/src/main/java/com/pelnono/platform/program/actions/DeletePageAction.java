package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.Section;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Deletes pages. On a section page the targets are the selected page IDs passed in the event; on
 * any other page, the current page. Pages outside DELETED_SECTION_ID are moved into that section
 * if it exists; otherwise they are removed.
 */
public class DeletePageAction extends ProgramAbstractAction {
    private static final String DELETION_FAILED_KEY =
        "DeletePage.Title.Failed";
    private static final String PAGE_READONLY_KEY =
        "DeletePage.Status.PageReadOnly";
    public static final String DELETED_SECTION_ID =
        "data/Deleted";

    /**
     * Blocks re-entry while a delete is under way. Every exit path must reset it, including the
     * asynchronous callback in doDeletePages; if one is missed, later deletes are silently
     * ignored.
     */
    private boolean inProgress = false;

    /**
     * Deletes the selected pages, or the current page if it is not a section page.
     *
     * @param event the mouse or keyboard event received from the user or system
     */
    public void actionPerformed(ActionEvent event) {

        // A request made while a delete is running is dropped, not queued.
        if (inProgress)
            return;
        inProgress = true;

        AbstractPepperProgram prog = getProgram();
        Page currPage = prog.getCurrentPage();
        log.debug("Delete action for program:" + prog);

        if (currPage instanceof SectionPage) {
            // delete selected pages
            if (!(event instanceof ActionEventWithParams)) {
                log.error("ActionEvent wasn't an ActionEventWithParams");
                inProgress = false;
                return;
            }

            ActionEventWithParams aep = (ActionEventWithParams) event;
            String[] params = aep.getParamArray();

            // nothing selected
            if (params.length == 0) {
                CommonActionHelper.showInfoMessage(prog, prog.getMessage("Delete.message"),
                        prog.getMessage("Delete.title"));
                inProgress = false;
                return;
            }

            deletePages(params, prog);

        } else {

            // The section is looked up before showNextPage, because showNextPage changes the
            // current page.
            Section section = prog.getSectionForPage(currPage.getId());

            prog.showNextPage();
            deleteOrMovePage(currPage, section, prog);
            // The tree selection moves to the page that showNextPage made current.
            prog.setSelectedTreeId(section.getId(), prog.getCurrentPage().getId());
            inProgress = false;
        }
    }

    protected void deletePages(final String[] pageIDs, final AbstractPepperProgram prog) {
        if (pageIDs == null || pageIDs.length == 0) {
            return;
        }

        Runnable deleteRunnable = new Runnable() {
            public void run() {
                prog.getGSP().writeStatus("");
                doDeletePages(pageIDs, prog);
            }
        };

        // One page is deleted on a plain new thread; several go through the progress bar runner.
        // inProgress stays true until doDeletePages or its callback clears it.
        if (pageIDs.length == 1) {
            Thread t = new Thread(deleteRunnable);
            t.start();
        } else {
            prog.getGSP().showProgressBar(deleteRunnable,
                    prog.getMessage("Delete.Deleting"), false, true, false);
        }
    }

    private void doDeletePages(String[] pageIDs, AbstractPepperProgram prog) {
        String sectionID = null;

        JSObject jsObj = prog.getBrowserContainer().getActiveView().getJSObject();

        try {
            // The first page's section seeds the grouping. If that page has no section, this
            // throws and the catch below resets the state.
            sectionID = (prog.getSectionForPage(pageIDs[0])).getId();

            // delete in batches by section
            ArrayList<String> group = new ArrayList<String>();
            String previousSectionID = sectionID;

            Section theSection = null;

            // Only consecutive pages in the same section share a batch. For example, sections
            // A,A,B,A give three batches: [A,A], [B], [A].
            for (int i = 0; i < pageIDs.length; i++) {
                theSection = prog.getSectionForPage(pageIDs[i]);

                // A page with no section is skipped and not deleted, but its ID is still passed to
                // finishDelete.
                if (theSection == null) {
                    log.error("couldn't find a section for page="+pageIDs[i]);
                    continue;
                }

                sectionID = theSection.getId();

                if (sectionID.equals(previousSectionID)) {
                    // same section, add to the list
                    group.add(pageIDs[i]);
                } else {
                    // different section, perform the delete on this group
                    deletePagesInSection(group.toArray(new String[0]), previousSectionID, prog);

                    // start a new group
                    group = new ArrayList<String>();
                    group.add(pageIDs[i]);
                    previousSectionID = sectionID;
                }

            }

            // delete last group
            deletePagesInSection(group.toArray(new String[0]), sectionID, prog);

            Runnable callbackRunnable = new Runnable() {
                public void run() {

                    try {
                        log.debug("calling removeTreeItems..");

                        // One page calls deleteFinished and writes a status. Several pages call
                        // finishDelete with the full ID array and write no status here.
                        if (pageIDs.length == 1) {
                            // invoke the deleteFinished callback
                            jsObj.call("deleteFinished", null);
                            prog.getGSP().writeStatus(prog.getMessage("Delete.Complete"));
                        } else {

                            // invoke finishDelete callback                            
                            Object[] args = new Object[1];
                            args[0] = pageIDs;

                            jsObj.call("finishDelete", args);
                        }

                    } catch (Exception ec) {
                        // If the script callback fails, the current page is reloaded so it shows
                        // what was actually deleted.
                        log.error(ec);
                        prog.refreshCurrentPage();
                        return;
                    } finally {
                        inProgress = false;
                    }
                }
            };

            // The JavaScript callback always runs on the Swing event thread.
            if (SwingUtilities.isEventDispatchThread()) {
                callbackRunnable.run();
            } else {
                SwingUtilities.invokeLater(callbackRunnable);
            }


        } catch (Exception e) {
            log.error("Page deletion failed", e);

            // After a failure, deleteFinished is still called and the status cleared.
            try {
                jsObj.call("deleteFinished", null);
            } catch (Exception ef) {
                log.error(ef);
            }
            prog.getGSP().writeStatus("");
            inProgress = false;
        }
    }

    /**
     * A batch already in the deleted section, or one with no deleted section to go to, is removed
     * outright; any other batch is moved. A null page list leaves the batch untouched.
     */
    private void deletePagesInSection(String[] pageIDs, String sectionID, AbstractPepperProgram prog) throws Exception {

        // Delete pages, if necessary moving to the deleted section
        Section deletedSection = prog.getSection(DELETED_SECTION_ID);

        List pageList = CommonActionHelper.getPagesFromIds(prog, pageIDs, sectionID);

        if (pageList == null) {
            return;
        }

        if (!sectionID.equals(DELETED_SECTION_ID) &&
                deletedSection != null) {
            prog.getPageMgr().move(pageList,
                    deletedSection, false,
                    (pageIDs.length > 1));
        } else {
            prog.getPageMgr().remove(pageList,
                    false, (pageIDs.length > 1));
        }
    }

    /**
     * Deletes the specified page, moving it to the deleted section if
     * there is one and the current section is not the deleted section.
     *
     * @param page page to delete or move
     * @param section section containing the page
     */

    private void deleteOrMovePage(Page page, Section section, AbstractPepperProgram prog) {
        String sectionID = section.getId();

        // Delete pages, if necessary moving to the deleted section
        Section deletedSection = prog.getSection(DELETED_SECTION_ID);

        try {
            if (!sectionID.equals(DELETED_SECTION_ID) &&
                    deletedSection != null) {

                // Not in the deleted section, so try to move the page.
                prog.getPageMgr().move(page, deletedSection, false);
            } else { // delete the page

                // Either we are in the deleted section or there is none.
                // Try to delete this page.
                doDeleteSinglePage(page, prog, false);
            }
        } catch (Exception e) {
            log.error("Page deletion failed", e);
            JOptionPane.showMessageDialog(
                    prog.getMainFrame(),
                    e.getMessage() + " section = '" + sectionID + "' page = '" + page.getId() + "'",
                    prog.getMessage(DELETION_FAILED_KEY),
                    JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Deletes the passed in page if it is deletable, otherwise reports it as read-only.
     */

    public void doDeleteSinglePage(Page thePage, AbstractPepperProgram theProg, boolean showPrevious) {
        // A read-only page is left in place and reported in the status line. A successful removal
        // credits one back to the new-pages-left count.
        try {
            if (!thePage.isDeletable()) {
                theProg.writeStatus(theProg.getMessage(PAGE_READONLY_KEY));
            } else {
                theProg.getPageMgr().remove(thePage, showPrevious);
                theProg.incrementNewPagesLeft(1);
            }
        } catch (Exception e) {
            log.error("Page deletion failed", e);
        }
    }


}
