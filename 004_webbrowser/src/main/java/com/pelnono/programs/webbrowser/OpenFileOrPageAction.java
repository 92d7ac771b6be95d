/*
 * Opens the result of a finished download on the Swing event thread. The download task id comes
 * from an ActionEventWithParams. For a task the DownloadManager reports as complete and no longer
 * running, a non-blank page URL takes precedence over the file path. A pepper URL is shown in its
 * package if that package is running, and otherwise the package is launched with that URL. A file
 * path alone is handed to the program's "OpenFile" action by rewriting the event's param. On PadOS
 * a not-installed message is shown instead. Every other case ends in an info dialog.
 */
package com.pelnono.programs.webbrowser;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.DownloadManager;
import com.pelnono.platform.program.PackageInstance;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.program.actions.CommonActionHelper;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class OpenFileOrPageAction
 * 
 */
public class OpenFileOrPageAction extends ProgramAbstractAction {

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
  public OpenFileOrPageAction(String packageId) {
    super(packageId);
  }

  // //////////////////////////////////
  // Operations
  // //////////////////////////////////

  public void actionPerformed(final ActionEvent ae) {

    // All the work, including the dialogs and the forwarded OpenFile call, runs on the event
    // dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {

        // open the downloaded file or page
        AbstractPepperProgram theProg = getProgram();
        // A plain ActionEvent carries no task id and gets the "OpenDownload.none" dialog.
        if (ae instanceof ActionEventWithParams) {
          ActionEventWithParams aep = (ActionEventWithParams) ae;

          String taskId = aep.getParam();

          DownloadManager dMgr = DownloadManager.getInstance();

          // A null or whitespace-only id, such as "  ", is treated as no download.
          if (taskId != null && !taskId.trim().equals("")) {

            // Both conditions must hold; a task that is still running, or not yet complete, leads
            // to the in-progress branch.
            if ((!dMgr.isRunning(taskId)) && dMgr.isComplete(taskId)) {

              // get filepath
              String[] params = dMgr.getOpenInfo(taskId);
              // Index 0 of the open info holds the file path and index 1 the page URL.
              String filePath = params[0];
              String pepperPageURL = params[1];

              // When a URL is present the file path is ignored, even if the URL is not a pepper
              // URL and nothing is opened.
              if (pepperPageURL != null && pepperPageURL.trim().length() > 0) {

                try {
                  URL pepperURL = new URL(pepperPageURL);

                  // check for a pepper url
                  if (pepperURL.getProtocol().equalsIgnoreCase("pepper")) {
                    String packageId = pepperURL.getHost();
                    PackageInstance pkg = PackageLocator
                        .findRunningPackage(packageId);

                    if (pkg != null) {
                      // if running then switch to its process and show the page
                      AbstractPepperProgram prog = (AbstractPepperProgram) pkg;

                      // Switches to the package's process before showing the page in it.
                      prog.getGSP().setCurrentProcess(prog.getPID());
                      prog.showPage(pepperURL);
                      // Returning here keeps launchPackage from starting a second instance.
                      return;
                    }

                    // if not then launch it with the page
                    PackageLocator.launchPackage(packageId, null,
                        pepperPageURL, true);

                  } else {
                    // not a pepper url .. right now only handle pepper..
                    log.error("url not a pepper url " + pepperPageURL);
                  }
                } catch (Exception e) {
                  // A malformed URL string also ends here, since new URL throws before any package
                  // lookup.
                  log.error("problems launching package", e);
                  return;
                }
              }

              // check if path is set
              else if (filePath == null || filePath.trim().equals("")) {

                // Reached when there is neither a URL nor a non-blank file path.
                CommonActionHelper.showInfoMessage(theProg, theProg
                    .getMessage("OpenDownload.none"), theProg
                    .getMessage("OpenDownload.title"));

              }

              else {
                // On PadOS the file is never forwarded; the user gets the not-installed message.
                if (Env.isPadOS()) {
                  CommonActionHelper.showInfoMessage(theProg, theProg
                      .getMessage("Download.PackageNotInstalled"), theProg
                      .getMessage("Download.PackageNotInstalled.title"));
                } else {
                  // set filepath as action param and redirect to open file
                  // action

                  ((ActionEventWithParams) ae).setParam(filePath);
                  // The same event object is reused, so OpenFile receives the file path as its
                  // param and runs synchronously on this thread.
                  getProgram().getAction("OpenFile").actionPerformed(ae);
                }
              }

            } else {
              // The status line uses fixed English text, while the dialog uses message keys.
              getProgram().writeStatus(
                  "Can't open the file until download is complete");
              CommonActionHelper.showInfoMessage(theProg, theProg
                  .getMessage("OpenDownload.inprogress"), theProg
                  .getMessage("OpenDownload.title"));

            }

          } else {
            CommonActionHelper.showInfoMessage(theProg, theProg
                .getMessage("OpenDownload.none"), theProg
                .getMessage("OpenDownload.title"));
          }

        } else {

          CommonActionHelper.showInfoMessage(theProg, theProg
              .getMessage("OpenDownload.none"), theProg
              .getMessage("OpenDownload.title"));
        }

      }

    });
  }

} // end of OpenFileOrPageAction
