package com.pelnono.platform.launch;

import com.pelnono.platform.launch.cache.CacheManager;
import com.pelnono.platform.launch.cache.Resource;
import com.pelnono.platform.launch.cache.ResourceException;
import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.launch.jnlp.JNLPParseException;
import com.pelnono.platform.locker.Locker;
import com.pelnono.platform.page.ContentSectionPage;
import com.pelnono.platform.page.ProgramListingSectionPage;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.util.DocumentUpdater;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This class handles the installation of each package listed in a pkglist
 * file, installing or updating it in the cache manager as needed.
 *
 */
public class Installer implements Runnable {

  public static final String RETRY_LIST_FILE_NAME = "RetryList.pkglist";
  public static final String PENDING_INSTALLS_DIR_NAME = "PendingInstalls";
  public static final String INSTALLED_DIR_NAME = "Installed";

  protected CacheManager cacheManager;
  protected URL jnlpURL = null;
  protected String packageId = null;

  protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");

  private File pkglistFile = null;
  protected String destSectionId = "";

  private boolean quietMode; // AKA "quiet install."
  private boolean suiteInstallMode = false;

  public static final String PPLD_EXTENSION = ".ppld";
  
  // Process ID of the binder program.
  public static int BINDER_PID = 0;

  // Support for listeners.
  protected LightweightEventSupport eventSupport;
  /**
   * This is resolved once, lazily, by the fire methods and then reused for every event.
   */
  static Class installListenerClass;


  public Installer(Locker locker) {
    this.cacheManager = new CacheManager(locker);
    eventSupport = new LightweightEventSupport();
  }


  public void setPackageId(String packageId) {
    this.packageId = packageId;
  }


  public String getPackageId() {
    return this.packageId;
  }


  public void addInstallListener(InstallListener listener) {
    eventSupport.addEventListener(listener);
  }


  public void removeInstallListener(InstallListener listener) {
    eventSupport.removeEventListener(listener);
  }


  protected void fireInstallStart(InstallEvent e) {
    eventSupport.fireEvent((installListenerClass == null)
                           ? (installListenerClass = classForName("com.pelnono.platform.launch.InstallListener"))
                           : installListenerClass,
                           "installStart", e);
  }


  protected void fireInstallFinish(InstallEvent e) {
    eventSupport.fireEvent((installListenerClass == null)
                           ? (installListenerClass = classForName("com.pelnono.platform.launch.InstallListener"))
                           : installListenerClass,
                           "installFinish", e);
  }


  public void setPkglistFile(File pkglistFile) {
    this.pkglistFile = pkglistFile;
  }


  public void setDestSectionId(String destSectionId) {
    this.destSectionId = destSectionId;
  }

  public void setQuietMode(boolean quietMode) {
	this.quietMode = quietMode;
  }


  public void setSuiteInstallMode(boolean suiteInstallMode) {
    this.suiteInstallMode = suiteInstallMode;
  }


  /**
   * Run method invoked when the Installer is passed to a new Thread.
   * Calls the primary process method which loops through the package list and handles
   * each entry.
   */
  public void run() {
    installPackages(this.pkglistFile, this.destSectionId);
  }


