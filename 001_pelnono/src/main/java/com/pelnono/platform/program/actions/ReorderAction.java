package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.Checked;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.Section;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Present dialog asking user for new position for page or package on section
 * page.
 */
public class ReorderAction extends ProgramAbstractAction {

    private static final String NOTHING_CHECKED_MESSAGE_KEY = "Reorder.Message.NothingChecked";
    private static final String NOTHING_CHECKED_TITLE_KEY = "Reorder.Title.NothingChecked";
    private static final String ONE_SECTION_MESSAGE_KEY = "Reorder.Message.OneSection";
    private static final String ONE_SECTION_TITLE_KEY = "Reorder.Title.OneSection";
    private static final String NEW_NUMBER_MESSAGE_KEY = "Reorder.Message.NewNumber";
    private static final String NEW_NUMBER_TITLE_KEY = "Reorder.Title.NewNumber";
    private static final String ERROR_KEY = "Reorder.Status.Error";
    private static final String CANCELLED_KEY = "Reorder.Status.Cancelled";
    private static final String SUCCESS_KEY = "Reorder.Status.Successful";
    private static final String SINGLE_PAGE_MESSAGE = "Reorder.Message.SinglePage";
    private static final String SINGLE_PAGE_TITLE = "Reorder.Title.SinglePage";

    public void actionPerformed(ActionEvent event) {
        final AbstractPepperProgram theProg = this.getProgram();
        Page thePage = theProg.getCurrentPage();
        // Section pages reorder either the id carried by the event or the checked items. Any other
        // page reorders itself within its section.
        if (thePage instanceof SectionPage) {
            if (event instanceof ActionEventWithParams){
                String params = ((ActionEventWithParams)event).getParam();
                // The param is a direction character followed by an id and an optional
                // ",sectionId", as parsed by handleReorderByID.
                handleReorderByID(params, theProg);
            }else{
                // Since we are on a section page there could be items to reorder
                List selectedList = Checked.getCheckedElements(theProg.getBrowserContainer().getActiveView().getDOM());
                handleReorderFromSectionPage(selectedList, theProg);
            }
        } else {
            // We are on single page
            handleReorderOfSinglePage(thePage, theProg);

        }
    }

