/*
 * Deletes the currently selected section tab after a series of guards: the section must exist, and
 * its section page must be deletable and hold no packages. A confirmation is shown unless a
 * "false" parameter turns it off, while web sections are prompted for exactly when they contain
 * pages. On approval it shows the neighbouring tab or the default section, destroys the section's
 * browser view, and removes all its pages inside a progress-bar task. This runs directly on the
 * event dispatch thread, or through invokeLater otherwise. The program's isDeleting flag is set
 * for the duration and cleared when removal finishes or fails.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.PageList;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.TabbedSectionMgr;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DeleteSectionAction extends ProgramAbstractAction {
  private static final String TITLE_SINGULAR_KEY ="DeleteSection.Title.Singular";
  private static final String TITLE_PLURAL_KEY ="DeleteSection.Title.Plural";
  private static final String SUCCESS_KEY = "DeleteSection.Status.Successful";
  private static final String CANCELLED_KEY = "DeleteSection.Status.Cancelled";
  private static final String MESSAGE_KEY = "DeleteSection.message";
  private static final String CONFIRM_SINGULAR_KEY = "DeleteSection.Confirm.Singular";
  private static final String CONFIRM_PLURAL_KEY = "DeleteSectin.Confirm.Plural";
  private static final String TITLE_FAILED_KEY = "DeleteSection.Title.Failed";
  private static final String SUCCESS_PLURAL_KEY = "DeleteSection.Status.MultipleSuccess";
  private static final String SECTION_NOT_DELETABLE_KEY = "DeleteSection.notdeletable";
  private static final String TITLE_SECTION_NOT_DELETABLE_KEY = "DeleteSection.Title.notdeletable";
  private static final String SECTION_CONTAINS_PACKAGES_KEY = "Message.SectionContainsPackages";

  /**
   * Reset at the start of each actionPerformed and set true only once deleteSection has been
   * called. When the work goes through invokeLater, it is still false when actionPerformed
   * returns.
   */
  private boolean wasDeleted = false;

  public boolean wasDeleted() {
    return wasDeleted;
  }

  public void actionPerformed(final ActionEvent event) {
    wasDeleted = false;

    AbstractPepperProgram theProg = getProgram();
    final Section sectionToDelete = theProg.getCurrentSection();

    if (sectionToDelete == null) {
      log.error("sectionToDelete is null");
      return;
    }
    final TabbedSectionMgr sectionMgr = (TabbedSectionMgr) theProg.getSectionMgr();

    // Index of the tab to the left of the selected one. Selecting index 0 gives -1, which leads to
    // showing the default section instead.
    final int prevIndex = sectionMgr.getSelectedIndex() - 1;

    if (!sectionToDelete.getSectionPage().isDeletable()) {
      CommonActionHelper.showInfoMessage(theProg,
          theProg.getMessage(SECTION_NOT_DELETABLE_KEY, sectionToDelete.getName()),
          theProg.getMessage(TITLE_SECTION_NOT_DELETABLE_KEY));
      return;
    }

    List<Section> sections = new ArrayList<Section>();
    sections.add(sectionToDelete);

    boolean prompt = true;

    if (event instanceof ActionEventWithParams) {
      String param = ((ActionEventWithParams) event).getParam();

      // Only the literal "false", in any case, turns the prompt off; any other value, or no
      // parameter, keeps it on.
      if (param != null && param.equalsIgnoreCase("false")) {
        prompt = false;
      }
    }

    if (sectionToDelete.getSectionPage().containsPackages()) {
      CommonActionHelper.showInfoMessage(theProg,
          theProg.getMessage(SECTION_CONTAINS_PACKAGES_KEY, sectionToDelete.getName()),
          theProg.getMessage(TITLE_SINGULAR_KEY));
      return;

    }

    final boolean containsPages = sectionToDelete.getSectionPage().containsPages();

    // For web sections this overrides the parameter entirely: the prompt appears if and only if
    // the section has pages.
    if (sectionToDelete.isWebSection()) {
      // Don't prompt for deletion of URL sections that don't have any content.
      if (containsPages) {
        prompt = true;
      } else {
        prompt = false;
      }
    }

    // The view is looked up before another section is shown, so the view destroyed later belongs
    // to the section being deleted.
    final WebBrowserView viewToDelete = theProg.getBrowserContainer()
        .getView(sectionToDelete.getViewId());

    // Cancelling clears isDeleting so the program is not left marked as deleting.
    if (prompt && !okToDelete(theProg, sections)) {
      theProg.writeStatus(theProg.getMessage(CANCELLED_KEY), false);
      theProg.setIsDeleting(false);
    } else {
      try {
        theProg.setIsDeleting(true);

        if (SwingUtilities.isEventDispatchThread()) {
          log.debug("showing previous section..");

          // Another section is shown first, so the view being destroyed is no longer the one on
          // display.
          if (prevIndex < 0) {
            sectionMgr.showDefaultSection();
          } else {
            sectionMgr.showSection(prevIndex, false, false);
          }

          log.debug("calling destroy() on the view");
          viewToDelete.destroy();
          log.debug("deleting section..");
          deleteSection(sectionToDelete, theProg, containsPages);
          wasDeleted = true;
        } else {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              log.debug("using invoke later, showing default section");

              if (prevIndex < 0) {
                sectionMgr.showDefaultSection();
              } else {
                sectionMgr.showSection(prevIndex, false, false);
              }

              viewToDelete.destroy();

              deleteSection(sectionToDelete, theProg, containsPages);
              wasDeleted = true;
            }
          });
        }
      } catch (Exception e) {
        // Only exceptions raised synchronously land here; a failure inside the invokeLater task is
        // not caught by this block.
        log.error("Couldn't delete section", e);
        theProg.setIsDeleting(false);
      }
    }
  }

  private boolean okToDelete(AbstractPepperProgram theProg, List sections) {
    if (sections == null || sections.size() == 0) {
      CommonActionHelper.showInfoMessage(theProg, theProg.getMessage(MESSAGE_KEY),
          theProg.getMessage(TITLE_SINGULAR_KEY));
      return false;
    }

    String title = null;
    String message = null;

    // actionPerformed always passes a one-element list, so it takes the singular branch.
    if (sections.size() == 1) {
      title = theProg.getMessage(TITLE_SINGULAR_KEY);
      message = theProg.getMessage(CONFIRM_SINGULAR_KEY);
    } else {
      title = theProg.getMessage(TITLE_PLURAL_KEY);
      message = theProg.getMessage(CONFIRM_PLURAL_KEY);
    }

    int response = JOptionPane.showConfirmDialog(theProg.getMainFrame(), message, title,
        JOptionPane.YES_NO_OPTION);

    if (response == JOptionPane.YES_OPTION) {
      return true;
    } else {
      return false;
    }
  }

  private void deleteSection(final Section section, final AbstractPepperProgram theProg,
      final boolean showProgressDialog) {
    final PageList pages = section.getPages();
    final ArrayList newPageList = new ArrayList();

    // The pages are copied while holding the list's monitor, in reverse index order, so the
    // background task works on a snapshot; for example, [a, b, c] becomes [c, b, a].
    synchronized (pages) {
      for (int i = pages.size() - 1; i >= 0; i--) {
        newPageList.add(pages.getPage(i));
      }
    }

    // The removal runs as a progress-bar task with the shared "Delete.Deleting" message.
    theProg.getGSP().showProgressBar(new Runnable() {
      public void run() {
        try {
          theProg.getPageMgr().remove(newPageList, false, true);

          String theMsg = theProg.getMessageCatalog().getMessage(SUCCESS_KEY, section.getName());

          theProg.writeStatus(theMsg);
          theProg.getGSP().animate(false);
        } catch (Exception e) {
          log.error(e);
          theProg.writeStatus("Error occurred deleting section");
        } finally {
          // isDeleting is cleared whether the removal succeeds or throws.
          theProg.setIsDeleting(false);
        }
      }
    }, theProg.getMessage("Delete.Deleting"), false, false, false);
  }
}