  /**
   * Primary processing method which loops through the package list file and ensures
   * that each entry is downloaded and properly installed into the cache so that it
   * is readily bootable at the user's request. Entries that fail to install
   * will be added to a retry file that will then be processed on next startup.
   * When processing is done, listeners are notified that the install has finished.
   */
  protected void installPackages(File pkglistFile, String destSectionId) {
    // Entries are removed from this list as they succeed, and whatever is left at the end is
    // treated as failed. If the pkglist file cannot be read, the list is empty, and the file is
    // then handled as if every package had installed.
    ArrayList packages = getPackageList(pkglistFile);
    ArrayList installedPackageList = new ArrayList();
    fireInstallStart(new InstallEvent(this, pkglistFile));
    List installedPackages = null;
    if(suiteInstallMode) {
      installedPackages = getInstalledPackagesList();
    }

    ListIterator packagesIterator = packages.listIterator();
    while(packagesIterator.hasNext()) {
      String packageEntry = (String)packagesIterator.next();
      URL packageURL = null;
      try {
        packageURL = new URL(packageEntry);
        if(suiteInstallMode) {
          // The URL's path part is used directly as a local file path, so the type lookup only
          // finds the file when the entry is a file: URL.
          File suitePackagePPLDFile = new File(packageURL.getFile());
          // Default used when no package type can be read from the PPLD file
          String suitePackageType = "binder";
          try {
            JNLPDescriptor jnlpDesc = new JNLPDescriptor(suitePackagePPLDFile);
            suitePackageType = jnlpDesc.getInformationDesc().getPackageType();
          } catch(FileNotFoundException fnfe) {
            String msg = "FileNotFoundException while parsing the suite package PPLD file: " +
                          suitePackagePPLDFile.getAbsolutePath();
            log.error(msg);
          } catch(JNLPParseException jpe) {
            String msg = "JNLPParseException while parsing the suite package PPLD file: " +
                          suitePackagePPLDFile.getAbsolutePath();
            log.error(msg);
          }

          // If the PPLD could not be read, the type stays "binder" and this block is skipped. That
          // leaves the entry in the list, so it is written to the retry list. Binder entries are
          // never removed in suite mode either, so they also go to the retry list.
          if(! suitePackageType.equals("binder")) {
            // Make sure that a new app was found that was not previously installed prior to
            // attempting to install the new one.
            ArrayList installedInfos = getInstalledPkgInfos(suitePackageType, installedPackages);
            if(installedInfos.size() == 0) {
              log.info("New suite application type found, installing: " + suitePackageType);
              installPackage(packageURL, null, destSectionId);
              log.debug("Install successful, removing packages entry: " + packageEntry);
              installedPackageList.add(packageURL);
            } else {
              InstalledPackageInfo info = null;
              Iterator iter = installedInfos.iterator();
              while(iter.hasNext()) {
                info = (InstalledPackageInfo)iter.next();
                log.debug("Updating already-installed package " + info.getPackageId());
                updatePackage(info, packageURL, destSectionId);
              }
              
              makeSingletonIfNecessary(suitePackageType, installedInfos);

              log.debug("Package type already installed, removing packages entry: " + packageEntry);
            }

            // Non-binder entries are removed whether they were freshly installed or only updated.
            // Only fresh installs are added to installedPackageList, so the finish event does not
            // report updates. A LaunchException from any one update skips the remaining updates,
            // the singleton step and this removal, so the entry is retried.
            packagesIterator.remove();
          }
        } else {
          installPackage(packageURL, null, destSectionId);
          log.debug("Install successful, removing packages entry: " + packageEntry);
          packagesIterator.remove();
          installedPackageList.add(packageURL);
        }
      } catch(MalformedURLException mue) {
        String msg = "MalformedURLException encountered while processing the package list file.";
        log.error(msg);
      } catch(LaunchException le) {
        String msg = "LaunchException encountered while processing the package list file. " +
                     "The failed package will be appended to the " + RETRY_LIST_FILE_NAME +
                     " file for retry on next startup.";
        log.info(msg);
      }
    }

    // Catch any packages that may not have installed successfully and write to
    // RetryList.pkglist so they can be installed at a later time.
    boolean isRetryInstall = pkglistFile.getName().equals(RETRY_LIST_FILE_NAME);
    if(! packages.isEmpty()) {
      String msg = "Some packages did not install successfully. Appending them to the " +
                   RETRY_LIST_FILE_NAME + " file.";
      log.info(msg);
      StringBuffer retryEntries = new StringBuffer();
      Iterator failedInstallsIterator = packages.iterator();
      while(failedInstallsIterator.hasNext()) {
        String failedEntry = (String)failedInstallsIterator.next();
        log.info("Adding to " + RETRY_LIST_FILE_NAME + ": " + failedEntry);
        retryEntries.append(failedEntry);
        retryEntries.append(System.getProperty("line.separator"));
      }

      File retryListFile = new File(getPendingInstallsDir() + "/" + RETRY_LIST_FILE_NAME);
      try {
        // On a retry run the file is replaced by the entries that still failed, so entries that
        // succeeded drop out. The retry list is never copied to Installed.
        if(isRetryInstall) {
          // If the package list file being installed is the retry list file,
          // rewrite it with only the remaining entries.
          retryListFile.delete();
          BufferedReader retryStringReader = new BufferedReader(new StringReader(retryEntries.toString()));
          BufferedWriter retryFileWriter = new BufferedWriter(new FileWriter(retryListFile));

          int c;
          while((c = retryStringReader.read()) != -1) {
            retryFileWriter.write(c);
          }

          retryStringReader.close();
          retryFileWriter.close();
        } else {
          // Otherwise, create (if necessary) the retry list file and append any failed
          // entries to the end.
          if(retryListFile.exists()) {
            StringBuffer existingRetries = new StringBuffer();
            BufferedReader existingRetriesReader = new BufferedReader(new FileReader(retryListFile));
            String inputLine = "";
            while((inputLine = existingRetriesReader.readLine()) != null) {
              existingRetries.append(inputLine);
              existingRetries.append(System.getProperty("line.separator"));
            }

            existingRetriesReader.close();

            retryListFile.delete();
            retryEntries = existingRetries.append(retryEntries);
          }

          BufferedReader retryStringReader = new BufferedReader(new StringReader(retryEntries.toString()));
          BufferedWriter retryFileWriter = new BufferedWriter(new FileWriter(retryListFile));

          int c;
          while((c = retryStringReader.read()) != -1) retryFileWriter.write(c);

          retryStringReader.close();
          retryFileWriter.close();

          // Move the processed package list file into the Installed directory.
          FileUtils.copyFileToDir(pkglistFile, getInstalledDir(), false);
          pkglistFile.delete();
        }
      } catch(FileNotFoundException fnfe) {
        msg = "Could not find the current retry file to append new entries to.  Retry file could not be created.";
        log.error(msg);
      } catch(IOException ioe) {
        msg = "IOException was encountered while creating the failed install retry file.  Retry file could not be created.";
        log.error(msg);
      }
    } else {
      // All packages installed successfully, so remove the packages list file holding their entries.
      if(isRetryInstall) {
        pkglistFile.delete();
      } else {
        FileUtils.copyFileToDir(pkglistFile, getInstalledDir(), false);
        pkglistFile.delete();
      }
      if (quietMode) {
		File suiteDir = new File(ClientManager.getInstance().getPepperHome() + "suite" + "/");
		if (suiteDir.exists()) {
		  FileUtils.wipedir(suiteDir, false);
		}
	  }
    }

    // Notify listeners that the install has finished.
    InstallEvent event = new InstallEvent(this, pkglistFile, installedPackageList);
    fireInstallFinish(event);

    if (quietMode && System.getProperty("build.pad") != null) {
	  log.info("Pad build mode:  Shutting down Keeper after suite install");
	  // Exits with status 1 only in quiet mode with the build.pad property set. Nothing after this
	  // call runs.
	  System.exit(1);
	}
  }


