package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.jdom.Document;

/**
 * Make a copy of the current page as an identically typed page
 */
public class ClonePageAction
    extends ProgramAbstractAction
{
    private static final String PAGES_ERROR_TEXT = "Nopages.Error";
    private static final String PAGES_TITLE_TEXT = "Nopages.error.title";
  
   
    /**
     *
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae)
    {
        AbstractPepperProgram theProg = getProgram();
        
        // can't create a new page if no new pages are left that counts against
        // the limit of new pages
        if (theProg.getNewPagesLeft() <= 0) {
            JOptionPane.showMessageDialog(theProg.getMainFrame(),
                                          theProg.getMessage(PAGES_ERROR_TEXT),
                                          theProg.getMessage(PAGES_TITLE_TEXT),
                                          JOptionPane.PLAIN_MESSAGE);
            return;
        }
        
        Page currentPage = theProg.getCurrentPage();
        String type = currentPage.getType();
        String name = currentPage.getName();
        // A non-empty param on an ActionEventWithParams overrides the page type; the name is
        // always taken from the current page.
        if (ae instanceof ActionEventWithParams) {
            ActionEventWithParams aep = (ActionEventWithParams)ae;
            String param = aep.getParam();
            if ((param != null) && !param.equals("")) {
                type = param;
            }
        }
        boolean showNewPage = true;
        // If saving the current data fails, no page is created and the current page is only
        // refreshed.
        if (!getProgram().saveDataHandleErrors()) {
            showNewPage = false;
        }
        else {
            // try making the new page
            try {
                String pageID = "data/"+System.currentTimeMillis();
                // The page document is cloned, so edits to the new page do not change the current
                // page's data.
                Document pageData = (Document)currentPage.getPageData().clone();
                theProg.createNewPage("data/package", pageID, name, type, pageData, showNewPage);

                // keep track of the total new pages created during the session
                theProg.incrementNewPagesLeft(-1);
            }
            catch(Exception e) {
                log.error("Couldn't create new page", e);
                showNewPage = false;
            }
        }
        // Refreshes whenever no new page is shown, because the save above may have changed the
        // current page's data.
        if (!showNewPage) {
            // though we changed data in page we are not going to show a different page
            theProg.refreshCurrentPage();
        }
    }
}
