/*
 * Sends browser content of a given MIME type to a download. handleContent leaves shockwave content
 * alone. For package-list files it first asks the user to confirm, or only shows a warning on a
 * PAD2 outside debug mode, and then calls downloadTarget. downloadTarget works out a generic or
 * missing type from the URL path and looks up a destination package for that type. It then gives
 * the download either to the visible program (quiet mode) or to the browser package, launching the
 * browser first and waiting through BrowserProcessListener when it is not open. Both paths end in
 * handleDownloadTargetFinish, which starts a DownloadManager task.
 */
package com.pelnono.guiutils.browser;

import com.pelnono.platform.process.ProcessEvent;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.DownloadManager;
import com.pelnono.platform.program.MimeMapper;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.NameValue;

import java.net.URL;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadContentHandler implements ContentHandler 
{
  /**
   * Message keys passed to getMessage of the GUI services program to fetch the labels and text of
   * the install confirmation dialog.
   */
  private static final String APPLICATION_INSTALL_YES = "Download.ApplicationInstall.Install";
  private static final String APPLICATION_INSTALL_NO = "Download.ApplicationInstall.Cancel";
  private static final String APPLICATION_INSTALL_TITLE = "Download.ApplicationInstall.Title";
  private static final String APPLICATION_INSTALL_BODY = "Download.ApplicationInstall.Body";
  
  /**
   * Message keys for the warning shown instead of an install on a PAD2 outside debug mode.
   */
  private static final String APPLICATION_SKIPPED_INSTALL_TITLE = "Download.ApplicationNotInstalled.Title";
  private static final String APPLICATION_SKIPPED_INSTALL_BODY = "Download.ApplicationNotInstalled.Body";
  
  private static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");

  /**
   * contentType must be non-null here, since indexOf is called on it before any check. Any
   * exception from downloadTarget is caught and logged below, so callers never see a failure.
   */
  public void handleContent(String contentType, String url) 
  {
    log.debug("contentType="+contentType);
    
    // Debug mode is read once; it lets package-list installs go ahead on a PAD2.
    boolean debugMode = AbstractPepperProgram.isDebugMode();
    
    // flash content is left to the plugin
    if (contentType.indexOf("shockwave") != -1) 
    {
      return;
    }

    // Confirm if user wants to install application
    // if so download and give popup installing file.
    if (contentType.equalsIgnoreCase("application/x-pepper-pkglist-file") || 
        url != null && url.toLowerCase().indexOf(".pkglist") != -1)
    {
      
      // PAD2 (outside debug mode): just notify, no install
      if (Env.isPad2() && !debugMode)
      {
        // The GUI services provider is cast to AbstractPepperProgram to reach its main frame and
        // its message lookup.
        AbstractPepperProgram binderProgram = (AbstractPepperProgram)ClientManager.getInstance().getGuiServicesProvider();
        
        JOptionPane.showMessageDialog(binderProgram.getMainFrame(), 
            binderProgram.getMessage(APPLICATION_SKIPPED_INSTALL_BODY),
            binderProgram.getMessage(APPLICATION_SKIPPED_INSTALL_TITLE),
            JOptionPane.WARNING_MESSAGE);
        
        log.info("Pad 2:  Did not install application at location: "+url);
        
        // Returning here skips downloadTarget entirely, so nothing is fetched.
        return; // done, return
      }
      
      AbstractPepperProgram binderProgram = (AbstractPepperProgram)ClientManager.getInstance().getGuiServicesProvider();
      // showOptionDialog returns the index of the chosen button, so index 0 (install) matches
      // YES_OPTION (0) and is also the default selection.
      String [] installOptionsText =  
      {
        binderProgram.getMessage(APPLICATION_INSTALL_YES),
        binderProgram.getMessage(APPLICATION_INSTALL_NO),
      };

      // Closing the dialog returns CLOSED_OPTION (-1), which fails the YES_OPTION test below and
      // is treated like cancel.
      int installDialogReturn = JOptionPane.showOptionDialog(binderProgram.getMainFrame(),
          binderProgram.getMessage(APPLICATION_INSTALL_BODY), 
          binderProgram.getMessage(APPLICATION_INSTALL_TITLE), 
          JOptionPane.YES_NO_OPTION, 
          JOptionPane.QUESTION_MESSAGE,
          null,
          installOptionsText , // options
          installOptionsText[0] // initial value
      );

      // display message with yes / no and continue only on yes.
      if (installDialogReturn != JOptionPane.YES_OPTION)
      {
        // did not choose to continue, abort
        log.info("Cancelled application install from location "+url);
        
        // clear the status line
        binderProgram.writeStatus("", true);
        
        return; // done, exit
      }
      
      log.info("Installing application from location "+url);
      
    } 

    // Reached by all non-flash content and by confirmed package lists; from here showPage is
    // always true and no destination package type is given.
    try
    {
      // Start download
      downloadTarget(contentType, url, true, null);
    }
    catch (Exception e)
    {
      log.error("DownloadContentHandler error", e);
    }

  }

  public void downloadTarget(String contentType, String url, boolean showPage, String destPackageType) throws Exception
  {
    log.debug("contentType="+contentType+" url="+url);

    // get destination to display this content type
    List nameValueList = null;
    // generic or missing content types
    if (contentType == null || contentType.equals("*") || 
        contentType.equals("application/octet-stream") || 
        contentType.equals("application/x-octet-stream"))
    {
      // determine content type from the URL path
      // then search for package that can open that type
      if (url != null)
      {
        try
        {
          // A malformed URL or a failed lookup is only logged; nameValueList then stays null and
          // the download goes on through the browser in non-quiet mode.
          URL theURL = new URL(url);
          contentType = MimeMapper.lookupContentType(theURL.getPath());
          nameValueList = PackageLocator.findPackagesByContentType(contentType, null);
        } catch (Exception e)
        {
          log.error(e);
        }
      }
    }
    else
    {
      nameValueList = PackageLocator.findPackagesByContentType(contentType, null);    
    }    

    // Stays false unless the package lookup returns at least two entries.
    boolean quietMode = false;
    
    // second entry holds the quiet mode flag of the destination package
    if (nameValueList != null && nameValueList.size() > 1)
    {
      // The lookup result is read by position: entry 0 holds the package id String, entry 1 holds
      // a Boolean quiet flag.
      NameValue nv = (NameValue) nameValueList.get(0);
      String packageId = (String) nv.getValue();
      
      NameValue nv2 = (NameValue) nameValueList.get(1);
      Boolean theQuietMode = (Boolean)nv2.getValue();
      quietMode = theQuietMode.booleanValue();
      
      log.debug("setting quietMode="+quietMode+" for dest package="+packageId);
    }
    
    // download mode
    if (!quietMode)
    {
      // get the browser package
      List browserList = PackageLocator.findPackages("browser");
      // The exception thrown here reaches handleContent, which logs it.
      if (browserList.size() == 0)
      {
        throw new Exception("Browser package not installed so can't complete download");
      }

      // Only the first browser package found is used.
      NameValue nv = (NameValue)browserList.get(0);
      String packageID = (String)nv.getValue();

      // A null program means the browser package is not running yet.
      AbstractPepperProgram app = ProcessMgr.getInstance().getPackage(packageID);

      // package is not open, 
      // register listener to be notified when open.
      if (app == null)
      {
        // The listener captures every argument so the same download can be started once the
        // browser process reports it has started.
        BrowserProcessListener browserProcessListener = new BrowserProcessListener(packageID, contentType, url, showPage, destPackageType);

        String downloadPageURL = "pepper://"+packageID+"/"+
        "data/Downloads"+
        "?sectionId="+"data/Downloads"+"&isPage=true";
        
        PackageLocator.launchPackage(packageID, // packageId
            browserProcessListener, // listener on start
            downloadPageURL, // start url
            false);
      }
      else
      {
        // The browser is already running, so the download starts at once on this thread with
        // quietMode false.
        handleDownloadTargetFinish(contentType, url, app, showPage, destPackageType);
      }      
    }
    else
    {
      // quiet mode: download for the visible program
      AbstractPepperProgram prog = ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
      // Quiet path: the visible program owns the download and quietMode (true) is passed on, so no
      // browser is looked up or launched.
      handleDownloadTargetFinish(contentType, url, prog, showPage, destPackageType, quietMode);
    }

  } // end func

  /**
   * Overload with quietMode fixed to false, used by both browser paths.
   */
  private String handleDownloadTargetFinish(String contentType, String url,
      AbstractPepperProgram app, boolean showPage, String destPackageType)
  {
    return handleDownloadTargetFinish(contentType, url, app, showPage, destPackageType, false);
  }
  
  
  /**
   * Returns the DownloadManager task id, or null when the manager returns no task or throws (the
   * exception is logged).
   */
  private String handleDownloadTargetFinish(String contentType, String url,
      AbstractPepperProgram app, boolean showPage, String destPackageType, boolean quietMode)
  {
    String id = null;

    try
    {
      DownloadManager dm = DownloadManager.getInstance();
      DownloadManager.DownloadTask task = dm.downloadURL(contentType, url, app, false, destPackageType, quietMode);
      
      if (task == null)
        return null;
      else
        return task.getId();  
    }
    catch (Exception e)
    {
      log.error("error", e);
    }

    return id;
  }

  /**
   * Registered through launchPackage. It waits for the browser package with the matching id to
   * start, then schedules the deferred download and unregisters itself.
   */
  class BrowserProcessListener implements ProcessListener
  {
    private String contentType;
    private String url;
    private String packageId;
    private boolean showPage = true;
    private String destPackageType = null;

    public BrowserProcessListener(String packageId, String contentType, String url, boolean showPage, String destPackageType)
    {
      this.packageId = packageId;
      this.contentType = contentType;
      this.url = url;
      this.showPage = showPage;
      this.destPackageType = destPackageType;
    }

    public void processStarted(ProcessEvent event)
    {
      // Casts the event's process to PepperProgramProcess to reach the started program and its
      // package id.
      final AbstractPepperProgram prog = ((PepperProgramProcess) event.getProcess()).getProgram();

      // browser package launched so
      // start the download now.
      if (prog.getPackageId().equals(packageId))
      {
        // invokeLater runs the download on the Swing event thread after this callback has
        // returned.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            handleDownloadTargetFinish(contentType, url, prog, showPage, destPackageType);
          }
        });

        try
        {
          // Removing the listener keeps later starts of the same package from triggering a second
          // download; a failure here is only logged.
          ProcessMgr.getInstance().removeProcessListener(this);
        }
        catch (Exception e)
        {
          log.error(e);
        }
      }

    }

    /**
     * Stop events need no handling; the listener only waits for a start.
     */
    public void processStopped(ProcessEvent event)
    {

    }

  }

}