  /**
   * This method handles installing a new package from the descriptor
   * provided by jnlpFileURL into the Locker directory. The method
   * will determine if the package is already present and only install/update
   * it as necessary.
   * @param jnlpFileURL the URL of the PPLD JNLP file describing the application.
   * @param packageID the packageID to be used for the installed package.
   * @exception LaunchException if an error occurred during the installation process
   * that required the installation to be stopped.
   */
  public JNLPDescriptor installPackage(URL jnlpFileURL, String packageID, String destSectionId)
  throws LaunchException {
    JNLPDescriptor jnlpDesc = null;
    URL codebase = null;
    // Stays "" when the descriptor fetch fails, so the LaunchException then carries an empty
    // package name.
    String title = "";
    try {
      codebase = Resource.getCodebase(jnlpFileURL);
      jnlpDesc = this.cacheManager.fetchJNLPDescriptor(jnlpFileURL, packageID);
      title = jnlpDesc.getInformationDesc().getTitle();
      if(destSectionId != null && ! destSectionId.equals("")) {
        jnlpDesc.getInformationDesc().setDefaultSectionId(destSectionId);
      }
    } catch(Exception e) {
	  String msg = "Caught exception while fetching JNLPDescriptor from URL: " + jnlpFileURL;
      rethrowAsLaunchException(msg, e, title, packageID);
    }

    try {
      // An already-installed package is refreshed only when it is a binder or in debug mode; any
      // other installed package is left untouched. rethrowAsLaunchException always throws, so
      // codebase and jnlpDesc are non-null here.
      if(this.cacheManager.isPackageInstalled(codebase, jnlpDesc)) {
        if(jnlpDesc.getInformationDesc().getPackageType().equals("binder") ||
	       ClientManager.isDebugMode()) {
		  this.cacheManager.updateCache(codebase, jnlpDesc, jnlpFileURL);
		}
      } else {
        this.cacheManager.installPackage(codebase, jnlpDesc, jnlpFileURL, this.quietMode);
      }
    } catch(ResourceException re) {
      String msg = "ResourceException encountered when downloading jar resources into the cache";
      rethrowAsLaunchException(msg, re, title, packageID);
    } 

    return jnlpDesc;
  }


