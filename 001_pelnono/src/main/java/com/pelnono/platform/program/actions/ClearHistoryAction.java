package com.pelnono.platform.program.actions;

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

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Execute a "clear webBrowser history" command.
 * Removes all saved global and local Browser history
 */
public class ClearHistoryAction extends ProgramAbstractAction {
    private int status;
    static Log log =
    LogFactory.getLog("com.pelnono.programs.webbrowser");


    /**
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        // Clear the history in a separate thread so the calling thread
        // is not held while it runs.

        Thread thread = new Thread() {

            // Runs off the calling thread. It clears the global history, then every program's
            // sections, and only then passes the Swing updates to the event dispatch thread.
            public void run() {
                 try {

                     log.debug("in ClearHistoryAction..");
                     AbstractPepperProgram theProg = getProgram();
                     GlobalHistory.getInstance().clear();

                     clearProgramHistory(theProg);

                     // The URL combo and history buttons are Swing components, so they are changed
                     // through invokeLater rather than from this thread.
                     SwingUtilities.invokeLater(new Runnable() {
                         public void run() {
                             GuiServicesProvider gsp = theProg.getGSP();
                             JComboBox combo = gsp.getURLField();
                             // The popup is hidden before its entries are removed, so an open
                             // drop-down is not left showing an emptied list.
                             combo.hidePopup();
                             combo.removeAllItems();
                             CommonActionMgr.updateHistoryButtons(theProg,
                                                                  theProg.getBrowserContainer().getActiveView());

                         }
                     });

                }
                catch (Exception e) {
                    log.error("Exception encountered while clearing history: "+e, e);
                }
        }};
        thread.start();
    }

    /**
     *  Traverse all programs and clear session history
     */
    private void clearProgramHistory(AbstractPepperProgram currentProg) {

        // Walks every running process, not just the program that owns this action.
        Iterator iter = ProcessMgr.getInstance().getProcessIds();

        // iterate through all of the processes
        while (iter.hasNext()) {
            AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage((Integer)iter.next());
            clearHistory(prog);
        }

        // write out a message saying that history has been cleared (should maybe do this in user interface)
        currentProg.getGSP().writeStatus(currentProg.getMessage("History.cleared"), false, false);
    }

    /**
     * Clear the saved sessions and the browser view history of all
     * web sections of the given program
     * @param theProg
     */
    private void clearHistory(AbstractPepperProgram theProg) {
        // List target sections
        SectionMgr sectionMgr = theProg.getSectionMgr();
        SectionList sectionList = sectionMgr.getSectionList();

        Section  section=null;
        SectionPageMgr sectionPageMgr = null;
        Page currentPage = null;

        int size = sectionList.size();

        WebBrowserContainer browserContainer = theProg.getBrowserContainer();

        // Only WebSection entries are touched; other section types keep their pages and views.
        for  (int i=0; i< size ; i++) {
            section = sectionList.getSection(i);
            // Over all web sections
            if (section instanceof WebSection) {
                sectionPageMgr = sectionMgr.getSectionPageMgr(section);
                // Only the section's first page has its sessions removed and is saved.
                currentPage = sectionPageMgr.getFirstPage();

                // clear the program specific history information in webpages
                if (currentPage instanceof SectionPage) {
                    SectionPage sectionPage = (SectionPage) currentPage;
                    try {
                        // first clear the data structure 
                        sectionPage.removeAllSessions();
                        // then save the page as a privileged action to
                        // allow write access
                        SecurePageSaver sps = new SecurePageSaver(currentPage);
                        // The save runs inside doPrivileged, so it uses this code's own
                        // permissions rather than those of its callers. Save failures are logged
                        // inside SecurePageSaver and do not stop the loop.
                        AccessController.doPrivileged(sps);
                    }
                    catch (Exception e) {
                        log.error(e);
                    }

                }
                // clear session history
                String viewId = section.getViewId();
                // A section with no view id, or whose view is not open, skips the browser history
                // step.
                if (viewId != null) {
                    WebBrowserView browserView = browserContainer.getView(viewId);
                    if (browserView != null) {
                        log.debug("clearing history for package="+theProg.getPackageId()+" view="+viewId);
                        browserView.clearHistory();
                    }
                }
            }
        }
    }

    /**
     * Wraps Page.save for AccessController.doPrivileged. It always returns null and logs any
     * exception instead of rethrowing it.
     */
    private class SecurePageSaver implements PrivilegedAction {
        private Page thePage;

        SecurePageSaver(Page thePage) {
            this.thePage = thePage;
        }

        public Object run() {
            try {
                thePage.save();
            }
            catch (Exception e) {
                log.error("Exception saving page encountered by SecurePageSaver: "+e, e) ;
            }
            return null;
        }
    }

}
