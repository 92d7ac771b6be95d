package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.util.Env;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Action to load a Pepper web document.
 * If Pepper isn't started up, the document
 * is marked as a startup document so it's read
 * in as a parameter when the app is started.
 * 
 *
 */
public class ShowPepperPageAction extends ProgramAbstractAction {
  String pageId = null;
  String sectionId = null;
  Object pageArg = null;
  
  public ShowPepperPageAction(String packageId,String label,String pageId,String sectionId) {
    this(packageId,label,pageId,sectionId,null);
  }
  
  public ShowPepperPageAction(String packageId,String label,String pageId,String sectionId,Object pageArg) {
    super(packageId,label);
    this.pageId = pageId;
    this.sectionId = sectionId;
    this.pageArg = pageArg;
  }
  
  /**
   * Everything runs later on the event thread. If the program is running and initialized, the page
   * is shown. If it is still loading, the page is stored as the startup page. If it is not
   * running, the package is launched with the page.
   */
  public void actionPerformed(ActionEvent event) {
    SwingUtilities.invokeLater(
      new Runnable() {
        public void run() {
          AbstractPepperProgram prog = getProgram();
          if (prog != null) {
            // pepper is running
            if (prog.getPackageContext().isInitialized()) {
              // pepper is fully initialized
              prog.getGSP().setCurrentProcess(prog.getPID().intValue());
              // pageArg takes precedence over sectionId. With both null, only pageId is used.
              if (pageArg != null)
                prog.showPageWithArg(pageId,sectionId,pageArg);
              else if (sectionId != null)
                prog.showPage(pageId, sectionId);
              else
                prog.showPage(pageId);
              
            }
            else {
              // pepper hasn't finished loading
              // set the page to be shown as a startup param
              getProcess().setInitPageURL(Env.makePepperURL(
                  pageId, sectionId, getPackageId(), true));
              // The argument is stored even when null, replacing any earlier one.
              getProcess().setInitPageArg(pageArg);
              
              // and bring it to the front
              prog.getGSP().setCurrentProcess(prog.getPID().intValue());
            }
          }
          else {
            // launch pepper with this page
            Thread t = new Thread() {
              public void run() {
                PackageLocator.launchPackage(getPackageId(),null,
                  Env.makePepperURL(pageId,sectionId,getPackageId(),true),true);
              }
            };
            // The launch runs on its own thread so the event thread is not blocked while the
            // package starts.
            t.start();
            
          }
        }
      }
    );
  }
}