  /**
   * Installs a skinpack (<code>skinpack-&lt;product&gt;-&lt;skin&gt;.zip</code>) for the current
   * program: the file is copied under its own name into the program's package directory, where
   * SkinInfo finds the installed skinpacks.
   * @param skinpackURL the URL of the skinpack zip file.
   * @exception IOException if the skinpack can't be read or copied.
   */
  public void installSkinpack(URL skinpackURL) throws IOException {
    AbstractPepperProgram program = ClientManager.getInstance().getCurrentProgram();
    File destFile = new File(program.getBaseDirPath(), new File(skinpackURL.getPath()).getName());
    log.info("Installing skinpack " + skinpackURL + " to " + destFile);
    FileUtils.copyStream(skinpackURL.openStream(), new FileOutputStream(destFile),
                         FileUtils.DEFAULT_BUFFER_SIZE);
  }


  /**
   * This method handles updating an already installed package from the
   * descriptor provided by packageURL, always updating its cache entry.
   * @param info an InstalledPackageInfo object containing the current package info.
   * @param packageURL the URL of the PPLD JNLP file describing the application.
   * @exception LaunchException if an error occurred during the update process
   * that required the update to be stopped.
   */
  protected void updatePackage(InstalledPackageInfo info, URL packageURL, String destSectionId)
  throws LaunchException {
    JNLPDescriptor jnlpDesc = null;
    URL codebase = null;
    try {
      codebase = Resource.getCodebase(packageURL);
      jnlpDesc = this.cacheManager.fetchJNLPDescriptor(packageURL, info.getPackageId());
      if(destSectionId != null && ! destSectionId.equals("")) {
        jnlpDesc.getInformationDesc().setDefaultSectionId(destSectionId);
      }

      // Unlike installPackage, this always calls updateCache, whatever the package type. It keeps
      // the existing package ID.
      this.cacheManager.updateCache(codebase, jnlpDesc, packageURL);
    } catch(Exception re) {
      String msg = "Exception updating " + info.getPackageName() +
                   " from suite.zip";
      rethrowAsLaunchException(msg, re, info.getPackageName(), info.getPackageId());
    }
  }


  /**
   * This method converts "singleton-able" applications (where we don't keep
   * multiple copies of the application) into singleton applications should
   * they be of that application type (mobilibrary or game).
   */
  protected void makeSingletonIfNecessary(String packageType, List installedInfos) {
    if(packageType.equals("mobilibrary") || packageType.equals("game")) {
      Iterator iter = installedInfos.iterator();
      InstalledPackageInfo info = null;

      // First see if there already is a singleton version present
      while(iter.hasNext()) {
        info = (InstalledPackageInfo)iter.next();
        if(info.getPackageId().endsWith("-0")) {
          return;
        }
      }
      
      // There's no singleton present, so convert the last package found.
      if(info != null) {
        makeSingleton(info);
      }
    }
  }


