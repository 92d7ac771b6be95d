package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.PageList;
import com.pelnono.platform.program.Section;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Action that empties the deleted section, removing every page in it except
 * the section node itself. The current page is refreshed afterwards unless
 * the event carries the parameter "false".
 * 
 *
 */
public class EmptyDeletedAction extends ProgramAbstractAction {
    

    public void actionPerformed(ActionEvent event) {
        AbstractPepperProgram theProg = getProgram();
        theProg.getCurrentPage();
        Section deleted = theProg.getSection("data/Deleted");
        PageList pages = deleted.getPages();
        ArrayList newPageList = new ArrayList();
        
        int pageCount;
        synchronized (pages) {
            pageCount = pages.size();
            // don't delete the section node so that is why we stop at 1, not 0
            for (int i=pageCount-1; i>0; i--) {
                newPageList.add(pages.getPage(i));
            }
        }
        
        try {
            // A failed removal is only logged. The refresh decision below still uses the count
            // taken before removal.
            theProg.getPageMgr().remove(newPageList, true, false);
        } catch (Exception e) {
            log.error("Error emptying the deleted section", e);
        }
        
        boolean needRefresh = true;
        // Only an ActionEventWithParams whose parameter is "false", in any case, suppresses the
        // refresh. Any other event refreshes.
        if (event instanceof ActionEventWithParams) {
            String param = ((ActionEventWithParams)event).getParam();
            if (param != null && param.equalsIgnoreCase("false")) {
                needRefresh = false;
            }
        }
        
        // pageCount > 1 means at least one page existed besides the section node. A section
        // holding only its node never triggers a refresh.
        if (needRefresh && pageCount > 1) {  // if there was something to delete, then refresh the page
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    theProg.refreshCurrentPage();
                }
            });
        }
    }
    
}
