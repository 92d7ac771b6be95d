/*
 * Removes an installed package once the user confirms. actionPerformed takes the program URL and
 * package ID from an ActionEventWithParams and passes them to handleDeleteFromSectionPage. That
 * method reads the package descriptor under the client home to decide whether the package may be
 * deleted, and refuses while a process for the package is running. On confirmation it clears
 * caches, uninstalls through the cache manager, notifies the sharing provider and drops the
 * package's browser prefs. It then removes the program from the current section page, and modifies
 * and refreshes that page.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.mozilla.MozillaContainer;
import com.pelnono.platform.launch.cache.ResourceException;
import com.pelnono.platform.page.ProgramListingSectionPage;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.util.JarUtils;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DeletePackageAction extends PackageAction  {
  private static final String CONFIRM_SINGULAR_KEY = "DeletePackage.Confirm.Singular";
  private static final String CONFIRM_PLURAL_KEY = "DeletePackage.Confirm.Plural";  
  private static final String DELETE_TITLE_KEY = "DeletePackage.Title";
  private static final String STILL_RUNNING_KEY = "DeletePackage.Status.StillRunning";  
  private static final String COULDNT_FIND_KEY = "DeletePackage.Status.CouldntFind";
  private static final String SUCCESS_KEY = "DeletePackage.Status.Successful";
  private static final String CANCELLED_KEY = "DeletePackage.Status.Cancelled";
  private static final String PACKAGE_NOT_DELETABLE = "DeletePackage.Status.NotDeletable";  
  private static final String DELETABLE_XPATH = "//deletable";


  public void actionPerformed(ActionEvent e) {
    AbstractPepperProgram theProg = getProgram();

    if (e instanceof ActionEventWithParams) {
      ActionEventWithParams aep = (ActionEventWithParams)e; 
      String[] params = aep.getParamArray();
      // params[0] is used as the program URL and params[1] as the package ID.
      if(params.length > 0)
        handleDeleteFromSectionPage(params, theProg);
      else 
        log.error("no ppld URL and package ID passed to DeletePackage action");            
    } 
  }

  public void handleDeleteFromSectionPage(String[] params, AbstractPepperProgram theProg) {

    SectionPage tocPage = null;    
    String programUrlStr = params[0];
    String packageId = params[1];    
    // The descriptor lives in a directory named by the package ID under the client home; for
    // example, ID abc resolves to <home>/abc/package.ppld.
    File baseDir = new File(ClientManager.getInstance().getPepperHome(), packageId);
    File ppldFile = new File(baseDir, "package.ppld");
    String deletableStr = JDOMUtils.readNode(ppldFile, DELETABLE_XPATH);
    // Deletable defaults to true, so a missing or blank deletable node allows deletion. Any
    // non-blank text other than "true" (case-insensitive, per Boolean.valueOf) yields false.
    boolean deletable = true;
    if ( ! StringUtils.isBlank(deletableStr) ) {
      deletable = Boolean.valueOf(deletableStr).booleanValue();
    }    
    // Debug mode lets a package marked not deletable be removed anyway.
    if ( ! deletable && ! AbstractPepperProgram.isDebugMode()) {
      theProg.writeStatus(theProg.getMessageCatalog().getMessage(PACKAGE_NOT_DELETABLE, packageId), false);
      return;        
    }    
    PepperProgramProcess process = ProcessMgr.getInstance().getProcess(packageId);
    // Deletion is refused while ProcessMgr holds a process for this package ID.
    if (process != null) {
      theProg.writeStatus(theProg.getMessageCatalog().getMessage(STILL_RUNNING_KEY, packageId));
      return;
    }
    
    int response = JOptionPane.showConfirmDialog(theProg.getMainFrame(),
                                                 theProg.getMessage(CONFIRM_SINGULAR_KEY),
                                                 theProg.getMessage(DELETE_TITLE_KEY),
                                                 JOptionPane.YES_NO_OPTION);

    if ( response == JOptionPane.YES_OPTION ) {
      try {
        // The URL is parsed before any cache is touched, so a malformed URL reaches the
        // MalformedURLException handler with nothing cleared and tocPage still null.
        java.net.URL programUrl = new URL(programUrlStr);
        ((MozillaContainer)theProg.getBrowserContainer()).clearInternalCaches();
        // All in-memory cleanup (browser caches, jar URL cache, a collection request) happens
        // before uninstallPackage removes the package.
        JarUtils.clearJarURLCache();
        System.gc();
  
        ClientManager.getInstance().getPackageLauncher().getCacheManager().uninstallPackage(programUrl, packageId);
        ClientManager.getInstance().getSharingProvider().packageDeleted(packageId);
        
        // A failure here is only logged, so the section page update below still runs.
        try {
          ((MozillaContainer)theProg.getBrowserContainer()).removePackagePrefs(packageId);
        }
        catch (Exception pe) {
          log.error("error deleting pref for pacakge="+packageId, pe);
        }    

        // get a fresh copy of the section page
        Section theSection = theProg.getCurrentSection();        
        // If an exception is thrown before this line, tocPage stays null, and the refresh below
        // is skipped.
        tocPage = theSection.getSectionPage();
  
        // inform the section page that the program was deleted
        if (tocPage instanceof ProgramListingSectionPage) {
          ((ProgramListingSectionPage)tocPage).removeProgram(programUrlStr);
        }

        // Removing the flag is deferred to the event dispatch thread.
        if (getGSP().isActiveFlag(packageId)) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              getGSP().removeFlag(packageId);   
            }
          });
        }
  
      }
      catch (ResourceException e) {
        log.error("Couldn't find " + programUrlStr, e);
        // A missing resource is reported in the status bar; because tocPage is still null, the
        // method returns without refreshing.
        theProg.writeStatus(theProg.getMessageCatalog().getMessage(COULDNT_FIND_KEY, programUrlStr), false);
      }
      catch (MalformedURLException eu) {
        log.error("Invalid program URL " + programUrlStr, eu);
      }     
      catch (Exception ee) {
        // Any other failure is only logged, with no status message.
        log.error("", ee);
        // can't refresh program list
      }

      if (tocPage == null) {
        return;
      }

      // call refresh event to show new/updated list of programs in this section
      try {
        // This runs only once the section page has been fetched. The
        // success status is written whenever modify and refresh do not throw.
        getProgram().getPageMgr().modify(tocPage, false);
        // The page is refreshed only after modify succeeds, and the success status is written only
        // after both.
        theProg.refreshCurrentPage();
        theProg.writeStatus(theProg.getMessage(SUCCESS_KEY), false);
      }
      catch (Exception e) {
        log.error("Couldn't refresh", e);
      }
    }
    else {
      // Any answer other than yes, including closing the dialog, writes the cancelled status.
      theProg.writeStatus(theProg.getMessage(CANCELLED_KEY), false);
    }
  }
}
