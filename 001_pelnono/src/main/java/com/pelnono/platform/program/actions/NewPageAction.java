package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;

import java.awt.event.ActionEvent;

public class NewPageAction extends ProgramAbstractAction {

  private static final String PAGES_ERROR_TEXT = "Nopages.error";
  private static final String PAGES_TITLE_TEXT = "Nopages.error.title";

  public void actionPerformed(ActionEvent event) {
    // creates a new page and inserts it into the program
    // the current time is used to build the new page ID

    final AbstractPepperProgram theProg = getProgram();
    // The ID is "data/" followed by the epoch time in milliseconds, for example
    // "data/1700000000000".
    String pageID = "data/" + Long.valueOf(System.currentTimeMillis());
    String templateName = null;
    String sectionID = theProg.getCurrentSectionId();
    if (event instanceof ActionEventWithParams) {
        ActionEventWithParams aep = (ActionEventWithParams)event;
        String param = aep.getParam();
        // param is either "template" or "template/sectionID"
        if (param != null && !param.isEmpty()) {
            final int slashIndex = param.indexOf('/');
            // Splits on the first slash only: "basic/s1/x" gives template "basic" and section
            // "s1/x". A slash at index 0 is not a split, so "/s1" becomes the template name.
            if (slashIndex > 0) {
                templateName = param.substring(0, slashIndex);
                sectionID = param.substring(slashIndex + 1);
            }
            else {
                templateName = param;
            }
        }
    }

    createPage(theProg.getPackageId(), pageID, sectionID, templateName);

  }

  /**
   * Looks the program up by package ID rather than using getProgram. Returns null when the save
   * fails or creation throws.
   */
  public Page createPage(String packageId, String pageID, String sectionID, String templateName) {
    Page thePage = null;
    final AbstractPepperProgram theProg = ProcessMgr.getInstance().getPackage(packageId);
    boolean showNewPage = true;
    // save the current page before switching
    if (!theProg.saveDataHandleErrors()) {
      showNewPage = false;
    }
    else {
      try {
        thePage = theProg.createNewPage(sectionID, pageID, "", templateName, null, showNewPage);
        // The counter is decremented only after creation succeeds.
        theProg.incrementNewPagesLeft(-1);
      }
      catch (Exception e) {
        log.error("Couldn't create new page", e);
        showNewPage = false;
      }
    }
    // refresh the current page if no new page is shown
    if (!showNewPage) {
      theProg.refreshCurrentPage();
    }

    return thePage;
  }


}
