/*
 * Removes browsing-history entries from the current page, which is cast to SectionPage.
 * actionPerformed sends the single parameter "all" to deleteAllHistory and any other non-empty
 * list to handleDeleteFromSectionPage. That method parses each path into date, host and id and
 * removes the matching date, host or entry. Both paths save the section page after removing;
 * deleteAllHistory also clears the active browser view's history and updates the history buttons
 * on the event thread.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;

import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DeleteWebHistoryAction extends ProgramAbstractAction

{
  private static final String TITLE_FAILED_KEY =
      "DeleteWebHistory.Title.Failed";
  private static final String MESSAGE_FAILED_KEY =
      "DeleteWebHistory.Message.Failed";
  private static final String SUCCESS_KEY =
      "DeleteWebHistory.Status.Success";

  /**
   * Deletes the passed in history entries, or all history for "all".
   *
   * @param e the mouse or keyboard event received from the user or system
   */

  public void actionPerformed(ActionEvent e) {
    AbstractPepperProgram theProg = getProgram();
    theProg.getCurrentPage();
    log.debug("DeleteWebHistory action for program:" + theProg);

    if (e instanceof ActionEventWithParams) {
      ActionEventWithParams aep = (ActionEventWithParams) e;
      String[] params = aep.getParamArray();
      if (params == null || params.length <= 0)
        log.error("no history pathnames passed to DeleteWebHistory action");
      else if (params.length == 1 && params[0].equals("all"))
        deleteAllHistory(theProg,false);
      else
        handleDeleteFromSectionPage(params, theProg);

    }
  }

  public void handleDeleteFromSectionPage(String[] pathnames,
                                          AbstractPepperProgram theProg) {

    boolean success = true;
    SectionPage sectionPage = (SectionPage) theProg.getCurrentPage();

    // each pathname is date[/host[/id]]
    for (int i = 0; i < pathnames.length; i++) {
      try {
        String sessionId = null;
        String sessionHost = null;
        String sessionDate = null;
        // StringTokenizer skips empty tokens, so "d//i" yields host i and no id, removing a host
        // rather than an entry.
        StringTokenizer st = new StringTokenizer(pathnames[i], "/");
        if (st.hasMoreTokens())
          sessionDate = st.nextToken();
        if (st.hasMoreTokens())
          sessionHost = st.nextToken();
        if (st.hasMoreTokens())
          sessionId = st.nextToken();
        // A path such as d removes the whole date, d/h removes host h under d, and d/h/i removes
        // the single entry i.
        if (sessionId == null && sessionHost == null)
          sectionPage.removeSessionDate(sessionDate);
        else if (sessionId == null)
          sectionPage.removeSessionHost(sessionHost, sessionDate);
        else
          sectionPage.removeSessionEntry(sessionId, sessionDate, sessionHost);
      } catch (Exception ex) {
        log.error("removeSession failed", ex);
        JOptionPane.showMessageDialog(
            getProgram().getMainFrame(),
            theProg.getMessage(MESSAGE_FAILED_KEY),
            theProg.getMessage(TITLE_FAILED_KEY),
            JOptionPane.ERROR_MESSAGE);
        // A failure shows one dialog per failing path and the loop continues with the remaining
        // paths.
        success = false;
      }
    }

    try {
      // The page is saved only if every removal succeeded, so after a partial failure the earlier
      // in-memory removals are not saved here.
      if (success)
        sectionPage.save();
    } catch (Exception exx) {
      log.error("Couldn't save page " + sectionPage.getId(), exx);
      JOptionPane.showMessageDialog(
          getProgram().getMainFrame(),
          theProg.getMessage(MESSAGE_FAILED_KEY),
          theProg.getMessage(TITLE_FAILED_KEY),
          JOptionPane.ERROR_MESSAGE);
      success = false;
    }
    // No status is written on failure; the dialogs already reported it.
    String theMsg = (success ? theProg.getMessage(SUCCESS_KEY) : null);
    if (theMsg != null)
      theProg.writeStatus(theMsg);

  }

  public void deleteAllHistory(final AbstractPepperProgram theProg, boolean refreshPage) {
    SectionPage sectionPage = (SectionPage) theProg.getCurrentPage();
    // If the save below fails, the method returns before the browser's own history is cleared.
    sectionPage.removeAllSessions();

    try {
      sectionPage.save();
    } catch (Exception ex) {
      log.error(ex);
      JOptionPane.showMessageDialog(
          theProg.getMainFrame(),
          theProg.getMessage(MESSAGE_FAILED_KEY),
          theProg.getMessage(TITLE_FAILED_KEY),
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    log.debug("calling clearHistory");
    theProg.getBrowserContainer().getActiveView().clearHistory();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Button state is refreshed on the event dispatch thread, after clearHistory has run.
        CommonActionMgr.updateHistoryButtons(theProg,
            theProg.getBrowserContainer().getActiveView());
      }
    });

    // actionPerformed passes false, so no refresh follows from the "all" parameter.
    if (refreshPage) {

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          theProg.refreshCurrentPage();
        }
      });
    }
  }
}
