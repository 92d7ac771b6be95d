/*
 * Clears browsing history for every running program, away from the event thread. A new thread
 * empties the global history. It then walks each process's web sections: it removes the sessions
 * from each section's first page, saves that page in a privileged block, and clears the matching
 * browser view's history. A status message goes to the program that owns this action. Last, a task
 * on the Swing thread empties the URL combo and refreshes the history buttons. An exception
 * anywhere in the thread is logged and stops the remaining steps.
 */
package com.pelnono.programs.webbrowser;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.browser.GlobalHistory;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.SectionList;
import com.pelnono.platform.program.SectionMgr;
import com.pelnono.platform.program.SectionPageMgr;
import com.pelnono.platform.program.WebSection;
import com.pelnono.platform.program.actions.CommonActionMgr;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class ClearHistoryAction
 * 
 */
public class ClearHistoryAction extends ProgramAbstractAction {

  // //////////////////////////////////
  // Instance Members
  // //////////////////////////////////
  private int status;

  /**
   * Logger category shared by the classes of the webbrowser program.
   */
  static Log log = LogFactory.getLog("com.pelnono.programs.webbrowser");

  // //////////////////////////////////
  // Constructors
  // //////////////////////////////////
  public ClearHistoryAction(String packageId) {
    super(packageId);
  }

  // //////////////////////////////////
  // Operations
  // //////////////////////////////////
  public void actionPerformed(final ActionEvent ae) {
    // The clearing and saving run on this new thread so the event thread is not blocked; Swing
    // changes are posted back with invokeLater.
    Thread thread = new Thread() {
      public void run() {
        try {
          log.debug("in ClearHistoryAction..");
          // empty the global history
          final AbstractPepperProgram theProg = getProgram();
          // The shared history goes first, before any per-program view history.
          GlobalHistory.getInstance().clear();
          // now clear history associated with each running package
          clearProgramHistory(theProg);
          // Posted only after clearProgramHistory returns, so the URL field is emptied after all
          // views have been cleared.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {

              // clear urlfield
              GuiServicesProvider gsp = theProg.getGSP();
              JComboBox combo = gsp.getURLField();
              // Closes any open dropdown before its entries are removed.
              combo.hidePopup();
              combo.removeAllItems();

              // update history buttons
              CommonActionMgr.updateHistoryButtons(theProg, theProg
                  .getBrowserContainer().getActiveView());
            }

          });
        } catch (Exception e) {
          // If clearProgramHistory throws, the URL combo and history buttons are left unchanged
          // because the invokeLater call is never reached.
          log.error("Exception clearing history: " + e, e);
        }

      }
    };
    thread.start();
  }

  /**
   * Goes through every process id that ProcessMgr reports, not just this program. The
   * "History.cleared" status is written once, to currentProg, after the loop.
   */
  final void clearProgramHistory(AbstractPepperProgram currentProg) {
    Iterator iter = ProcessMgr.getInstance().getProcessIds();

    while (iter.hasNext()) {
      AbstractPepperProgram prog = ProcessMgr
          .getInstance().getPackage((Integer) iter.next());
      clearHistory(prog);

    }

    // report that the history was cleared
    currentProg.getGSP().writeStatus(
        currentProg.getMessage("History.cleared"), false, false);

  }

  /**
   * Handles one program's sections; only WebSection instances are touched.
   */
  private void clearHistory(AbstractPepperProgram theProg) {
    SectionMgr sectionMgr = theProg.getSectionMgr();
    SectionList sectionList = sectionMgr.getSectionList();

    SectionPageMgr sectionPageMgr = null;
    Section section = null;
    Page currentPage = null;

    // The size is read once, so the loop covers the sections present when it starts.
    int size = sectionList.size();
    WebBrowserContainer browserContainer = theProg.getBrowserContainer();

    for (int i = 0; i < size; i++) {
      section = sectionList.getSection(i);

      if (section instanceof WebSection) {
        sectionPageMgr = sectionMgr.getSectionPageMgr(section);
        // Only the first page of each web section has its sessions removed and is saved.
        currentPage = sectionPageMgr.getFirstPage();

        if (currentPage instanceof SectionPage) {
          // handle sessions
          try {
            ((SectionPage) currentPage).removeAllSessions();
            // If removeAllSessions throws, the catch below logs it and the page is not saved, but
            // the view's history is still cleared further down.
            AccessController.doPrivileged(new SecurePageSaver(currentPage));
          } catch (Exception e) {
            log.error(e);
          }

        }
        String viewId = section.getViewId();

        // A section with no view id, or whose id has no view in the container, keeps its view
        // history; its page sessions have already been handled.
        if (viewId != null) {
          WebBrowserView browserView = browserContainer
              .getView(viewId);

          if (browserView != null) {
            // clear history
            log.debug("clearing history for package="
                + theProg.getPackageId() + " view=" + viewId);
            browserView.clearHistory();
          }
        }
      }
    }
  }

  // saves a page inside a privileged block
  private class SecurePageSaver implements PrivilegedAction {

    /**
     * Page whose save is performed by run().
     */
    private Page thePage;

    SecurePageSaver(Page thePage) {
      this.thePage = thePage;
    }

    /**
     * Save failures are logged here, so doPrivileged returns normally and the caller's loop
     * carries on; the null result carries no value.
     */
    public Object run() {
      try {
        thePage.save();
      } catch (Exception e) {
        log.error("Exception saving page encountered by SecurePageSaver: "
            + e, e);
      }
      return null;
    }
  }

} // end of ClearHistoryAction
