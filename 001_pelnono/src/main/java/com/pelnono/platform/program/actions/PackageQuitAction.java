/*
 * Quits the running package in stages. The first call marks the program as stopping and starts the
 * animation. A worker thread then terminates the process through the process manager. The stopping
 * flag blocks a second quit while one runs. On PadOS the binder package is never terminated. A
 * failed termination re-enables Stop and clears the flag. The animation is turned off after every
 * attempt.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.util.Env;

import java.awt.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PackageQuitAction extends ProgramAbstractAction {

  static Log log = LogFactory.getLog("com.pelnono.program.actions");
	
  public void actionPerformed(ActionEvent event) {
    final AbstractPepperProgram prog = getProgram();
    // A repeated click while a quit is under way is ignored; the flag is set before the worker
    // starts.
    if (prog.isStopping()) return;
    prog.setIsStopping(true);
    final PepperProcess process = getProcess(); 
    GuiServicesProvider gsp = prog.getGSP();
    gsp.animate(true, true);
    String title = prog.getPackageTitle();
    // A null title is replaced by an empty string so the status message can be formatted.
    if (title == null) {
      title = "";
    }
    gsp.writeStatus(prog.getMessage("Quitting.Status", title));
    Thread t = new Thread() {
      public void run() {
        try {
          // The worker waits 100 ms after the status and animation requests above before
          // terminating.
          sleep(100L);
          quitPackage(prog, process);
        } catch (Exception e) {
          log.error("error in quit", e);
        }
      }
    };
    t.start();
  }

  /**
   * Quit the given package process (as the flag close box does).
   *
   * @param process the process of the package to quit
   */
  public static void quitPackage(PepperProgramProcess process) {
    // Public entry that quits a process using the program the process itself owns.
    quitPackage(process.getProgram(), process);
  }

  private static void quitPackage(AbstractPepperProgram program, PepperProcess process) {
    
    // On PadOS the binder package is not terminated; the flag and animation are reset so the
    // program stays usable.
    if (Env.isPadOS() && program.getPackageId().equals(ClientManager.getBinderPackageName())) {
      program.setIsStopping(false);
      program.getGSP().animate(false, false);
      return;
    }

    // Stop is disabled during termination and re-enabled only if termination throws.
    program.getAction("Stop").setEnabled(false);
    try {
      ProcessMgr.getInstance().terminateProcess(process);
    }
    catch (Exception e) {
	log.error("Exception caught trying to quit package..", e);
	program.setIsStopping(false);
	program.getAction("Stop").setEnabled(true);
    }
    catch (Throwable t) {
	log.error("Throwable exception caught trying to quit package..", t);
	program.setIsStopping(false);
	program.getAction("Stop").setEnabled(true);
    }
    finally {
       // clean up the package when exit occurs
       System.gc();
       System.runFinalization();
       program.getGSP().animate(false, false);
    }
  }
}