  /**
   * Updates the current info to create a singleton package. 
   */
  protected void makeSingleton(InstalledPackageInfo info) {
    String oldPackageID = info.getPackageId();
    int dashIndex = oldPackageID.indexOf("-");
    // The new ID keeps everything before the first dash and appends "-0", so "abc-3" becomes
    // "abc-0" and "a-b-2" becomes "a-0". An ID with no dash gives indexOf -1, and substring then
    // throws StringIndexOutOfBoundsException.
    String newPackageID = oldPackageID.substring(0, dashIndex) + "-0";

    PepperProcess binderProcess = ProcessMgr.getInstance().getProcess(BINDER_PID);
    AbstractPepperProgram binderProgram = (AbstractPepperProgram)binderProcess.getTheObject();

    File pepperHome = new File(ClientManager.getInstance().getPepperHome());


    // First rename the package dir
    File oldPkgDir = new File(pepperHome, oldPackageID);
    File newPkgDir = new File(pepperHome, newPackageID);
    // Order matters from here on. The package directory must carry the new ID before package.ppld
    // is edited inside it, and keeper data, thumbnails, snapshots and the queue file follow. A
    // failed directory move returns early, leaving later steps undone.
    if(! oldPkgDir.renameTo(newPkgDir)) {
      log.debug("Couldn't rename " + oldPkgDir + " to " + newPkgDir);

      // If it won't rename, then copy the files over
      try {
      //Create the destination to copy to
        if(!newPkgDir.mkdirs()) {
	      log.error("Couldn't rename " + oldPkgDir + " to " + newPkgDir + ", couldn't create new dir either");
	      return;
        }
      //Copy over the files then wipe the old directory so there are no remnants
	    FileUtils.copyFile(oldPkgDir, newPkgDir, true);
	    // If the first wipe reports failure, it is repeated with the flag set to true.
	    if(!FileUtils.wipedir(oldPkgDir)) {
	      FileUtils.wipedir(oldPkgDir, true);
	    }
      } catch(Exception e) {
        log.error("Couldn't copy files to directory " + newPkgDir);
        return;
      }
    }

    // Second, update the GUID/etc information in package.ppld
    File ppldFile = new File(newPkgDir, "package.ppld");
    DocumentUpdater.updateNode(ppldFile, "/jnlp/information/packageGUID", "0");
    String owner = JDOMUtils.readNode(ppldFile, "/jnlp/information/packageOwner");
    // This is the sum of two String hash codes in int arithmetic, so it wraps on overflow and may
    // be negative. For example, if owner hashes to 2000000000 and the new ID to 500000000, the
    // stored text is "-1794967296". It is computed from the new ID, so it must follow the rename.
    String ownerMAC = String.valueOf(owner.hashCode() + newPackageID.hashCode());
    DocumentUpdater.updateNode(ppldFile, "/jnlp/information/packageOwnerMAC", ownerMAC);

    // Third, get the keeper data folder and start fixing.
    File keeperBaseDir = new File(binderProgram.getBaseDirPath());
    updateKeeperData(binderProgram, keeperBaseDir, oldPackageID, newPackageID);

    // We move the thumb images from their existing folder to the new one.
    // Note that we don't change their name since the path to the image
    // is taken from the thumbImage element in package.xml, and we
    // already changed that. 
    File keeperDataDir = new File(keeperBaseDir, "data");
    File thumbnailDir = new File(keeperDataDir, "thumbnails");
    File oldThumbDir = new File(thumbnailDir, oldPackageID);
    File newThumbDir = new File(thumbnailDir, newPackageID);
    if(! oldThumbDir.renameTo(newThumbDir)) {
      log.debug("Couldn't rename " + oldThumbDir + " to " + newThumbDir);
      //If it won't rename, then copy the files over
      try {
      //Create the destination to copy to
        if(!newThumbDir.mkdirs()) {
	      log.error("Couldn't rename " + oldThumbDir + " to " + newThumbDir + ", couldn't create new dir either");
	      return;
        }
      //Copy over the files then wipe the old directory so there are no remnants
	    FileUtils.copyFile(oldThumbDir, newThumbDir, true);
	    if(!FileUtils.wipedir(oldThumbDir)) {
	      FileUtils.wipedir(oldThumbDir, true);
	    }
      } catch(Exception e) {
        log.error("Couldn't copy files to directory " + newThumbDir, e);
        return;
      }
    }
    
    // Fourth, update snapshot files
    updateSnapshotFiles(keeperBaseDir, oldPackageID, newPackageID);
    
    // Fifth, update pending change queue xml file
    updatePendingQueueFile(keeperBaseDir, oldPackageID, newPackageID); 
  }