    /**
     * Reorder items on the section page.
     * 
     * @param theProg
     *            program
     */
    private void handleReorderFromSectionPage(final List selectionInfoList,
            final AbstractPepperProgram theProg) {

        // First make sure something is checked
        if (selectionInfoList == null || selectionInfoList.size() == 0) {
            // A null or empty selection only shows a message; nothing is reordered.
            JOptionPane.showMessageDialog(theProg.getMainFrame(), theProg
                    .getMessage(NOTHING_CHECKED_MESSAGE_KEY), theProg
                    .getMessage(NOTHING_CHECKED_TITLE_KEY), JOptionPane.PLAIN_MESSAGE);
            return;
        }

        // Make sure all items in same section
        String firstSectionId = null;
        // Every checked item must share the first item's section id, and that first id must be
        // non-null for equals. A mismatch shows a message and stops.
        for (int i = 0; i < selectionInfoList.size(); i++) {
            Checked.Info info = (Checked.Info) selectionInfoList.get(i);
            // Init sectionId
            if (i == 0) {
                firstSectionId = info.getSectionId();
            }
            // See if they match
            else {
                if (!firstSectionId.equals(info.getSectionId())) {
                    JOptionPane.showMessageDialog(theProg.getMainFrame(), theProg
                            .getMessage(ONE_SECTION_MESSAGE_KEY), theProg
                            .getMessage(ONE_SECTION_TITLE_KEY), JOptionPane.PLAIN_MESSAGE);
                    return;
                }
            }
        }

        // Prompt for new number
        String value = JOptionPane.showInputDialog(theProg.getMainFrame(), theProg
                .getMessage(NEW_NUMBER_MESSAGE_KEY), theProg.getMessage(NEW_NUMBER_TITLE_KEY),
                JOptionPane.INFORMATION_MESSAGE);

        // Cancelled
        if (value == null || value.trim().equals("")) {
            return;
        }

        // Input is trimmed before parsing; non-numeric text such as "2a" writes the error status
        // and stops.
        final int newPosition;
        try {
            newPosition = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            theProg.writeStatus(theProg.getMessage(ERROR_KEY), false);
            return;
        }
        final Section section = theProg.getSection(firstSectionId);

        // Defer work until pending events have been processed
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Positions entered are 1-based: 3 becomes index 2. Zero or negative input is
                // ignored silently.
                if (newPosition > 0) {
                    try {
                        // Resolves the program again when the deferred task runs; theProg is only
                        // used for status output.
                        getProgram().getPageMgr().reorder(selectionInfoList, section,
                                newPosition - 1);
                    } catch (Exception e) {
                        theProg.writeStatus(theProg.getMessage(ERROR_KEY), false);
                        log.error("Error occurred during reorder", e);
                    }
                }
            }
        });
    }

    /**
     * Reorder a single page.
     * 
     * @param theProg
     *            program
     */
    private void handleReorderOfSinglePage(Page thePage, final AbstractPepperProgram theProg) {

        // First get the info for this page
        PageInfo pageInfo = theProg.getSectionMgr().findPage(thePage.getId());

        // Prompt for new number (include the max number in message
        String value = JOptionPane.showInputDialog(theProg.getMainFrame(), theProg
                .getMessageCatalog().getMessage(SINGLE_PAGE_MESSAGE, pageInfo.getIndex(),
                        (pageInfo.getSectionPageMgr().getPageCount() - 1)), theProg
                .getMessage(SINGLE_PAGE_TITLE), JOptionPane.PLAIN_MESSAGE);

        // Cancelled
        if (value == null || value.trim().equals("")) {
            return;
        }

        // The prompt shows the page's index and the last index as the maximum, e.g. 5 pages gives
        // 4. The same trimmed parse rule applies.
        final int newPosition;
        try {
            newPosition = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            theProg.writeStatus(theProg.getMessage(ERROR_KEY), false);
            return;
        }

        // Defer work until pending events have been processed
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (newPosition > 0) {
                    try {
                        // Save so current page refreshes properly after action
                        getProgram().saveData(false);
                        // Do reorder
                        getProgram().getPageMgr().reorder(theProg.getCurrentPage(),
                                theProg.getCurrentSection(), newPosition - 1);
                        theProg.writeStatus(theProg.getMessage(SUCCESS_KEY), false);
                    } catch (Exception e) {
                        theProg.writeStatus(theProg.getMessage(ERROR_KEY), false);
                        log.error("Error occurred during reorder", e);
                    }
                } else {
                    // Unlike the section-page path, a non-positive number reports cancellation
                    // here.
                    theProg.writeStatus(theProg.getMessage(CANCELLED_KEY), false);
                }
            }
        });

    }

    /**
     * Moves a page or package one position up or down. The id starts with the
     * direction ('+' or other) and may end with ",sectionId".
     */
    private void handleReorderByID(String id, final AbstractPepperProgram theProg) {

        // The id must be non-empty or charAt throws. For "+A,B" dir is '+', the id becomes "A" and
        // the section "B".
        final char dir = id.charAt(0);

        id = id.substring(1);

        String sectionId = null;
        int sep = id.indexOf(',');

        // A comma at index 0 does not split, so ",X" keeps ",X" as the id and uses the current
        // section.
        if (sep > 0) {
            sectionId = id.substring(sep + 1);
            id = id.substring(0, sep);
        } else {
            sectionId = theProg.getCurrentSectionId();
        }

        final Section section = theProg.getSection(sectionId);

        SectionPage sectionPage = section.getSectionPage();
        StringBuffer name = new StringBuffer();
        // Fills name with the item's name. A negative result means the id was not found in the
        // section.
        int pos = sectionPage.getPositionAndName(id, name);

        if (pos < 0) {
            log.error("Invalid reorder page/package ID: " + id);
            return;
        }

        final int newPos;
        // '+' moves one position later with no upper bound check here. Any other character moves
        // one earlier and does nothing at position 0.
        if (dir == '+') {
            newPos = pos + 1;
        } else {
            if (pos == 0) {
                return;
            }
            newPos = pos - 1;
        }

        // The first argument is 1 when the name is "program", otherwise 0.
        Checked.Info selInfo = new Checked.Info(name.toString().equals("program") ? 1
                : 0, id, sectionId);

        final List list = new ArrayList();
        list.add(selInfo);

        // Deferred until pending events have been processed. A failure writes the error status,
        // and the log entry omits the exception.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    theProg.getPageMgr().reorder(list, section, newPos);
                } catch (Exception e) {
                    theProg.writeStatus(theProg.getMessage(ERROR_KEY), false);
                    log.error("Error occurred during reorder");
                }
            }
        });
    }

}
