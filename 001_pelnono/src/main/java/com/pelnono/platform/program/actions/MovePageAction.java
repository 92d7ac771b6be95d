/*
 * Moves one or more pages to a section the user picks from a prompt. On a section page, the event
 * parameters name the pages. The first page's type limits the sections offered. The whole list
 * then moves inside a progress-bar runnable, and the moved IDs are removed from the section tree
 * afterwards. On any other page, the current page alone is moved on the event thread. The
 * inProgress flag drops new events while a move runs and is cleared when a move ends or is
 * abandoned.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.Section;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.SwingUtilities;

// handles actions to move a page or a selection of pages
public class MovePageAction extends PageAction {
  // action params are a comma-delimited list of one or more page IDs
  
  private static final String NOSECTIONS_KEY = "MovePage.nosections";
  private static final String TITLE_KEY = "MovePage.title";
  private static final String MESSAGE_KEY = "MovePage.message";
  private static final String SUCCESS_PLURAL_KEY = "MovePage.Status.SuccessfulPlural"; 
  private static final String SUCCESS_SINGULAR_KEY = "MovePage.Status.SuccessfulSingular"; 
  private static final String CANCELLED_KEY = "MovePage.Status.Cancelled"; 
  private static final String ERROR_KEY = "MovePage.Status.Error"; 

  /**
   * Set at the start of actionPerformed and cleared on each early return, after a failed or
   * finished move, and after the tree update. Calling handleMoveOfSinglePage directly does not
   * touch it.
   */
  private boolean inProgress = false;

  public void actionPerformed(ActionEvent event) {
    // if a move is already taking place, ignore the event
    if (inProgress) {
      return;
    }
    inProgress = true;
    final AbstractPepperProgram theProg = getProgram();
    final Page thePage = theProg.getCurrentPage();
    final Section newSection;
    // On a section page the pages to move are named by the event parameters; on any other page the
    // current page itself is moved.
    if (thePage instanceof SectionPage) {
      if (event instanceof ActionEventWithParams) {
        ActionEventWithParams aep = (ActionEventWithParams)event;
        final String[] params = aep.getParamArray(); //get comma-delimited list into array
        
        // the type of the first page being moved is used to limit
        // the allowable destination sections
        if (params.length == 0) {
          log.error("no page ID(s) passed to MovePage action");
          inProgress = false;
          return;
        }
        // The first ID is looked up together with the current section page's ID. It must be loaded
        // before its type can be read for the destination prompt.
        Page firstPage = getProgram().getPage(params[0], thePage.getId());
        try {
          firstPage.load();
        } catch (Exception e) {
          log.error("Could not load page when checking page type for move: " + params[0]);
          inProgress = false;
          return;
        }
        // Only the first page's type limits the sections offered; the types of the other IDs are
        // not checked here.
        newSection = CommonActionHelper.promptForDestination(theProg, getProgram().getMessage(TITLE_KEY), getProgram().getMessage(MESSAGE_KEY),
                                                                                 getProgram().getMessage(NOSECTIONS_KEY), 1,
                                                                                 firstPage.getType(), true);
        // A null result ends the action with nothing moved and the flag cleared, so the next event
        // can start a move.
        if (newSection == null) {
          inProgress = false;
          return;
        }

        // Passing false keeps the user in the current section. That makes the background task
        // remove the moved pages from the tree instead of showing the new section.
        handleMoveFromSectionPage(params, newSection, theProg, false);
      }
      else {
        // A section-page event without parameters carries no IDs, so nothing is moved.
        inProgress = false;
      }
    }
    else {
      newSection = CommonActionHelper.promptForDestination(theProg, getProgram().getMessage(TITLE_KEY), getProgram().getMessage(MESSAGE_KEY),
                                                                                getProgram().getMessage(NOSECTIONS_KEY), 1,
                                                                                thePage.getType(), true);
      if (newSection == null) {
        inProgress = false;
        return;
      }
      // The single move is only queued on the event thread, so the flag is cleared here before
      // that move has run.
      handleMoveOfSinglePage(thePage, newSection, theProg);
      inProgress = false;
    }
  }

  /**
   * Resolves the IDs into pages of the current section, then moves them inside the progress bar's
   * runnable. The flag stays set until that runnable, or the tree update it queues, finishes.
   */
  private void handleMoveFromSectionPage(final String[] ids, final Section newSection, 
                                         final AbstractPepperProgram theProg, final boolean showNewSection) {
    final List pageList = CommonActionHelper.getPagesFromIds(theProg, ids, theProg.getCurrentSectionId());
    // An ID list that cannot be resolved stops the action before any progress bar is shown.
    if (pageList == null) {
      inProgress = false;
      return;
    }
    // run the move while a progress bar is shown
    theProg.getGSP().showProgressBar(new Runnable() {
      public void run() {
        // see if the user cancelled the dialog
        if (newSection != null) {
          try {
            // The whole list is moved in one call; if it throws, none of the tree or success
            // handling below runs.
            getProgram().getPageMgr().move(pageList, newSection, showNewSection, true);
          }
          catch (Exception e) {
            log.error("Couldn't move page", e);
            inProgress = false;
            theProg.writeStatus(theProg.getMessage(ERROR_KEY), false);
            return;
          }
          // if we're staying in the current section, remove the moved pages from the tree
          if (!showNewSection) {
            // The tree belongs to the browser view, so it is updated on the event thread once the
            // move has returned.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                try {
                  log.debug("calling removeTreeItems..");
                  // The ID array is wrapped in an outer array so the script function receives it
                  // as one argument.
                  theProg.getBrowserContainer().getActiveView().getJSObject().call("removeTreeItems", new Object[] {ids});
                  inProgress = false;
                }
                catch (Exception ec) {
                  log.error(ec);
                  // if anything went wrong, just refresh the page
                  theProg.refreshCurrentPage();
                  inProgress = false;
                }
              }
            });
          }
          else {
            inProgress = false;
          }
          // Written right after the tree update is queued, so the success status can appear before
          // the tree changes.
          theProg.writeStatus(theProg.getMessage(SUCCESS_PLURAL_KEY), false);
        }
        else {
          inProgress = false;
          theProg.writeStatus(theProg.getMessage(CANCELLED_KEY), false);
        }
      }
    }, theProg.getMessage("Move.Moving"), false, true, false);
  }

  /**
   * Moves one page on the event thread and writes the singular success or error status. A null
   * section writes the cancelled status instead.
   */
  public void handleMoveOfSinglePage(final Page thePage, final Section newSection, final AbstractPepperProgram theProg) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // see if the user cancelled the dialog
            if (newSection != null) {
              try {
                getProgram().getPageMgr().move(thePage, newSection, true);
                theProg.writeStatus(theProg.getMessage(SUCCESS_SINGULAR_KEY), false);
              }
              catch (Exception e) {
                theProg.writeStatus(theProg.getMessage(ERROR_KEY), false);
                log.error("Error occurred during move", e);
              }
            }
            else {
              theProg.writeStatus(theProg.getMessage(CANCELLED_KEY), false);
            }
          }
        });
  }
}