  protected void updateKeeperData(AbstractPepperProgram binderProgram, File keeperBaseDir,
                                  String oldPackageID, String newPackageID) {
    //  Next: update Keeper's data for the new package ID

    try {
      // 1. change the existing program element (i.e. fix ContentSectionPage)
      ContentSectionPage page = binderProgram.getContentSectionPage();
      // The program is looked up first on the content section page. Failing that, it is looked up
      // in the listing page of the section that holds it. The thumbImage path has every occurrence
      // of the old ID replaced.
      Element program = page.getProgram(oldPackageID);
      if(program != null) {
        program.setAttribute("packageId", newPackageID);
        Element thumbEl = program.getChild("thumbImage");
        String thumbPath = thumbEl.getText();
        thumbPath = StringUtils.replace(thumbPath, oldPackageID, newPackageID);
        thumbEl.setText(thumbPath);
        binderProgram.getPageMgr().modify(page, true);
      } else {
        // We'll need to change the program element within the program listing of a section.
        String sectionID = page.findSectionForPackage(oldPackageID);
        Section section = binderProgram.getSection(sectionID);
        ProgramListingSectionPage secPage = (ProgramListingSectionPage)section.getSectionPage();
        program = secPage.getProgram(oldPackageID);
        if(program != null) {
          program.setAttribute("packageId", newPackageID);
          Element thumbEl = program.getChild("thumbImage");
          String thumbPath = thumbEl.getText();
          thumbPath = StringUtils.replace(thumbPath, oldPackageID, newPackageID);
          thumbEl.setText(thumbPath);
          binderProgram.getPageMgr().modify(secPage, true);          
        }
      }

      // 2. remove the old ID from the flags table
      binderProgram.getGSP().removeFlag(oldPackageID);

      // Finally, to catch keeper preferences file
      updateKeeperPrefs(keeperBaseDir, oldPackageID);

      // ...and refresh.
      binderProgram.refreshCurrentPage(true);
    } catch(Exception e) {
      log.error("Couldn't change " + oldPackageID + " to " + newPackageID + " in keeper's package.xml", e);
    }
  }

  
  protected void updateSnapshotFiles(File keeperBaseDir, String oldPackageID, String newPackageID) {
    File snapshotDir = new File(keeperBaseDir, "PepperSharingSnapshots");
    if(snapshotDir.exists()) {
      File [] snapFiles = snapshotDir.listFiles();
      for(int i = 0; i < snapFiles.length; i++) {
        File snapFile = snapFiles[i];
        String snapName = snapFile.getName();
        // The old ID must not be followed by a letter or digit, so an old ID such as "abc-1"
        // does not match names containing "abc-10".
        int idIndex = indexOfWholeId(snapName, oldPackageID);
        if(idIndex > -1) {
          snapName = snapName.substring(0, idIndex) + newPackageID +
                     snapName.substring(idIndex + oldPackageID.length());
          File newSnapFile = new File(snapshotDir, snapName);
          if(! snapFile.renameTo(newSnapFile)) {
            log.error("Couldn't rename " + snapFile + " to " + newSnapFile);
          }
        }
      }
    }
  }
  

  private static int indexOfWholeId(String name, String id) {
    int idx = name.indexOf(id);
    while(idx > -1) {
      int end = idx + id.length();
      if(end >= name.length() || ! Character.isLetterOrDigit(name.charAt(end))) {
        return idx;
      }
      idx = name.indexOf(id, idx + 1);
    }
    return -1;
  }


  protected void updatePendingQueueFile(File keeperBaseDir, String oldPackageID, String newPackageID) {
    File pendingQueueFile = new File(keeperBaseDir, "PendingChangeQueue.xml");
    if(pendingQueueFile.exists()) {
      try {
        Document doc = JDOMUtils.parse(pendingQueueFile);
        Element root = doc.getRootElement();

        List kids = root.getChildren();
        int size = kids.size();
        for(int i = 0; i < size; i++) {
          Element entry = (Element)kids.get(i);
          // getAttributeValue returns null for an entry without packageID. The resulting
          // NullPointerException is caught below, and the file is then left unsaved.
          if(entry.getAttributeValue("packageID").equals(oldPackageID)) {
            entry.setAttribute("packageID", newPackageID);
          }
        }
        JDOMUtils.saveDocument(doc, pendingQueueFile);
      } catch(Exception e) {
        log.error("Couldn't update " + pendingQueueFile + " for package " + oldPackageID, e);
      }
    }
  }


  protected void updateKeeperPrefs(File keeperBaseDir, String oldPackageID) {
    File prefsFile = new File(keeperBaseDir, "data/Settings/Prefs.xml");
    if(prefsFile.exists()) {
      try {
        Document doc = JDOMUtils.parse(prefsFile);
        Element root = doc.getRootElement();
        Element body = root.getChild("body");
        Element page = body.getChild("page");
        Element flags = page.getChild("flags");
        List contexts = flags.getChildren("context");
        if (contexts!= null) {
          Iterator iter = contexts.iterator();
          while(iter.hasNext()) {
            Element context = (Element)iter.next();
            Element temp = context.getChild("packageId");
            // Removing through the iterator removes the context from the live JDOM document, so
            // the save below writes the pruned file. A missing body, page, flags or packageId
            // element aborts via the catch without saving.
            if(temp.getText().equals(oldPackageID)) {
              iter.remove();
            }
          }
          
          JDOMUtils.saveDocument(doc, prefsFile);
        }
      } catch(Exception e) {
        log.error("Couldn't update " + prefsFile + " for package " + oldPackageID, e);
      }
    }
  }


  /**
   * This method reads the given pkglist file and returns its .ppld
   * entries.
   */
  protected ArrayList getPackageList(File pkglistFile) {
    ArrayList packages = new ArrayList();
    BufferedReader pkglistReader = null;
    try {
      pkglistReader = new BufferedReader(new FileReader(pkglistFile));
      log.debug("Package List document contents follow: ");
      // Parse package entries from the pkglist file and add them to
      // the packages ArrayList to be installed. Note that they will be removed from
      // the ArrayList as they are finished so as to determine which
      // package installs were not completed.
      String inputLine = "";
      while((inputLine = pkglistReader.readLine()) != null) {
        log.debug(inputLine);
        // Only lines ending exactly in ".ppld" are kept, so trailing spaces or a different case
        // reject an entry.
        if(inputLine.endsWith(PPLD_EXTENSION)) {
          packages.add(inputLine);
        } else {
          String msg = "Unrecognized entry found in the pkglist file: " +
                        inputLine;
          log.warn(msg);
        }
      }
    } catch(IOException ioe) {
      String msg = "IOException encountered while receiving the package list file";
      log.error(msg);
    } finally {
      if (pkglistReader != null) {
		try { pkglistReader.close(); } catch (Exception e) { }
		}
    }
    // On a read error, the entries read so far are returned.
    return packages;
  }


  /**
   * This method builds InstalledPackageInfo objects from the given installed
   * package elements and returns an ArrayList of those whose package type
   * matches pkgType.
   */
  protected ArrayList getInstalledPkgInfos(String pkgType, List installedPackages) {
    ArrayList installedInfos = new ArrayList();
    InstalledPackageInfo info = null;
    
    Element programElt;
    Iterator i = installedPackages.iterator();
    while(i.hasNext()) {
      programElt = (Element)i.next();
      info = new InstalledPackageInfo(programElt);
      if(pkgType.equals(info.getPackageType())) {
        installedInfos.add(info);
      }
    }
    
    return installedInfos;
  }


  public CacheManager getCacheManager() {
    return this.cacheManager;
  }


  public File getPendingInstallsDir() {
    File pendingInstallsDir = new File(ClientManager.getInstance().getPepperHome() +
                                       "/" + PENDING_INSTALLS_DIR_NAME);
    // The directory is created on first use, so callers can build paths under it directly.
    if(! pendingInstallsDir.exists()) pendingInstallsDir.mkdirs();
    return pendingInstallsDir;
  }


  public File getInstalledDir() {
    File installedDir = new File(ClientManager.getInstance().getPepperHome() +
                                 "/" + INSTALLED_DIR_NAME);
    if(! installedDir.exists()) installedDir.mkdirs();
    return installedDir;
  }


  public List getInstalledPackagesList() {
    PepperProcess binderProcess = ProcessMgr.getInstance().getProcess(BINDER_PID);
    AbstractPepperProgram binderProgram = (AbstractPepperProgram)binderProcess.getTheObject();
    return binderProgram.getContentSectionPage().getPackagesByType(null);
  }

  protected void rethrowAsLaunchException(String msg, Exception e, String title, String packageID)
    throws LaunchException {
      LaunchException le = new LaunchException(msg);
      le.setRootCause(e);
      le.setPackageName(title);
      le.setPackageID(packageID);
      throw le;
  }


  /**
   * A missing class is rethrown as NoClassDefFoundError with the original exception kept as its
   * cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }
}
