package com.pelnono.platform.sharing;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.launch.LaunchException;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.page.ContentSectionPage;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.ProgramListingSectionPage;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.program.HyperlinkHelper;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.program.PageList;
import com.pelnono.platform.program.PageMgr;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.actions.CommonActionHelper;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.NumberFormatter;
import com.pelnono.platform.util.ProgressListener;
import com.pelnono.platform.util.RandomStringGenerator;
import com.pelnono.platform.util.Roaster;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.JDOMException;

/**
 * Model a sharing implementation.
 *
 * Simple state machine:<p>
 *
 * <pre>
 * Begin
 * {
 *  Begin Send
 *  {
 *   Save current data
 *   Get send sequence
 *   If send sequence is 0 { optimize = false }
 *   Increment send sequence and store it
 *   Create new package
 *   Synchronize package against data store
 *  }
 *  Send package
 * }
 * Loop
 * {
 *  Receive package
 *   If package not found on disk
 *   {
 *    request full package, recieve package
 *   }
 *   synchronize package to disk
 *   if package is playing
 *   {
 *    call reinitData()
 *   }
 * }
 * </pre>
 */
public class SharingManager implements SharingListener, SharingProvider, Runnable
{
    //
    // Inner classes
    //

    /**
     * A class to keep track of the request permission, transport, etc that correspond with the
     * 'current' shared package.
     */
    class CurrentShareInfo
    {
        SharingRequest request;
        SharingTransport transport;
        PepperFile pepperFile;
    }


  //
  // Message catalog keys
  //
  private static final String PREPARING_MSG = "Sharing.Preparing";
  private static final String SHARE_PERM_DENIED_MSG = "Sharing.SharePermissionDenied";
  private static final String SYNC_PERM_DENIED_MSG = "Sharing.SyncPermissionDenied";
  private static final String RESENDING_MSG = "Sharing.ResendingFull";
  private static final String SHARING_MSG = "Sharing.Sending";
  private static final String UPLOADING_MSG = "Sharing.Uploading";
  private static final String WAITING_MSG = "Sharing.Waiting";
  private static final String FINISHED_MSG = "Sharing.FinishedSending";
  private static final String UNABLE_TO_SEND_MSG = "Sharing.UnableToSend";
  private static final String ACCEPTING_MSG = "Sharing.Accepting";
  private static final String REQUESTING_FULL_MSG = "Sharing.RequestingFull";
  private static final String APPLYING_CHANGES_MSG = "Sharing.ApplyingChanges";
  private static final String DONE_APPLYING_MSG = "Sharing.DoneApplyingChanges";
  private static final String INSTALLING_MSG = "Sharing.InstallingNew";
  private static final String INSTALL_CANCELLED_MSG = "Sharing.InstallCancelled";
  private static final String RECV_AND_RETURN_MSG = "Sharing.RecvAndReturn";
  private static final String RECV_AND_COMPLETE_MSG = "Sharing.RecvAndComplete";
  private static final String SYNC_RECV_AND_COMPLETE_MSG = "Sharing.SyncRecvAndComplete";
  private static final String RECV_ERROR_MSG = "Sharing.RecvError";
  private static final String UNPACKING_MSG = "Sharing.Unpacking";
  private static final String FILES_MSG = "Sharing.Files";
  private static final String INSTALL_ERROR_MSG = "Sharing.InstallError";
  private static final String SHARED_PKG_INSTALL_MSG = "Sharing.SharedPkgInstall";
  private static final String SYNCED_PKG_INSTALL_MSG = "Sharing.SyncedPkgInstall";
  private static final String SELECT_SECTION_MSG = "Sharing.SelectSection";
  private static final String SELECT_SYNC_SECTION_MSG = "Sharing.SelectSyncSection";
  private static final String NO_SECTIONS_MSG = "Sharing.NoSections";
  private static final String VERSION_CONFLICT_MSG = "Sharing.VersionConflict";
  private static final String UNABLE_TO_SEND_LONG_MSG = "Sharing.UnableToSendLong";
  private static final String OPEN_PACKAGE_DIALOG_TITLE = "Sharing.OpenPackageDialogTitle";
  private static final String OPEN_PACKAGE_DIALOG_MSG = "Sharing.OpenPackageDialogMsg";
  static final String OF_KEY = "Sharing.Of";
  private static final String SHARE_SEND_DIALOG_TITLE = "Sharing.ShareSendDialogTitle";
  private static final String SHARE_RECV_DIALOG_TITLE = "Sharing.ShareRecvDialogTitle";
  private static final String SYNC_SEND_DIALOG_TITLE = "Sharing.SyncSendDialogTitle";
  private static final String SYNC_RECV_DIALOG_TITLE = "Sharing.SyncRecvDialogTitle";
  private static final String PREPARING_SEND_CHANGES_MSG = "Sharing.PreparingSendChanges";
  private static final String PREPARING_SYNC_CHANGES_MSG = "Sharing.PreparingSyncChanges";
  private static final String SENDING_SHARE_MSG = "Sharing.SendingShare";
  private static final String SENDING_SHARE_PROGRESS_MSG = "Sharing.SendingShareProgress";
  private static final String SENDING_SYNC_MSG = "Sharing.SendingSync";
  private static final String SENDING_SYNC_PROGRESS_MSG = "Sharing.SendingSyncProgress";
  private static final String APPLYING_SHARED_CHANGES = "Sharing.ApplyingSharedChanges";
  private static final String APPLYING_SYNCED_CHANGES = "Sharing.ApplyingSyncedChanges";
  private static final String APPLYING_QUEUED_CHANGES = "Sharing.ApplyingQueuedChanges";
  private static final String APPLYING_CHANGES_DIALOG_TITLE = "Sharing.ApplyingChangesDialogTitle";
  private static final String CANCEL_MSG = "Sharing.Cancel";
  private static final String REQUEST_SENT_MSG = "Sharing.RequestSent";
  static final String ERROR_DIALOG_TITLE = "Sharing.ErrorTitle";
  private static final String SYNC_ERROR_DIALOG_TITLE = "Sharing.SyncErrorDialogTitle";
  private static final String SHARE_ERROR_DIALOG_TITLE = "Sharing.ShareErrorDialogTitle";

  static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

  public static final String IM_TRANSPORT_IMPL =
    "com.pelnono.platform.sharing.IMTransport";
  public static final String SNAPSHOT_DIR_NAME =
    "PepperSharingSnapshots";
  public static final String PACKAGE_XML_FILE =
    "data/package.xml";
  public static final String SYNC_SETTINGS_PAGE =
    "data/Settings/Sync";  // no .xml
  public static final String PHOTOLIST_FILE =
    "photolist.xml";
  public static final String PHOTOLIST_PATH =
    "data/" + PHOTOLIST_FILE;
  public static final String PHOTOS_DIR =
    "data/photos";
  public static final String ALBUMLIST_FILE =
    "albumlist.xml";
  public static final String ALBUM_FILE_PREFIX =
    "album-";
  public static final String PENDINGQUEUE_FILE =
    "PendingChangeQueue.xml";
  public static final String PACKAGE_PPLD_FILE =
    "package.ppld";

  private static final int REQUESTID_LEN = 32;
  private static final String JAR_LINE = "<jar href=\"";

  static final String PRUNED_PAGE_HACK = ".SharingTemp-";

  private static final String SONG_XPATH = "//songURL";
  private static final String PHOTO_XPATH = "//photoFileName";

  private static final int INSTALL_OK_CODE = 0;
  private static final int INSTALL_CANCELLED_CODE = 1;
  private static final int INSTALL_ERROR_CODE = -1;

  static final String SHARING_IMPL_1_0 = "1.0";
  static final String SHARING_IMPL_1_1 = "1.1";
  static final String SHARING_IMPL_1_2 = "1.2";
  static final String SHARING_IMPL_1_3 = "1.3";
  static final String SHARING_IMPL_1_4 = "1.4";
  static final String SHARING_IMPL_VERSION = SHARING_IMPL_1_4;

  public static final int TYPE_SHARE = 0;
  public static final int TYPE_SYNC = 1;

  private GuiServicesProvider gsp;
  private AbstractPepperProgram binder = null;
  private SharingQueue requestQueue;
  private PendingChangeQueue pendingQueue;
  private List transports;
  private Vector acceptedRequests;
  static Vector syncRequests;
  private Hashtable permToSendRequests;
  private Hashtable permToRecvRequests;
  private Hashtable tempFileMap;
  private SharingChatListener chatListener;
  boolean cancelCurrentShare = false;
  static ProgressDialog progressDialog;
  private CurrentShareInfo shareInfo;
  private Hashtable requestPackageMap;

  /**
   * Constructor.
   */
  public SharingManager(AbstractPepperProgram binder)
  {
    this.binder = binder;

    requestQueue = new SharingQueue();
    transports = new ArrayList();
    acceptedRequests = new Vector();
    syncRequests = new Vector();
    permToSendRequests = new Hashtable();
    permToRecvRequests = new Hashtable();
    tempFileMap = new Hashtable();
    requestPackageMap = new Hashtable();

    gsp = ClientManager.getInstance().getGuiServicesProvider();

    File snapshotDir = getSnapshotDir();
    if (!snapshotDir.exists())
    {
      if (!snapshotDir.mkdir())
      {
        log.error("could not create snapshot directory!");
      }
    }

    try
    {
      SharingTransport imTransport = new IMTransport(binder);
      imTransport.init(this, gsp);
      transports.add(imTransport);
    }
    catch (SharingException se)
    {
      log.error("Couldn't start IM sharing transport", se);
    }

    try
    {
      SharingTransport emailTransport = new EmailTransport(binder);
      emailTransport.init(this, gsp);
      transports.add(emailTransport);
    }
    catch (SharingException e)
    {
      log.error("Couldn't start email sharing transport", e);
    }

    chatListener = new SharingChatListener(this,
                                           binder.getMessageCatalog());
    ChatService chatter = ClientManager.getInstance().getChatService();
    if (chatter != null)
    {
      chatter.addChatListener(chatListener);
    }

    //
    // Read queue from disk (create if necessary)
    //
    pendingQueue = new PendingChangeQueue();
    File pendingQueueFile = getPendingQueueFile();
    if (pendingQueueFile.exists())
    {
      try
      {
        pendingQueue.read(pendingQueueFile);
      }
      catch (java.io.IOException e)
      {
        log.error("Couldn't read pendingQueueFile " + pendingQueueFile, e);
      }
      catch (org.jdom.JDOMException e)
      {
        log.error("Couldn't read pendingQueueFile " + pendingQueueFile, e);
      }
    }

    // make sure number formatting is correct for Pepper
    NumberFormatter.setMessageCatalog(binder.getMessageCatalog());
  }

  //
  // Runnable Methods
  //
  public void run()
  {
    while (true)
    {
      SharingRequest req = requestQueue.nextRequest();

      try
      {
        if (req instanceof IncomingRequest)
        {
          doReceivePepperFile((IncomingRequest)req);
          continue;
        }
        else if (req instanceof OutgoingRequest)
        {
          doSharePackage((OutgoingRequest)req);
          continue;
        }
        else
        {
          log.error("unknown request type (" + req.getClass().getName() + ")");
        }

      }
      catch (Exception e)
      {
        log.error("Error handling request " + req, e);
      }
    }
  }

  //
  // SharingListener callback methods
  //

  /**
   * Notify the sharing manager that a package has been deleted so they can clean up; for example,
   * snapshots.
   *
   * @param packageID ID of deleted package
   */
  public void packageDeleted(String packageID)
  {
    File[] files = getSnapshotsForPackage(packageID);
    for (int count = 0; count < files.length; count++)
    {
      File file = files[count];
      if (!file.delete())
      {
        file.deleteOnExit();
      }
    }

    //
    // Delete anything on the queue for that package
    //
    String pepperHome = ClientManager.getInstance().getPepperHome();
    File homeDir = new File(pepperHome);
    synchronized (pendingQueue)
    {
      List queue = pendingQueue.getQueue();
      Iterator queueIter = queue.iterator();
      while (queueIter.hasNext())
      {
        PendingChangeQueue.QueueEntry entry = (PendingChangeQueue.QueueEntry) queueIter.next();
        if (entry.getPackageID().equals(packageID))
        {
          queueIter.remove();

          String filePath = entry.getPepperFile();
          File pepperFile = new File(homeDir, filePath);
          FileHelper.privilegedDelete(pepperFile);

          // write queue to disk
          try
          {
            pendingQueue.write(getPendingQueueFile());
          }
          catch (java.io.IOException e)
          {
            log.error("Couldn't write pendingQueueFile " + 
                      getPendingQueueFile(), e);
          }
        }
      }
    }
  }

  /**
   * Share a package (or some of its sections and pages) with a buddy.
   *
   * @param buddy destination buddy
   */
  public void sharePackage(SharingBuddy buddy, String packageID, String message, Set sections, Set pages, boolean includeExternalFiles)
  {
    if (buddy == null)
    {
      throw new IllegalArgumentException("buddy must not be null");
    }

    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (packageID.equals(""))
    {
      throw new IllegalArgumentException("packageID must not be empty");
    }

    final String buddyID = BuddyUtils.getBuddyID(buddy);

    final SharingTransport transport = getTransport(buddyID);

    String requestID = RandomStringGenerator.generateRandomString(REQUESTID_LEN);
    OutgoingPartialRequest outReq = new OutgoingPartialRequest(buddyID, requestID, false, packageID, true,
                                      false, false, includeExternalFiles, sections, pages);
    permToSendRequests.put(requestID, outReq);

    chatListener.addRequest(buddyID, requestID);
    final String packageName = gsp.getPackageAttr(packageID, "name");
    Thread worker = new Thread(new Runnable()
    {
      public void run()
      {
        transport.sendRequest(buddyID, requestID, packageID, packageName,
                              message);
      }
    });
    worker.start();

    // inform user that request has been sent
    gsp.writeStatus(binder.getMessageCatalog().
                    getMessage(REQUEST_SENT_MSG, packageName), true, false);
  }

  /**
   * Sync a package with a buddy.
   *
   * @param buddy destination buddy
   * @param password password to be used for this sync
   */
  public void syncPackage(SharingBuddy buddy, String packageID,
    String password)
  {
    if (buddy == null)
    {
      throw new IllegalArgumentException("buddy must not be null");
    }

    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (packageID.equals(""))
    {
      throw new IllegalArgumentException("packageID must not be empty");
    }

    if (password == null)
    {
      throw new IllegalArgumentException("password must not be null");
    }

    final String buddyID = BuddyUtils.getBuddyID(buddy);

    final SharingTransport transport = getTransport(buddyID);

    String requestID = RandomStringGenerator.generateRandomString(REQUESTID_LEN);
    OutgoingRequest outReq = new OutgoingRequest(buddyID, requestID, true, packageID,
                                                 true, false, true, true);
    permToSendRequests.put(requestID, outReq);
    syncRequests.add(requestID);

    Snapshot snap = getSnapshot(buddyID, packageID);

    final int lastSequence = snap.getRecvSequence();

    // Encrypt it
    final String hashedPass = Roaster.roast(password);

    Thread worker = new Thread(new Runnable()
    {
      public void run()
      {
        transport.syncRequest(buddyID, requestID, packageID, hashedPass,
                               lastSequence);
      }
    });
    worker.start();
  }

  /**
   * Accept a share request and tell the sender to go ahead.
   */
  public void acceptPackage(String requestID)
  {
    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    // remove the request and get the buddy id
    String buddyID = (String) permToRecvRequests.remove(requestID);

    if (buddyID == null)
    {
      log.error("Warning: request mapped to null buddy");
      return;
    }

    final String packageID = (String) requestPackageMap.remove(requestID);
    if (packageID == null)
    {
      log.error("Package not found for request");
      return;
    }

    // keep track of the accepted id
    acceptedRequests.add(requestID);

    final String finalBuddyID = buddyID;
    final SharingTransport transport = getTransport(buddyID);

    // ask for permission to share for real
    Snapshot snap = getSnapshot(buddyID, packageID);
    final int lastSequence = snap.getRecvSequence();

    Thread worker = new Thread(new Runnable()
    {
      public void run()
      {
        transport.sendResponse(finalBuddyID, requestID, true, lastSequence);
      }
    });
    worker.start();
  }

  /**
   * The ShareInfo objects contain information about how many times
   * the package has been shared w/ any subscribers
   *
   * @param packageID ID of package to share
   * @param buddies users to (possibly) share w/
   * @return ShareInfo objects describing the number of times the package has been shared with any subscribers
   */
  public ShareInfo[] getShareInfo(String packageID, SharingBuddy[] buddies)
  {
    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (buddies == null)
    {
      throw new IllegalArgumentException("buddies must not be null");
    }

    ShareInfo[] shareInfos = new ShareInfo[buddies.length];
    for (int count = 0; count < buddies.length; count++)
    {
      SharingBuddy buddy = buddies[count];
      Snapshot snap = getSnapshot(BuddyUtils.getBuddyID(buddy), packageID);
      shareInfos[count] = snap;
    }
    return shareInfos;
  }

  /**
   * Receive a .pepper file.  After this method, the file should be merged
   * into the system.
   *
   * @param file .pepper file
   */
  public void receivePepperFile(String buddyID, String requestID, File file,
                                boolean reciprocate)
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (file == null)
    {
      throw new IllegalArgumentException("file must not be null");
    }

    if (!file.exists())
    {
      throw new IllegalArgumentException("file " + file + " must exist on disk");
    }

    log.info("received pepper file");

    IncomingRequest inReq = new IncomingRequest(buddyID, requestID, reciprocate,
                                                file, false);

    requestQueue.addReceiveRequest(inReq);
  }

  /**
   * Receive a request to send a pepper file or receive file (sync)
   *
   * @param buddyID Address of buddy sending the request.  For email transport,
   *                this will be like "someone@mail.example"
   * @param requestID An ID that can be used to send a response back to the buddy
   * @param packageID The ID string of the package that is requested to be sent
   * @param packageName Name of the package in question
   * @param message Text message to display to user in recv. dialog
   */
  public void sendRequest(String buddyID, String requestID, String packageID,
                           String packageName, String message)
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    if (message == null)
    {
      throw new IllegalArgumentException("message must not be null");
    }

    // keep track of the request
    permToRecvRequests.put(requestID, buddyID);

    // keep track of the package
    requestPackageMap.put(requestID, packageID);  
  }

  /**
   * Receive a response to a request indicating whether permission was granted
   * or not.  If the permission was granted and this was issued in response
   * to a sync request, then a sync will commence.
   *
   * @param buddyID Address of the buddy who's responding to the request
   * @param requestID Request assigned ID.  This number is issued on send request
   * @param permGranted Did the buddy grant permission
   * @param lastSequence the receive sequence number last recorded by the remote host
   */
  public void sendResponse(final String buddyID, String requestID, final boolean permGranted, final int lastSequence)
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    OutgoingRequest outReq = (OutgoingRequest)permToSendRequests.remove(requestID);
    chatListener.removeRequest(buddyID);

    if (outReq == null)
    {
      log.error("received permission to send package, but we never asked for permission (requestID: " + requestID + ")");
      return;
    }

    if (permGranted)
    { // package request granted, or sync request granted
      // proceed with the request
      log.info("got permission to send package");

      Snapshot snap = getSnapshot(buddyID, outReq.getPackageID());

      boolean optimize = false;
      // if the send_sequence is the same as last_sequence then
      // we can send an incremental pepper file
      // if the last_sequence is -1 then it's a new buddy, so we always have to
      // do a full package.
      if (snap.getSendSequence() == lastSequence)
      {
        optimize = true;
      }

      outReq.setOptimize(optimize);

      requestQueue.addSendRequest(outReq);
    }
    else
    {
      gsp.writeStatus(binder.getMessage(SHARE_PERM_DENIED_MSG));
    }
  }

  /**
   * Receives a synchronization permission request including an encrypted password.  If the
   * password matches what the user has set then it will be automatically authenticated.
   *
   * @param buddyID buddy requesting permission
   * @param requestID identifier for this specific request
   * @param packageID ID of package user wishes to sync
   * @param encryptedPassword the password encrypted w/ a one-way hash
   * @param lastSequence sequence number for the last transfer executed by the remote user
   */
  public void syncRequest(final String buddyID, String requestID,
                           final String packageID, String encryptedPassword,
                           final int lastSequence)
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    final SharingTransport transport = getTransport(buddyID);

    if (authenticate(encryptedPassword))
    {
      // auto grant permission
      acceptedRequests.add(requestID);

      Snapshot snap = getSnapshot(buddyID, packageID);

      boolean optimize = false;

      // see if we have the package yet (if so, then we might be able
      // to use a small changeset)
      boolean packageExists = binder.getContentSectionPage().containsPackage(packageID);
      if (!packageExists || snap.getSendSequence() == lastSequence)
      {
        optimize = true;
      }

      OutgoingRequest outReq = new OutgoingRequest(buddyID, requestID, false,
                                                   packageID, optimize,
                                                   false, true, true);
      permToSendRequests.put(requestID, outReq);

      // if this is the first time we've been updated
      // then ask the other side for everything
      int lastRecvSequence = snap.getRecvSequence();
      if (!packageExists)
      {
        lastRecvSequence = -1;
      }

      transport.syncResponse(buddyID, requestID, true, lastRecvSequence);

      shareInfo = new CurrentShareInfo();
      shareInfo.transport = transport;
      shareInfo.request = outReq;

      if (progressDialog != null)
      {
        throw new IllegalStateException("Progress dialog should be null");
      }
      final String dialogTitle = binder.getMessageCatalog().getMessage(SYNC_RECV_DIALOG_TITLE, buddyID);
      progressDialog = createProgressDialog(dialogTitle);

      // update dialog
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          String info = binder.getMessageCatalog().getMessage(
                                                              WAITING_MSG, 1, 5);
          progressDialog.setInfoMessage(info);
          progressDialog.setStatusMessage("");
          progressDialog.getProgressBar().setIndeterminate(true);
        }
      });

    }
    else
    { // rejected
      transport.syncResponse(buddyID, requestID, false, -1);
    }
  }

  /**
   * Receive a response to a sync request (2-way sharing) indicating whether
   * permission was granted. This prepares the system to receive files for
   * a sync.
   * We will have stored this as a transaction requiring us to reply with
   * our changeset as well.
   *
   * @param buddyID buddy we're syncing w/
   * @param requestID request assigned ID.  This number is issued on send request
   * @param permGranted did the buddy approve this sync
   * @param lastSequence the `send sequence` last recorded by the remote user
   */
  public void syncResponse(final String buddyID, final String requestID, final boolean permGranted, final int lastSequence)
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    OutgoingRequest outReq = (OutgoingRequest)permToSendRequests.remove(requestID);

    if (outReq == null)
    {
      log.error("received permission to sync package, but we never asked for permission (requestID: " + requestID + ")");
      return;
    }

    if (permGranted)
    { // package request granted, or sync request granted
      // proceed with the request
      log.info("got permission to sync package");

      Snapshot snap = getSnapshot(buddyID, outReq.getPackageID());

      boolean optimize = false;
      // if the last_sequence is -1 then it's a new buddy, so we always have to
      // do a full package.
      if (snap.getSendSequence() == lastSequence)
      {
        optimize = true;
      }

      outReq.setOptimize(optimize);

      requestQueue.addSendRequest(outReq);

      // remember the request so when we receive a file, we know what to do with it
      acceptedRequests.add(requestID);
    }
    else
    {
      gsp.writeStatus(binder.getMessage(SYNC_PERM_DENIED_MSG));
    }
  }

  /**
   * Open a local pepper file (from an external file source)
   *
   * This is very similar to a normal receive (same requestQueue processing),
   * the only difference is the unpacking process
   *
   * @param file Pepper file
   */
  public void openLocalPepperFile(File file)
  {
    if (file == null)
    {
      throw new IllegalArgumentException("file must not be null");
    }

    if (!file.exists())
    {
      throw new IllegalArgumentException("file " + file + " must exist on disk");
    }

    PepperFile pepperFile = new PepperFile();
    try
    {
      pepperFile.load(file);
    }
    catch (IOException e)
    {
      log.error("Couldn't open pepper file " + file, e);
      return;
    }
    catch (UnsupportedFormatException e)
    {
      gsp.writeStatus(binder.getMessage(VERSION_CONFLICT_MSG));
      return;
    }

    String sender = pepperFile.getSenderName();

    // if there's no info on who sent this then it
    // can't be used (we can't automatically set ownership on it)
    if (sender == null)
    {
      throw new IllegalArgumentException("file must contain sender's name");
    }

    String requestID = RandomStringGenerator.generateRandomString(REQUESTID_LEN);

    acceptedRequests.add(requestID);

    IncomingRequest inReq = new IncomingRequest(sender, requestID, false, file, true);
    requestQueue.addReceiveRequest(inReq);
  }

  /**
   * Resend a full package to a buddy in case they had a problem receiving files
   * Previously a Send/Sync request by the other buddy must have been received
   * already, otherwise the send will proceed as a normal share.
   *
   * @param buddyID buddy we've sent files to successfully
   * @param requestID request assigned ID.  This number is issued on send request
   * @param packageID package ID to be sent
   */
  public void requestPackage(String buddyID, String requestID, String packageID)
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (packageID.equals(""))
    {
      throw new IllegalArgumentException("packageID must not be empty");
    }

    Snapshot snap = getSnapshot(buddyID, packageID);

    if (snap.getSendSequence() > 0)
    {
      boolean reciprocate = false;
      if (acceptedRequests.contains(requestID))
      {
        reciprocate = true;
      }

      boolean sync = reciprocate;
      boolean includeExternalFiles = snap.isIncludeExternalFiles();

      OutgoingRequest outReq = new OutgoingRequest(buddyID, requestID,
                                                   reciprocate, packageID, false, true, sync, includeExternalFiles);

      requestQueue.addSendRequest(outReq);
    }
    else
    {
      // we can't ask for a package that is brand new to our system - it's never existed
      log.error("Cannot request a package that you haven't been given already");
    }
  }

  /**
   * This status message will only be displayed if we're not in the middle
   * of cancelling a package
   *
   * @param message message to display
   */
  public void showStatusMessage(String message)
  {
    if (!cancelCurrentShare)
    {
      gsp.writeStatus(message);
    }
  }

  /**
   * Indicate to the manager that a package has been received
   *
   * @param requestID corresponds to a send requested ID that was given to a transport earlier.
   */
  public void packageReceived(String requestID)
  {
    //
    // Clean up temp files
    //
    String packageID = (String)tempFileMap.remove(requestID);
    if (packageID != null)
    {
      File baseDir = getPackageBaseDir(packageID);
      cleanTempFiles(baseDir, requestID);
    }

    // update dialog
    if (shareInfo.request.isReciprocate())
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          String info = binder.getMessageCatalog().getMessage(
                                                              WAITING_MSG, 3, 5);
          progressDialog.setInfoMessage(info);
          progressDialog.setStatusMessage("");
          progressDialog.getProgressBar().setValue(0);
          progressDialog.getProgressBar().setIndeterminate(true);
        }
      });
    }
    else
    {
      closeProgressDialog();
    }
  }

  /**
   * Called when one side decides to cancel the whole operation.
   * This could take place by receiving an error message while
   * receiving or sending.
   *
   * @param buddyID ID of buddy we've been sharing w/
   * @param requestID corresponds to a send requested ID that was given to a transport earlier.
   * @param reason the reason for the cancellation.  May be null.
   */
  public void cancel(String buddyID, String requestID, String reason)
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    // clean up any requests
    acceptedRequests.remove(requestID);
    syncRequests.remove(requestID);
    permToSendRequests.remove(requestID);
    permToRecvRequests.remove(requestID);
    requestPackageMap.remove(requestID);

    // cancel the current shareinfo if that's what they're
    // referring to.
    if (shareInfo != null
        && shareInfo.request.getRequestID().equals(requestID))
    {
      cancelCurrentShare(false);
      if (reason != null)
      {
        showErrorDialog(reason, true);
      }
      else
      {
        log.info("No reason for cancellation, assuming user did it");
      }
    }
  }

  //
  // Public methods
  //

  /**
   * Get the message catalog
   */
  protected MessageCatalog getMessageCatalog()
  {
    return binder.getMessageCatalog();
  }

  /**
   * User wants to stop the current share in progress AND cancel the request
   *
   * @param notify should we send a cancel message to the buddy
   */
  protected void cancelCurrentShare(boolean notify)
  {
    cancelCurrentShare = true;
    if (shareInfo != null)
    {
      final String requestID = shareInfo.request.getRequestID();

      acceptedRequests.remove(requestID);
      syncRequests.remove(requestID);
      permToSendRequests.remove(requestID);
      permToRecvRequests.remove(requestID);
      requestPackageMap.remove(requestID);

      if (notify)
      {
        final SharingTransport transport = shareInfo.transport;

        if (transport != null)
        {
          final String buddyID = shareInfo.request.getBuddyID();
          Thread worker = new Thread(new Runnable()
          {
            public void run()
            {
              transport.cancelShare(buddyID, requestID);
            }
          }
          );
          worker.start();
        }
      }

      try
      {
        Thread.sleep(200);
      }
      catch (InterruptedException e)
      {
        // do nothing :)
      }


      ServerHelper.cancelTransfer(requestID);
    }
    else
    {
      log.error("CurrentShareInfo is null");
    }

    closeProgressDialog();
    shareInfo = null;
  }

  //
  // Action classes and handlers
  //
  class CancelShareAction extends AbstractAction
  {
    public CancelShareAction(String label)
    {
      super(label);
    }

    public void actionPerformed(ActionEvent ignored)
    {
      cancelCurrentShare(true);
    }
  }

  /**
   * Create a new progress dialog and display it.  For best results, the dialog
   * should be closed with a call to closeProgressDialog().
   *
   * This call may take place from any thread but the dialog should only be accessed
   * from the event thread.
   */
  public ProgressDialog createProgressDialog(String title)
  {
    final ProgressDialog progressDialog = new ProgressDialog(
                                                             gsp.getMainFrame(),
                                                             title,
                                                             true,
                                                             binder.getMessageCatalog(),
                                                             new CancelShareAction(binder.getMessage(CANCEL_MSG)),
                                                             null,
                                                             true);

    //
    // Size and position
    //
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(gsp.getMainFrame());
        progressDialog.show();
      }
    });

    return progressDialog;
  }

  /**
   * Close the progress dialog on the event thread from any caller thread
   */
  public void closeProgressDialog()
  {
    if (progressDialog != null)
    {
      Runnable runner = new Runnable()
      {
        public void run()
        {
          if (progressDialog.getProgressBar() != null)
          {
            progressDialog.getProgressBar().setIndeterminate(false);
          }
          progressDialog.setVisible(false);
          progressDialog.dispose();
          progressDialog = null;
        }
      };

      try
      {
        if (SwingUtilities.isEventDispatchThread())
        {
          runner.run();
        }
        else
        {
          SwingUtilities.invokeAndWait(runner);
        }
      }
      catch (InterruptedException e)
      {
        // ignore
      }
      catch (InvocationTargetException e)
      {
        log.error("Exception closing dialog", e);
      }
    }
  }

  //
  // Protected methods
  //

  /**
   * Create a .pepper file and send it to the given buddy.
   *
   * @param req send request
   */
  protected void doSharePackage(OutgoingRequest req)
  {
    String buddyID = req.getBuddyID();
    String packageID = req.getPackageID();
    boolean optimize = req.isOptimize();
    String requestID = req.getRequestID();
    boolean reciprocate = req.isReciprocate();
    boolean sync = req.isSync();
    boolean resend = req.isResend();
    boolean includeExternalFiles = req.isIncludeExternalFiles();

    //
    // initialize transport before try block
    //
    SharingTransport transport = null;

    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (packageID.equals(""))
    {
      throw new IllegalArgumentException("packageID must not be empty");
    }

    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    if (!sync && reciprocate)
    {
      throw new IllegalArgumentException("reciprocate flag true but sync flag false");
    }


    cancelCurrentShare = false;

    shareInfo = new CurrentShareInfo();
    shareInfo.request = req;

    if (resend)
    {
      gsp.writeStatus(binder.getMessage(RESENDING_MSG));
    }
    else
    {
      gsp.writeStatus(binder.getMessage(SHARING_MSG));

      if (!sync)
      {
        // non-sync (share) request
        transport = getTransport(buddyID);
        transport.sendStatusMessage(buddyID, binder.getMessage(PREPARING_MSG));
      }
    }

    //
    // Set progress dialog's title
    //
    if (sync == reciprocate)
    {
      // either sync/sync or share/share
      if (resend)
      {
        // a dialog might already be up
        if (sync)
        {
          if (progressDialog == null)
          { // something's not right
            throw new IllegalStateException("Progress dialog shouldn't be null");
          }
        }
        else
        {
          progressDialog = createProgressDialog("ResendProgress");
        }
      }
      else
      {// there should be no progress dialog in this case
        if (progressDialog != null)
        {
          throw new IllegalStateException("Progress dialog should be null");
        }
        else if (sync)
        {
          String title = binder.getMessageCatalog().getMessage(SYNC_SEND_DIALOG_TITLE, buddyID);
          progressDialog = createProgressDialog(title);
        }
        else
        {
          String title = binder.getMessageCatalog().getMessage(SHARE_SEND_DIALOG_TITLE, buddyID);
          progressDialog = createProgressDialog(title);
        }
      }
    }
    else
    {
      if (progressDialog == null)
      {// there should be a progress dialog in this case
        throw new IllegalStateException("Progress dialog shouldn't be null");
      }
    }

    try
    {
      savePackage(packageID); // if program running, save data

      //
      // Get package on disk
      //
      File packageBaseDirFile = getPackageBaseDir(packageID);
      if (!packageBaseDirFile.exists())
      {
        // We cannot share a package that's not on a system
        throw new IllegalStateException("Cannot share package that doesn't exist! package: " + packageID);
      }
      else if (!packageBaseDirFile.isDirectory())
      {
        throw new IllegalStateException("Package base dir not a directory! package: " +
                                        packageID);
      }

      //
      // Spin up a new request
      //
      Snapshot snap = getSnapshot(buddyID, packageID);

      // up the sequence count
      snap.setSendSequence(snap.getSendSequence() + 1);

      // if this is the first time we're sending then
      // we know the other side can't be updated properly
      // so we'll send the entire kitchen.
      if (snap.getSendSequence() == 1 && snap.getRecvSequence() == 0)
      {
        optimize = false;
      }

      //
      // Initialize transport
      //

      String localUser = null;

      transport = getTransport(buddyID);
      shareInfo.transport = transport;

      if (transport instanceof IMTransport)
      {
        localUser = IMTransport.getLocalUsername(buddyID);
      }
      else if (transport instanceof EmailTransport)
      {
        MailAccounts.reload();
        localUser = MailAccounts.getDefaultLocalAddress();
      }

      String packageName = gsp.getPackageAttr(packageID, "name");

      //
      // Create pepper file
      //
      PepperFile pepperFile = new PepperFile();
      pepperFile.setPackageID(packageID);
      pepperFile.setSequenceNum(snap.getSendSequence());
      pepperFile.setFullPackage(!optimize);  // optimize = inverse of full package
      pepperFile.setSenderName(localUser);
      pepperFile.setSenderIsOwner(isLocallyOwned(packageID, packageBaseDirFile));
      pepperFile.setPackageName(packageName);

      shareInfo.pepperFile = pepperFile;

      if (cancelCurrentShare)
      {// quit right away
        return;
      }

      // update dialog
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          String message;
          if (sync)
          {
            if (reciprocate)
            {
              message = binder.getMessageCatalog().getMessage(
                                                              PREPARING_SYNC_CHANGES_MSG, 1, 5);
            }
            else
            {
              message = binder.getMessageCatalog().getMessage(
                                                              PREPARING_SYNC_CHANGES_MSG, 4, 5);
            }
          }
          else
          {
            message = binder.getMessageCatalog().getMessage(
                                                            PREPARING_SEND_CHANGES_MSG, 1, 2);
          }
          progressDialog.setInfoMessage(message);
          progressDialog.setStatusMessage("");
          progressDialog.getProgressBar().setValue(0);
        }
      });

      Set filePairs = null;
      Set sections = null;
      Set pages = null;

      if (req.isResend())
      { // re-sending previous batch
        AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage(packageID);
        if (prog == null)
        {
          throw new IllegalStateException("Program must be running to resend files");
        }

        sections = getSectionsForResend(snap, prog);
        pages = getPagesForResend(snap, prog);
      }
      else if (req instanceof OutgoingPartialRequest)
      {
        OutgoingPartialRequest partReq = (OutgoingPartialRequest)req;
        sections = partReq.getSections();
        pages = partReq.getPages();
      }

      if (cancelCurrentShare)
      {// quit right away
        return;
      }

      //
      // Get files for send
      //
      // update dialog
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          progressDialog.getProgressBar().setValue(33);
        }
      });

      filePairs = getFileNVsForSend(sections, pages, packageID, includeExternalFiles, requestID);

      if (cancelCurrentShare)
      {// quit right away
        return;
      }

      // update dialog
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          progressDialog.getProgressBar().setValue(66);
        }
      });

      //
      // Synchronize
      //
      synchronizeForSend(snap, pepperFile, optimize, filePairs);

      if (cancelCurrentShare)
      {// quit right away
        return;
      }

      // update dialog
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          progressDialog.getProgressBar().setValue(100);
        }
      });

      // update dialog
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          String message;
          if (sync)
          {
            if (reciprocate)
            {
              message = binder.getMessageCatalog().getMessage(
                                                              SENDING_SYNC_MSG, 2, 5);
            }
            else
            {
              message = binder.getMessageCatalog().getMessage(
                                                              SENDING_SYNC_MSG, 5, 5);
            }
          }
          else
          {
            message = binder.getMessageCatalog().getMessage(
                                                            SENDING_SHARE_MSG, 2, 2);
          }
          progressDialog.setInfoMessage(message);
          progressDialog.setStatusMessage("");
          progressDialog.getProgressBar().setValue(0);
        }
      });

      //
      // Send file
      //
      SharingProgressListener progressListener =
        new SharingProgressListener(progressDialog, binder.getMessage(OF_KEY));

      String message;
      if (sync)
      {
        if (reciprocate)
        {
          message = binder.getMessage(SENDING_SYNC_PROGRESS_MSG);
        }
        else
        {
          message = binder.getMessage(SENDING_SYNC_PROGRESS_MSG);
        }
      }
      else
      {
        message = binder.getMessage(SENDING_SHARE_PROGRESS_MSG);
      }
      progressListener.setVerb(message);
      progressListener.setUnits("NumberFormatter.UseNumberFormatterBytes");

      final long approxSize = pepperFile.getSize();

      // notify of size
      progressListener.setMax(approxSize);

      if (transport.sendPepperFile(buddyID, requestID, pepperFile,
                                   progressListener, reciprocate, approxSize))
      {
        try
        { // sent correctly

          // update the snapshot's last send time
          snap.setLastSendTime(System.currentTimeMillis());

          //
          // Save flags for resend
          //
          snap.setIncludeExternalFiles(includeExternalFiles);

          Set sectionIDs = getIDsFromSections(sections);
          snap.setLastBatchSections(sectionIDs);

          Set pageIDs = getIDsFromPages(pages);
          snap.setLastBatchPages(pageIDs);

          // save snapshot
          snap.write(getSnapshotFile(buddyID, packageID));
        }
        catch (java.io.IOException e)
        {
          log.error("Couldn't save snapshot " + snap, e);
        }

        if (!reciprocate)
        { // wallpaper the screen
          gsp.writeStatus(binder.getMessage(FINISHED_MSG));
        }
      }
      else
      {// didn't send, let gsp know
        String msg = binder.getMessageCatalog().getMessage(UNABLE_TO_SEND_MSG, packageID, buddyID);
        gsp.writeStatus(msg);

        if (!sync)
        { // notify buddy that we couldn't send properly
          transport.sendMessage(buddyID, binder.getMessage(UNABLE_TO_SEND_LONG_MSG));
        }
      }
    }
    catch (Exception e)
    {
      log.error("Error sharing package", e);

      String msg = binder.getMessageCatalog().getMessage(UNABLE_TO_SEND_MSG, packageID, buddyID);
      gsp.writeStatus(msg);

      // show a more permanent dialog
      showErrorDialog(msg, sync);

      if (transport != null && !sync)
      { // notify buddy that we couldn't send properly
        transport.sendMessage(buddyID, binder.getMessage(UNABLE_TO_SEND_LONG_MSG));
      }
    }
    finally
    {
      //
      // Close the progress dialog
      //
      if (!sync && !reciprocate)
      { // close share dialogs where appropriate
        closeProgressDialog();
      }
    }
  }

  /**
   * Process a file that was received over the transport.
   * If the buddy id is in the acceptedRequests queue.
   * Received version must match the snapshot's internal version.
   *
   * @param req Incoming receive request
   */
  protected void doReceivePepperFile(IncomingRequest req)
  {
    if (req == null)
    {
      throw new IllegalArgumentException("req must not be null");
    }

    String buddyID = req.getBuddyID();
    File file = req.getPepperFile();
    String requestID = req.getRequestID();
    boolean reciprocate = req.isReciprocate();
    boolean quiet = req.isQuiet();

    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (file == null)
    {
      throw new IllegalArgumentException("file must not be null");
    }

    if (!file.exists())
    {
      throw new IllegalArgumentException("file " + file + " must exist on disk");
    }

    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    //
    // Make sure that the buddy wants to send us this file
    //
    if (acceptedRequests.remove(requestID))
    {
      // this guy wants to send us his package - we must have granted him permission
      log.debug("buddy is sending us package with permission");
    } 
    else 
    {
      FileHelper.privilegedDelete(file);
      log.error("buddy wants to send us package  but didn't ask permission");
      return;
    }

    if (reciprocate && !permToSendRequests.containsKey(requestID))
    { // if this is true then there's a bug -
      // other side wants us to send, but they shouldn't
      // be allowed to send us a changeset
      log.error("Other system wants a changeset for two-way sync but isn't entitled to one!");
      FileHelper.privilegedDelete(file);
      return;
    }

    shareInfo = new CurrentShareInfo();
    shareInfo.request = req;

    boolean sync = syncRequests.remove(requestID) || reciprocate;

    SharingTransport transport = getTransport(buddyID);
    shareInfo.transport = transport;

    // update dialog
    if (quiet)
    {
      String title = binder.getMessageCatalog().getMessage(APPLYING_CHANGES_DIALOG_TITLE, buddyID);
      progressDialog = createProgressDialog(title);
    }
    else if (sync)
    {
      if (progressDialog == null)
      {// something's wrong 
        throw new IllegalStateException("ProgressDialog shouldn't be null");
      }
    }
    else
    {
      if (progressDialog != null)
      {// something's wrong
        throw new IllegalStateException("ProgressDialog should be null");
      }
      String title = binder.getMessageCatalog().getMessage(SHARE_RECV_DIALOG_TITLE, buddyID);                
      progressDialog = createProgressDialog(title);
    }
    final boolean finalReciprocate = reciprocate;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        String message;
        if (sync)
        {
          if (finalReciprocate)
          {
            message = binder.getMessageCatalog().getMessage(
                                                            APPLYING_SYNCED_CHANGES, 3, 5);
          }
          else
          {
            message = binder.getMessageCatalog().getMessage(
                                                            APPLYING_SYNCED_CHANGES, 5, 5);
          }
        }
        else if (quiet)
        {
          message = binder.getMessage(APPLYING_QUEUED_CHANGES);
        }
        else
        {
          message = binder.getMessageCatalog().getMessage(
                                                          APPLYING_SHARED_CHANGES, 2, 2);
        }
        progressDialog.setInfoMessage(message);
        progressDialog.setStatusMessage("");
        progressDialog.getProgressBar().setValue(0);
      }
    });

    cancelCurrentShare = false;

    gsp.writeStatus(binder.getMessage(ACCEPTING_MSG));

    if (!quiet)
    {
      transport.sendStatusMessage(buddyID, binder.getMessage(ACCEPTING_MSG));
    }

    try
    {
      PepperFile pepperFile = new PepperFile();
      shareInfo.pepperFile = pepperFile;
      pepperFile.load(file);

      String packageID = pepperFile.getPackageID();

      Snapshot snap = getSnapshot(buddyID, packageID);

      if (!isSnapshotSequenceInOrder(pepperFile, buddyID, packageID, snap))
      { // received sequence must be snapshot's sequence + i
        // e.g. if we have changes 1 thru 3 then the last recv seq must be 3
        //      we receive changes 4 thru 6, requires that the snapshot's last recv seq == 3
        //      if they don't match, dump the package and request the full package
        requestFullPackage(buddyID, requestID, packageID, transport, file);
        return;
      }

      boolean packageExists = binder.getContentSectionPage().containsPackage(packageID);

      if (packageExists)
      {
        log.debug("found package: " + packageID + " on disk");
      }
      else if (!pepperFile.isFullPackage())
      {
        // we don't have enough data to process an update
        // request a new full copy
        requestFullPackage(buddyID, requestID, packageID, transport, file);
        return;
      }

      //
      // See if we can open up the .pepper file
      //

      File tempUnpackDir = null;

      if (file.isDirectory())
      {
        // a directory, no need to unpack
        tempUnpackDir = file;
      }
      else
      {
        //
        // Create a temp dir for the unpacking
        //
        tempUnpackDir = FileUtils.getTempDir();

        //
        // Set up progress listener
        //
        ProgressListener progListener = new SharingProgressListener(gsp, binder.getMessage(OF_KEY));

        progListener.setVerb(binder.getMessage(UNPACKING_MSG));
        progListener.setUnits(binder.getMessage(FILES_MSG));

        try
        {
          PepperFile.unpack(file, tempUnpackDir, progListener);
        }
        catch (IOException e)
        {
          throw new SharingException("Couldn't unpack .pepper file because of " + e.getMessage());
        }
      }

      int installed = INSTALL_OK_CODE;
      if (!packageExists)
      {
        closeProgressDialog();
        gsp.writeStatus(binder.getMessage(INSTALLING_MSG));
        installed = installPackage(buddyID, tempUnpackDir, packageID, snap,
                                   pepperFile, requestID, sync);
      }

      // if we've been cancelled then we'll abort here
      // if we're still running then install the package
      if (installed == INSTALL_OK_CODE)
      {
        gsp.writeStatus(binder.getMessage(APPLYING_CHANGES_MSG));
        updatePackage(buddyID, tempUnpackDir, packageID, snap,
                      pepperFile, requestID, sync);
        gsp.writeStatus(binder.getMessage(DONE_APPLYING_MSG));
      }

      //
      // Clean up
      //
      if (!file.isDirectory() || installed != INSTALL_OK_CODE)
      { // only delete leftover temp unpacked dir
        // if we unpacked/created one
        FileHelper.privilegedDelete(file);
        if (installed != INSTALL_OK_CODE)
        {
          FileHelper.privilegedDelete(tempUnpackDir);
        }
      }

      //
      // do we send a sync changeset?
      //
      if (reciprocate && installed == INSTALL_OK_CODE && packageExists)
      {
        gsp.writeStatus(binder.getMessage(RECV_AND_RETURN_MSG));
        transport.sendStatusMessage(buddyID, binder.getMessage(RECV_AND_RETURN_MSG));

        OutgoingRequest outReq = (OutgoingRequest)permToSendRequests.remove(requestID);
        requestQueue.addSendRequest(outReq);
      }
      else
      {
        if (reciprocate)
        {
          transport.cancelShare(buddyID, requestID);
          closeProgressDialog();
        }

        String doneMsg;
        switch (installed)
        {
            case INSTALL_OK_CODE:
              if (!quiet)
              {
                if (sync)
                {
                  doneMsg = binder.getMessage(SYNC_RECV_AND_COMPLETE_MSG);
                }
                else
                {
                  doneMsg = binder.getMessage(RECV_AND_COMPLETE_MSG);
                }
                gsp.writeStatus(doneMsg);
                transport.sendStatusMessage(buddyID, doneMsg);
              }
              break;
            case INSTALL_CANCELLED_CODE:
              gsp.writeStatus(binder.getMessage(INSTALL_CANCELLED_MSG));
              if (!quiet)
              {
                transport.sendStatusMessage(buddyID,
                  binder.getMessage(INSTALL_CANCELLED_MSG));
              }
              break;
            default:
              gsp.writeStatus(binder.getMessage(INSTALL_ERROR_MSG));
              if (!quiet)
              {
                transport.sendStatusMessage(buddyID,
                                            binder.getMessage(INSTALL_ERROR_MSG));
              }
              break;
        }
      }
    }
    catch (UnsupportedFormatException e)
    {
      String msg = binder.getMessage(VERSION_CONFLICT_MSG);
      gsp.writeStatus(msg);

      // show a permanent dialog box
      showErrorDialog(msg, sync);

      return;
    }
    catch (Exception e)
    {
      String msg = binder.getMessage(RECV_ERROR_MSG);
      gsp.writeStatus(msg);
      log.error("Error receiving package", e);

      // show a permanent dialog box
      showErrorDialog(msg, sync);

      // if sync mode then send a cancel back to the other
      // user letting them know we've borked.
      if (reciprocate)
      {
        transport.cancelShare(buddyID, requestID);
        reciprocate = false; // assume caught exception means other guy has canceled
      }

      if (!quiet)
      {
        try
        {
          transport.sendStatusMessage(buddyID, binder.getMessage(RECV_ERROR_MSG));
        }
        catch (Exception ex)
        {
          log.error("Couldn't send failure message to " + buddyID);
        }
      }
    }
    finally
    {
      //
      // Close dialog
      //
      if (progressDialog != null && !reciprocate)
      {
        closeProgressDialog();
      }
    }
  }


  protected void showErrorDialog(final String message, final boolean sync)
  {
    // close the progress dialog
    closeProgressDialog();

    // flashdance to the event thread
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        String titleKey = sync ? SYNC_ERROR_DIALOG_TITLE
          : SHARE_ERROR_DIALOG_TITLE;
        JOptionPane.showMessageDialog(binder.getMainFrame(), message,
                                      binder.getMessage(titleKey),
                                      JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  /**
   * Update a new or existing package
   *
   * @param unpackDir unpacked package directory
   * @param packageID ID of package
   * @param snap snapshot object
   * @param pepperFile the pepper file describing the package
   * @param isSync has the user requesting this update asked to sync w/ us
   * @throws SharingException if any error occurs
   */
  protected void updatePackage(String buddyID, File unpackDir, String packageID,
                               Snapshot snap, PepperFile pepperFile,
                               String requestID, boolean isSync)
    throws SharingException
  {
    AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage(packageID);

    //
    // Change ownership of package
    //
    File packageBaseDirFile = getPackageBaseDir(packageID);
    File ppldFile = new File(packageBaseDirFile, PACKAGE_PPLD_FILE);
    updateOwner(prog, packageID, pepperFile.getSenderName(),
                pepperFile.getSenderIsOwner(), isSync,
                ppldFile, packageBaseDirFile);

    //
    // Change title of package
    //
    String title = updateTitle(packageID, pepperFile, packageBaseDirFile);

    if (prog == null)
    {
      synchronized (pendingQueue)
      {
        //
        // Write to queue so we have it later
        //
        String pepperHome = ClientManager.getInstance().getPepperHome();
        String relUnpack = FileUtils.getRelativeFilename(unpackDir, pepperHome);
        pendingQueue.addFile(packageID, relUnpack, buddyID, requestID);

        // write queue back to disk
        try
        {
          pendingQueue.write(getPendingQueueFile());
        }
        catch (java.io.IOException e)
        {
          log.error("Couldn't write pendingQueueFile " + getPendingQueueFile(), e);
        }
      }

      //
      // Program hasn't launched yet so we can't meddle with it
      // The next time it's run it'll pick up the new and improved
      // data through a call to applyQueuedChanges()
      //
      setPackageUpdated(packageID);

      if (!isSync)
      { // Ask if user wants to open pkg
        closeProgressDialog();

        String message =
          binder.getMessageCatalog().getMessage(OPEN_PACKAGE_DIALOG_MSG,
                                                new Object[]{title});
        int response = JOptionPane.showConfirmDialog(binder.getMainFrame(),
                                                       message,
                                                       binder.getMessage(OPEN_PACKAGE_DIALOG_TITLE),
                                                       JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION)
        {
          List packageList = binder.getContentSectionPage().
            findPackages(packageID, null);
          if (packageList.size() > 0)
          {
            SectionPage.PackageInfo info = (SectionPage.PackageInfo)packageList.get(0);
            String ppldURL = info.getElement().getAttributeValue("id");

            // launch it

            try
            {
              URL url = new URL(ppldURL);
              binder.getHyperlinkHelper();
              HyperlinkHelper.handlePPLDLink(url, packageID, null,
                                                         true);
            }
            catch (MalformedURLException e)
            {
              log.error("Couldn't create URL from " + ppldURL, e);
            }
          }
          else
          {
            log.error("Couldn't find package " + packageID);
          }
        }
      }
      // otw it's a sync - the package isn't playing so no need to tell the user anything
    }
    else
    {
      updateRunningPackage(buddyID, unpackDir, packageID, snap, packageBaseDirFile, pepperFile, prog);
    }
  }

  /**
   * Update a package that is running.
   *
   * @param packageBaseDirFile File location of package directory
   * @param snap Snapshot object
   * @param unpackDir File location of unpack dir
   * @param packageID Package ID
   * @param prog Program object
   */
  protected void updateRunningPackage(String buddyID, File unpackDir,
                                      String packageID, Snapshot snap,
                                      File packageBaseDirFile,
                                      PepperFile pepperFile,
                                      AbstractPepperProgram prog)
    throws SharingException
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (unpackDir == null)
    {
      throw new IllegalArgumentException("unpackDir must not be null");
    }

    if (!unpackDir.exists())
    {
      throw new IllegalArgumentException("unpackDir " + unpackDir + " must exist on disk");
    }

    if (!unpackDir.isDirectory())
    {
      throw new IllegalArgumentException("unpackDir " + unpackDir + " must be a directory");
    }

    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (packageID.equals(""))
    {
      throw new IllegalArgumentException("packageID must not be empty");
    }

    if (snap == null)
    {
      throw new IllegalArgumentException("snapshot must not be null");
    }

    if (packageBaseDirFile == null)
    {
      throw new IllegalArgumentException("packageBaseDirFile must not be null");
    }

    if (!packageBaseDirFile.exists())
    {
      throw new IllegalArgumentException(
        "packageBaseDirFile " + packageBaseDirFile + " must exist on disk");
    }

    if (pepperFile == null)
    {
      throw new IllegalArgumentException("pepperFile must not be null");
    }

    if (prog == null)
    {
      throw new IllegalArgumentException("prog must not be null");
    }

    //
    // Program is currently running
    //

    //
    // Save then reload, keeping synchronized on the page manager
    //
    PageMgr pageMgr = prog.getPageMgr();
    synchronized (pageMgr)
    {
      //
      // Save
      //
      savePackage(prog);

      //
      // Synchronize
      //
      synchronizeOnReceive(snap, packageBaseDirFile, unpackDir, prog);

      //
      // Reload package and any pages that have changed
      //
      prog.reinitData();
    }

    //
    // Save snapshot
    //
    snap.setRecvSequence(pepperFile.getSequenceNum());
    try
    {
      snap.write(getSnapshotFile(buddyID, packageID));
    }
    catch (java.io.IOException e)
    {
      log.error("Couldn't save snapshot " + snap, e);
    }

    //
    // Delete the unpack directory
    //
    FileHelper.privilegedDelete(unpackDir);
  }

  /**
   * Install a package.
   *
   * @return ret code:
   *      0 = OK install
   *      1 = user cancelled install
   *     -1 = install error
   * @throws SharingException if an install error occurs
   */
  protected int installPackage(String buddyID, File unpackDir, String packageID,
                                Snapshot snap, PepperFile pepperFile,
                                String requestID, boolean isSync)
    throws SharingException
  {
    if (buddyID == null)
    {
      throw new IllegalArgumentException("buddyID must not be null");
    }

    if (unpackDir == null)
    {
      throw new IllegalArgumentException("unpackDir must not be null");
    }

    if (!unpackDir.exists())
    {
      throw new IllegalArgumentException("unpackDir " + unpackDir + " must exist on disk");
    }

    if (!unpackDir.isDirectory())
    {
      throw new IllegalArgumentException("unpackDir " + unpackDir + " must be a directory");
    }

    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (packageID.equals(""))
    {
      throw new IllegalArgumentException("packageID must not be empty");
    }

    if (snap == null)
    {
      throw new IllegalArgumentException("snapshot must not be null");
    }

    if (pepperFile == null)
    {
      throw new IllegalArgumentException("pepperFile must not be null");
    }

    if (requestID == null)
    {
      throw new IllegalArgumentException("requestID must not be null");
    }

    //
    // Program hasn't played yet
    // Ask the user where this baby should go
    //
    File ppldFile = new File(unpackDir, "package.ppld");

    //
    // Set owner in ppld file
    //
    if (!isSync)
    {
      String owner = pepperFile.getSenderName();
      if (owner == null || owner.equals("null"))
      {
        owner = "PepperInvalidOwner";
      }

      AbstractPepperProgram.setOwnerName(ppldFile, owner, packageID);
    }

    //
    // Copy to Pepper package dir
    //

    int ret = INSTALL_ERROR_CODE;
    Section destSection = null;
    if (isSync)
    {
      destSection = binder.getRootSection();
    }
    else
    {// ask user for location
        destSection = CommonActionHelper.promptForDestination(binder,
          binder.getMessage(SHARED_PKG_INSTALL_MSG),
          binder.getMessage(SELECT_SECTION_MSG),
          binder.getMessage(NO_SECTIONS_MSG),
          2,
          null,
          false);
    }

    if (destSection == null)
    {
      // user cancel
      ret = INSTALL_CANCELLED_CODE;
    }
    else
    {
      try
      {
        ClientManager.getInstance().getPackageInstaller().installPackage(
                                                                         ppldFile.toURL(), packageID, destSection.getId());
        ret = INSTALL_OK_CODE;
      }
      catch (LaunchException e)
      {
        log.error("Error launching package from " + ppldFile, e);
      }
      catch (MalformedURLException e)
      {
        log.error("Couldn't create URL from ppldFile " + ppldFile, e);
      }
    }

    return ret;
  }

  /**
   * Apply any queued changes for this package and then strip them off the queue.
   *
   * This would happen in the event that a previous sharing operation
   * received some changes but couldn't apply them because the package wasn't
   * running yet.
   *
   * @param prog running program
   */
  public void applyQueuedChanges(String packageID, AbstractPepperProgram prog)
  {
    if (packageID == null)
    {
      throw new IllegalArgumentException("packageID must not be null");
    }

    if (packageID.equals(""))
    {
      throw new IllegalArgumentException("packageID must not be empty");
    }

    if (prog == null)
    {
      throw new IllegalArgumentException("prog must not be null");
    }

    String pepperHome = ClientManager.getInstance().getPepperHome();
    File homeDir = new File(pepperHome);

    try
    {
      synchronized (pendingQueue)
      {
        List queue = pendingQueue.getQueue();
        Iterator queueIter = queue.iterator();
        while (queueIter.hasNext())
        {
          PendingChangeQueue.QueueEntry entry = (PendingChangeQueue.QueueEntry) queueIter.next();
          if (entry.getPackageID().equals(packageID))
          {
            log.info("applying queued changes for package: " + packageID);

            String filePath = entry.getPepperFile();
            File pepperFile = new File(homeDir, filePath);

            //
            // Add to request queue
            //
            if (!pepperFile.exists())
            {
              log.error("pepper file " + pepperFile +
                        " doesn't exist, ignoring queue entry: " + entry.toString());
            }
            else
            {
              acceptedRequests.add(entry.getRequestID());
              IncomingRequest inReq = new IncomingRequest(entry.getBuddyID(),
                  entry.getRequestID(), false, pepperFile, true);
              requestQueue.addReceiveRequest(inReq);
            }

            //
            // Strip it off of queue list
            //
            queueIter.remove();

            // write queue back to disk
            try
            {
              pendingQueue.write(getPendingQueueFile());
            }
            catch (java.io.IOException e)
            {
              log.error("Couldn't write pendingQueueFile " + getPendingQueueFile(), e);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      log.error("Error applying queued changes", e);
    }
  }

  //
  // Private methods
  //

  /**
   * Get the registered transport for a buddy: email for addresses
   * containing '@', IM otherwise.
   *
   * @param buddyID ID of buddy to determine a transport type
   * @return transport if found.  Null otw.
   */
  protected SharingTransport getTransport(String buddyID)
  {
    SharingTransport transport = null;
    if (transports.size() > 0)
    {
      if (buddyID.indexOf('@') > -1)
      {
        // email transport
        for (int i = 0; i < transports.size(); i++)
        {
          SharingTransport st = (SharingTransport)transports.get(i);
          if (st instanceof EmailTransport)
          {
            transport = st;
          }
        }
      }
      else
      {
        // IM transport
        for (int i = 0; i < transports.size(); i++)
        {
          SharingTransport st = (SharingTransport)transports.get(i);
          if (st instanceof IMTransport)
          {
            transport = st;
          }
        }
      }
    }
    else
    {
      log.error("Can't share: no transports have been initialized");
    }

    if (transport == null)
    {
      log.error("Warning: getTransport returning null SharingTransport");
    }

    return transport;
  }

  /**
   * Syncs a sorted NameValue list against a snapshot.  The name field
   * looks like a relative file path.
   *
   * @param snap snapshot object to sync against
   * @param pepperFile the pepper file being created
   * @param optimize run a faster, optimized sync
   * @param filePairs set of name-value pairs containing file location/real file
   */
  protected void synchronizeForSend(Snapshot snap, PepperFile pepperFile, boolean optimize, Set filePairs)
  {
    if (filePairs == null)
    {
      throw new IllegalArgumentException("filePairs must not be null");
    }

    // get a sorted list
    Set snapset = snap.getEntries();

    Map.Entry[] snapfiles = (Map.Entry[])snapset.toArray(new Map.Entry[0]);

    NameValue[] srcfiles = (NameValue[])filePairs.toArray(new NameValue[0]);
    for (int count = 0; count < srcfiles.length; count++)
    {
      String name = srcfiles[count].getName();
      srcfiles[count].setName(name.replace('\\', '/'));
    }

    // sort it with case
    Arrays.sort(srcfiles);

    // create callback handler
    SyncOnSendCallback callback = new SyncOnSendCallback(snap, pepperFile, optimize);

    // compare
    ChangeDetector.findChanges(srcfiles, snapfiles, callback,
                               new SyncComparator(), null);
  }

  /**
   * Synchronizes the received files in unpackDir into targetDir, checking them
   * against the snapshot.  The files are assumed to have relative file paths.
   *
   * @param snap snapshot object to sync against
   * @param targetDir physical location where files will be synchronized to
   * @param unpackDir physical location where files that have been received lie
   * @param prog package instance that has a lock on targetDir
   */
  protected void synchronizeOnReceive(Snapshot snap, File targetDir, File unpackDir, AbstractPepperProgram prog)
  {
    // get a sorted list
    Set snapset = snap.getEntries();

    Map.Entry[] snapfiles = (Map.Entry[])snapset.toArray(new Map.Entry[0]);

    List unpackedFileList = FileUtils.getRecursiveDirListing(unpackDir);
    Collection unpackedColl = FileUtils.getRelativeFiles(unpackedFileList, unpackDir);

    NameValue[] unpackedFiles = (NameValue[])unpackedColl.toArray(new NameValue[0]);
    for (int count = 0; count < unpackedFiles.length; count++)
    {
      String name = unpackedFiles[count].getName();
      unpackedFiles[count].setName(name.replace('\\', '/'));
    }

    Arrays.sort(unpackedFiles);

    // create callback handler
    SyncOnReceiveCallback callback = new SyncOnReceiveCallback(snap, prog, targetDir);

    // sync
    SharingProgressListener progressListener =
      new SharingProgressListener(progressDialog, null);

    // compare
    ChangeDetector.findChanges(unpackedFiles, snapfiles, callback,
                               new SyncComparator(), progressListener);
  }

  /**
   * Get the directory where snapshots are stored.
   *
   * @return snapshot directory
   */
  protected File getSnapshotDir()
  {
    return new File(binder.getBaseDir(), SNAPSHOT_DIR_NAME);
  }

  /**
   * Get a file object representing the location of an XML snapshot.
   * This pathname is generated off the bindername's filename.
   *
   * @param userID the true address of the buddy on the IM/Email server
   * @param packageID ID of package
   * @return snapshot file
   */
  protected File getSnapshotFile(String userID, String packageID)
  {
    return fileInside(getSnapshotDir(), userID + "-" + packageID + ".xml");
  }

  /**
   * Resolve a name against a base directory, making sure the result
   * lies below that directory.
   *
   * @param baseDir directory the name is relative to
   * @param name relative name
   * @return file for the name within baseDir
   */
  private static File fileInside(File baseDir, String name)
  {
    File file = new File(baseDir, name);
    try
    {
      String basePath = baseDir.getCanonicalPath();
      if (!basePath.endsWith(File.separator))
      {
        basePath = basePath + File.separator;
      }
      if (!file.getCanonicalPath().startsWith(basePath))
      {
        throw new IllegalArgumentException("Path " + name + " is outside of " + baseDir);
      }
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Couldn't resolve path " + name);
    }
    return file;
  }

  /**
   * Get a list of snapshot files corresponding to the given
   * package ID.
   *
   * @param packageID package ID to look for
   * @return array of file objects
   */
  protected File[] getSnapshotsForPackage(String packageID)
  {
    File snapDir = getSnapshotDir();
    final String lookfor = packageID;
    File[] ret = snapDir.listFiles(new FilenameFilter()
    {
      public boolean accept(File f, String s)
      {
        return s.endsWith("-" + lookfor + ".xml");
      }
    }
    );

    return ret;
  }

  /**
   * Get the base directory where the package lives
   * @param packageID package ID to check/critique
   */
  protected static File getPackageBaseDir(String packageID)
  {
    String homedir = ClientManager.getInstance().getPepperHome();
    return fileInside(new File(homedir), packageID);
  }

  /**
   * Get the location of the pending queue file.  This file
   * contains the received changes that haven't been applied yet.
   */
  protected File getPendingQueueFile()
  {
    return new File(binder.getBaseDir(), PENDINGQUEUE_FILE);
  }

  /**
   * Create an empty snapshot object
   *
   * @param buddyID the userID of the remote buddy
   * @param packageID
   * @return new snapshot
   */
  protected Snapshot createSnapshot(String buddyID, String packageID)
  {
    Snapshot snap = new Snapshot();
    snap.setPackageID(packageID);
    snap.setRecvSequence(0);
    snap.setSendSequence(0);
    snap.setRemoteUserID(buddyID);

    return snap;
  }

  /**
   * Get an existing snapshot or create a new one.  Do not save or write to this
   * disk, just create a new empty one.
   *
   * @param buddyID the ID of the buddy to send to/recv from
   * @param packageID the id of the package involved in the update
   * @return snapshot
   */
  protected Snapshot getSnapshot(String buddyID, String packageID)
  {
    Snapshot snap = new Snapshot();

    //
    // See if there's a snapshot that already exists
    //
    File snapFile = getSnapshotFile(buddyID, packageID);
    if (snapFile.exists())
    {
      try
      {
        snap.read(snapFile);
      }
      catch (java.io.IOException e)
      {
        log.error("Could not read snapshot " + snapFile.toString() + " because of " + e.getMessage());
        snap = createSnapshot(buddyID, packageID);
      }
      catch (JDOMException e)
      {
        log.error("Could not read snapshot " + snapFile.toString() + " because of " + e.getMessage());
        snap = createSnapshot(buddyID, packageID);
      }
      catch (SharingException e)
      {
        log.error("Could not read snapshot " + snapFile.toString() + " because of " + e.getMessage());
        snap = createSnapshot(buddyID, packageID);
      }
    }
    else
    {
      snap = createSnapshot(buddyID, packageID);
    }

    return snap;
  }

  /**
   * Save the current running version of this package
   *
   * @param packageID ID of package to save (if it's running)
   */
  protected void savePackage(String packageID)
  {
    AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage(packageID);

    savePackage(prog);
  }

  /**
   * Save the current running version of this program
   *
   * @param prog the program to save  (if it's running)
   */
  protected void savePackage(AbstractPepperProgram prog)
  {
    if (prog != null)
    {
      log.debug("package " + prog.getPackageId() + " is running; saving data");

      boolean allSaved = prog.saveDataHandleErrors(false);
        if (!allSaved) {
          //We should prompt for asking what to save
        }
    }
  }

  /**
   * Check the receive sequence against the snapshot for this correspondent.
   * We return false if the last_sequence for the receive file is not exactly
   * one number up from the snapshot's sequence
   *
   * @param pepperFile pepper file we've received
   * @param buddyID id of buddy who sent the file
   * @param packageID if of package
   * @param snap snapshot object describing our internal folder's data
   * @return true if the sequence was in order, false otw
   */
  protected boolean isSnapshotSequenceInOrder(PepperFile pepperFile,
    String buddyID, String packageID, Snapshot snap)
  {
    // if it's full then we don't care about sequences
    if (pepperFile.isFullPackage())
    {
      return true;
    }

    int adjustedRecvSeq = snap.getRecvSequence();


    //
    // If we've queued any pending changes for this buddyID then
    // make some adjustments to the seq. #
    //
    AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage(packageID);
    if (prog == null)
    {
      synchronized (pendingQueue)
      {
        List queue = pendingQueue.getQueue();
        Iterator queueIter = queue.iterator();
        while (queueIter.hasNext())
        {
          PendingChangeQueue.QueueEntry entry = (PendingChangeQueue.QueueEntry) queueIter.next();
          if (entry.getPackageID().equals(packageID))
          {
            String queueBuddy = entry.getBuddyID();
            if (queueBuddy.equals(buddyID))
            {
              adjustedRecvSeq++;
            }
          }
        }
      }
    }

    boolean ret = (pepperFile.getSequenceNum() == (adjustedRecvSeq + 1));

    return ret;
  }

  /**
   * Get a file's jar names as an arraylist.  The given file better exist.
   *
   * @param src ppld file to parse for jar names
   */
  protected static List getJarNames(File src)
  {
    ArrayList ret = new ArrayList();

    BufferedReader br = null;
    try
    {
      br = new BufferedReader(new FileReader(src));
      for (String line = br.readLine(); line != null; line = br.readLine())
      {
        int index = line.indexOf(JAR_LINE);
        if (index > -1)
        {
          index += JAR_LINE.length();
          String jarname = line.substring(index, line.indexOf('"', index));
          ret.add(jarname);
        }
      }
    }
    catch (IOException e)
    {
      log.error("Couldn't read jar names from " + src, e);
    }
    finally
    {
      try
      {
        if (br != null)
        {
          br.close();
        }
      }
      catch (IOException ex1)
      {
      }
    }

    return ret;
  }

  /**
   * Get a set of pages for a particular set of sections.  A handy convenience method for
   * section sharing where we want to send the top-down hierarchy for sections
   * that correspond to a base set of sections.  Assumes the prog is loaded.
   *
   * @param sections set of sections
   * @param prog program instance corresponding to running package
   * @return set of pages including those to be pruned
   */
  protected Set getPagesFromSections(Set sections, AbstractPepperProgram prog)
  {
    Set pagesToSend = new HashSet();

    Iterator sectionIter = sections.iterator();
    while (sectionIter.hasNext())
    {
      Section section = (Section)sectionIter.next();

      //
      // Figure out all of the pages that we've nested too
      //
      if (!section.arePagesLoaded())
      {
        prog.getSectionMgr().getSectionPageMgr(section);
      }

      PageList pages = section.getPages();
      synchronized (pages)
      {
        int pagesCount = pages.size();
        for (int pageIter = 0; pageIter < pagesCount; pageIter++)
        {
          Page page = pages.getPage(pageIter);
          pagesToSend.add(page);
        }
      }

      // add the ancestors of each section page
      Page sectionPage = section.getSectionPage();
      if (sectionPage != null)
      {
        findAncestors(sectionPage, pagesToSend, prog);
      }
    }

    return pagesToSend;
  }

  /**
   * Get a set of pages that we'll need to share.  This is based on
   * the actual hierarchy of pages in the system.  The passed in set
   * will have it's elements augmented with any ancestors.
   */
  protected Set getPagesForSend(Set pages, AbstractPepperProgram prog)
  {
    // pre-create and populate
    Set pagesToSend = new HashSet(pages);

    // brute force up to all ancestor's
    // use a depth-search method to find each page's parent etc
    Iterator pageIter = pages.iterator();
    while (pageIter.hasNext())
    {
      Page page = (Page)pageIter.next();
      findAncestors(page, pagesToSend, prog);
    }

    return pagesToSend;
  }

  /**
   * Find a page's parents. Hopefully we have a path of parenthood back to the package
   *
   * @param page the page who's ancestor we wish to find
   * @param parents an set of parent and ancestor pages
   * @param prog the running package that will contain all in-memory page data
   */
  protected void findAncestors(Page page, Set parents,
                               AbstractPepperProgram prog)
  {
    // find the parent
    String pageID = page.getId();
    Page parent = prog.getParentPage(page);
    if (parent == null)
    { // null means no parent
      if (!pageID.equals("data/package"))
      {//somethings wrong
        log.error("Parent page not found for page " + pageID);
      }
    }
    else
    {
      parents.add(parent);
      // keep looking bakward
      findAncestors(parent, parents, prog);
    }
  }

  /**
   * Remove non-relevant elements from a section's page data.  Save that
   * page file to disk in a temporary location.
   *
   * @param sectionsToSend sections that correspond to send data
   * @param pagesToSend pages that correspond to send data
   * @param packageBaseDirFile the directory corresponding to the package data
   * @param packageID the string ID of the package being processed
   * @param requestID the ID assigned to this request
   * @return array of files that can be sent over the wire - including any actual nested files
   */
  protected Collection pruneSectionPages(Collection sectionsToSend,
                                       Collection pagesToSend,
                                       File packageBaseDirFile,
                                       String packageID,
                                       String requestID)
  {
    Collection files = new ArrayList();
    Iterator secIter = sectionsToSend.iterator();
    while (secIter.hasNext())
    {
      Page sectionPage = (Page)secIter.next();

      //
      // Aha, it's a bonafide section page.
      // Prune the nodes
      //
      String pageID = sectionPage.getId();
      String prunedPageID =
        pageID + PRUNED_PAGE_HACK + requestID;

      SectionPruner.pruneSectionFile(
                                       pageID, prunedPageID, pagesToSend, packageBaseDirFile, packageID);

      //
      // Remember the pruned section file
      //
      File prunedSectionFile = new File(packageBaseDirFile, prunedPageID + ".xml");
      files.add(prunedSectionFile);
    }

    tempFileMap.put(requestID, packageID); // for cleanup later

    return files;
  }

  /**
   * Add .xml file corresponding to the set of pages and all embedded file objects
   * The files are added regardless of whether the related package is a library or not.
   *
   * @param pages collection of page objects
   * @param files whereto the computed files are added
   * @param packageBaseDirFile absolute path to the base of the package
   * @param includeEmbeddedSongs do we send embedded songs
   */
  protected void addFiles(Collection pages, Set files, File packageBaseDirFile,
                          boolean includeEmbeddedSongs)
  {
    Iterator pageIter = pages.iterator();
    while (pageIter.hasNext())
    {
      Page page = (Page)pageIter.next();
      String pageID = page.getId();

      // skip the section pages as they've already been done
      if (page instanceof SectionPage)
      {
        continue;
      }

      // get regular page file
      File pageFile = new File(packageBaseDirFile, pageID + ".xml");
      if (pageFile.exists())
      {
        files.add(pageFile);
      }

      // get file objects / embedded objects if availible
      File embeddedFileDir = new File(packageBaseDirFile, pageID);
      if (embeddedFileDir.exists())
      {
        if (!embeddedFileDir.isDirectory())
        {
          log.error("Embedded objects dir isn't a dir! file: " + embeddedFileDir);
        }
        else
        {
          List songs = null;
          Document pageData = null;
          if (!page.isLoaded())
          {
            try
            {
              page.load();
            }
            catch (Exception e)
            {
              log.error("Couldn't load page " + page, e);
            }
          }
          else
          {
            pageData = page.getPageData();
          }

          if (pageData != null)
          {
            songs = JDOMUtils.findNodeValues(pageData, SONG_XPATH);
          }

          // only grab embedded files if necessary:
          // all embedded files if the user asked for songs,
          // or only non-song embedded files if the user didn't ask for songs

          File[] embeddedFiles = embeddedFileDir.listFiles();
          for (int count = 0; count < embeddedFiles.length; count++)
          {
            if (includeEmbeddedSongs)
            {
              files.add(embeddedFiles[count]);
            }
            else if (songs == null || songs.size() == 0)
            {
              // no songs on this page
              files.add(embeddedFiles[count]);
            }
            else
            {
              // go through song list, see if we have a song w/ this
              // name, if so, then don't send
              File songFile = embeddedFiles[count];
              Iterator songIter = songs.iterator();
              boolean include = true;
              while (songIter.hasNext())
              {
                String songName = (String)songIter.next();
                songName = songName.replace('\\', '/');
                songName = songName.substring(songName.lastIndexOf('/') + 1);
                String fileName = songFile.getName();
                if (songName.equals(fileName))
                {
                  include = false;
                  break;
                }
              }

              // add the embedded file if it's not on the song list
              if (include)
              {
                files.add(songFile);
              }

            }
          }
        }
      }
    }
  }

  /**
   * Get an array of files that have been modified since the last share
   * If we're sending a full package then we look at the whole package.
   * Otw we use the sections instead to determine what we've got.
   * In the event that we want to share an entire section, we use
   * the section's set of pages
   *
   * @param sections set of sections that we're interested in sharing
   * @param pages set of pages that we're interested in sharing
   * @param packageID the string ID of the package being processed
   * @param includeEmbeddedSongs send over any associated songs, if embedded?
   * @param requestID the ID assigned to this request
   * @return array of files that can be sent over the wire - including any actual nested files
   */
  protected Set getFilesForSend(Set sections, Set pages, String packageID,
                                 boolean includeEmbeddedSongs, String requestID)
  {
    File packageBaseDirFile = getPackageBaseDir(packageID);
    Set files = new HashSet();
    boolean partial = true; // if false we are doing a full package copy

    // are we sending an entire package or a partial update?
    if (pages == null && sections == null)
    { // full copy
      partial = false;
    }

    // if the program is running then get it's data and save it
    savePackage(packageID);

    if (partial)
    {
      //
      // We're syncing a subset of the package or package data
      //

      Set pagesToSend = new HashSet();
      AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage(packageID);

      // program must be running for sectional changes
      if (prog == null)
      {
        log.error("Progam must be running to share a page or section");
      }

      // get a list of pages we want to send
      // make sure to add any parents as well
      // to the list
      if (pages != null)
      {
        Collection morePages = getPagesForSend(pages, prog);
        pagesToSend.addAll(morePages);
      }

      if (sections != null)
      {
        // get a list of pages corresponding to the section set
        Collection sectionPages = getPagesFromSections(sections, prog);
        pagesToSend.addAll(sectionPages);
      }

      //
      // Extract the section pages; they get pruned before sending
      //
      List sectionsToSend = new ArrayList();
      Iterator iter = pagesToSend.iterator();
      while (iter.hasNext())
      {
        Page page = (Page)iter.next();
        if (page instanceof SectionPage)
        {// this page corresponds to a section
          sectionsToSend.add(page);
        }
      }

      //
      // Prune the section pages
      //
      Collection prunedFiles = pruneSectionPages(sectionsToSend,
        pagesToSend, packageBaseDirFile, packageID, requestID);
      files.addAll(prunedFiles);

      // add other files (embedded media, embedded pages, etc) to the files hashset
      addFiles(pagesToSend, files, packageBaseDirFile, includeEmbeddedSongs);

      // finally send the ppld and it's jar files
      files.addAll(getPPLDFiles(packageBaseDirFile));

    }
    else
    {// full package copy

      // use the entire package dir
      // except for the pruned pages file
      files = new HashSet(FileUtils.getRecursiveDirListing(
        packageBaseDirFile, new FileFilter()
          { // exclude the temp files
            public boolean accept(File file)
            {// exclude if it has the temp page hack in the name
              return (file.getName().indexOf(PRUNED_PAGE_HACK) == -1);
            }
          }));
    }

    return files;
  }

  /**
   * Get an array of file name-value pairs that 
   * have been modified since the last share
   * If we're sending a full package then we look at the whole package.
   * Otw we use the sections instead to determine what we've got.
   * In the event that we want to share an entire section, we use
   * the section's set of pages
   *
   * @param sections set of sections that we're interested in sharing
   * @param packageID the string ID of the package being processed
   * @param includeExternalFiles has the user requested to send external files
   * @param requestID the ID assigned to this request
   * @return array of name-value pairs
   */
  protected Set getFileNVsForSend(Set sections, Set pages, String packageID,
                                 boolean includeExternalFiles, String requestID)
  {
    File packageBaseDirFile = getPackageBaseDir(packageID);
    Set filePairs = new HashSet();

    boolean includeEmbeddedSongs = true;
    Set files = getFilesForSend(sections, pages, packageID, includeEmbeddedSongs, requestID);

    filePairs.addAll(FileUtils.getRelativeFiles(files, packageBaseDirFile));

    if (isLibrary(packageID))
    {
      // if a library, we want to add the songs/music also

      File packageFile = null;
      if (pages == null && sections == null)
      {
        // full share
        packageFile = new File(packageBaseDirFile, PACKAGE_XML_FILE);
      }
      else
      { // section/page share
        packageFile = new File(packageBaseDirFile, "data/package"
                               + PRUNED_PAGE_HACK + requestID + ".xml");
      }

      if (includeExternalFiles)
      {
        filePairs.addAll(getExternalFiles(packageFile, SONG_XPATH));
      }
    }

    //
    // See if we need to share any sort of photos (Pad OS only)
    //
    if (Env.isPadOS())
    {
      File photoListFile = new File(packageBaseDirFile, PHOTOLIST_PATH);
      if (photoListFile.exists())
      {
        filePairs.addAll(getExternalPhotos(photoListFile, PHOTO_XPATH));
      }
    }

    return filePairs;
  }


  /**
   * Receive an encrypted password and compare that with
   * the password that the user has provided for himself.
   * This is a one-way match.  If the encrypted strings match
   * then authentication is succesful
   *
   * @param encryptedPass word to authenticate
   * @return whether or not authentication succeeded
   */
  protected boolean authenticate(String encryptedPass)
  {
    try
    {
      Page settingsPage = binder.loadPage(SYNC_SETTINGS_PAGE);
      Document theDoc = settingsPage.getPageData();
      // get key /Settings/user/password and compare w/ encrypted pass
      synchronized (theDoc)
      {
        String storedPwd = theDoc.getRootElement().getChild("user").getChildText("password");
        return storedPwd.equals(encryptedPass);
      }
    }
    catch (Exception e)
    {
      log.error("Couldn't authenticate user", e);
    }

    return false;
  }

  /**
   * Extract the set of IDs as a set.  Return null if the set is null
   *
   * @param sections source set
   * @return set of string IDs corresponding to section IDs or null if the set is null
   */
  protected Set getIDsFromSections(Set sections)
  {
    if (sections == null)
    {
      return null;
    }

    Set ret = new HashSet();

    // go through each section and get it's id
    Iterator iter = sections.iterator();
    while (iter.hasNext())
    {
      Section section = (Section)iter.next();
      String sectionID = section.getId();
      ret.add(sectionID);
    }


    return ret;
  }

  /**
   * Extract the set of IDs as a set.  Return null if the set is null
   *
   * @param pages source set
   * @return set of string IDs corresponding to page IDs or null if the set is null
   */
  protected Set getIDsFromPages(Set pages)
  {
    if (pages == null)
    {
      return null;
    }

    Set ret = new HashSet();

    // go through each page and get it's id
    Iterator iter = pages.iterator();
    while (iter.hasNext())
    {
      Page page = (Page)iter.next();
      String pageID = page.getId();
      ret.add(pageID);
    }

    return ret;
  }

  /**
   * Getg a updated hashset of sections for resending.  This is built off
   * the IDs that we have in the snapshot provided.
   *
   * @param snap snapshot object we're sharing against
   * @param prog running version of program
   * @return set of section objects.  Null is returned if we were sending a full package
   */
  protected Set getSectionsForResend(Snapshot snap, AbstractPepperProgram prog)
  {
    if (snap == null)
    {
      throw new IllegalArgumentException("snap must not be null");
    }

    if (prog == null)
    {
      throw new IllegalArgumentException("prog must not be null");
    }

    Set sectionIDs = snap.getLastBatchSections();
    if (sectionIDs == null || sectionIDs.size() == 0)
    {
      return null;
    }

    Set ret = new HashSet();
    Iterator iter = sectionIDs.iterator();
    while (iter.hasNext())
    {
      String sectionID = (String)iter.next();

      // find Section instance in running prog
      Section section = prog.getSection(sectionID);
      if (section == null)
      {
        log.error("Couldn't find Section instance for sectionID " + sectionID);
      }
      else
      {
        ret.add(section);
      }
    }

    return ret;
  }

  /**
   * Getg a updated hashset of pages for resending.
   *
   * @param snap snapshot object we're sharing against
   * @param prog running version of program
   * @return set of page objects.  Null is returned if we were sending a full package
   */
  protected Set getPagesForResend(Snapshot snap, AbstractPepperProgram prog)
  {
    if (snap == null)
    {
      throw new IllegalArgumentException("snap must not be null");
    }

    if (prog == null)
    {
      throw new IllegalArgumentException("prog must not be null");
    }

    Set pageIDs = snap.getLastBatchPages();
    if (pageIDs == null || pageIDs.size() == 0)
    {
      return null;
    }

    Set ret = new HashSet();
    Iterator iter = pageIDs.iterator();
    while (iter.hasNext())
    {
      String pageID = (String)iter.next();
      // find Page instance in running prog
      Page page = SyncOnReceiveCallback.findPage(prog, pageID);
      if (page == null)
      {
        log.error("Couldn't find Page instance for pageID " + pageID);
      }
      else
      {
        ret.add(page);
      }
    }

    return ret;
  }

  /**
   * Clean up a temp directory and dump all files with the
   * request id in their filename
   *
   * @param dir directory to clean up
   * @param requestID crud to look for
   */
  static void cleanTempFiles(File dir, String requestID)
  {
    final String lookfor = PRUNED_PAGE_HACK + requestID;
    List tempFiles = FileUtils.getRecursiveDirListing(
      dir, new FileFilter()
        { // include only files that contain the temp-id hack
          public boolean accept(File file)
          {
            String name = file.getName();
            return (name.indexOf(lookfor) > -1);
          }
        });

    Iterator fileIter = tempFiles.iterator();
    while (fileIter.hasNext())
    {
      File file = (File)fileIter.next();
      if (!file.delete())
      {
        file.deleteOnExit();
      }
    }
  }

  /**
   * Update the ownership of a package according to the current conditions
   *
   * @param prog instance of running package, could be null
   * @param packageID ID of package to update ownership on
   * @param senderName name of user who shared package
   * @param senderIsOwner is the sender the owner of the package
   * @param ppldFile the package.ppld file in question
   * @param packageBaseDirFile the base directory in question
   */
  protected void updateOwner(AbstractPepperProgram prog,
                             String packageID, String senderName,
                             boolean senderIsOwner, boolean isSync,
                             File ppldFile, File packageBaseDirFile)
  {
    String keeperName = ClientManager.getBinderPackageName();
    String newOwner = null;

    if (isSync)
    {// we've received changes from a different machine
      if (senderIsOwner)
      {// if the sender is the package's owner then that's what we're going for
        newOwner = keeperName; // us
      }
    }
    else if (!isLocallyOwned(packageID, packageBaseDirFile) && senderIsOwner)
    { // otw if we don't own it but the sender does then he'll be the new owner
        if (senderName == null || senderName.equals("null"))
        {
          senderName = "PepperInvalidOwner";
        }
        newOwner = senderName;
    }

    //if we need to set a new owner then schlep on over to the ppld
    // and the running prog and set up his name accordingly
    if (newOwner != null)
    {
      AbstractPepperProgram.setOwnerName(ppldFile, newOwner, packageID);

      if (prog != null)
      {
        PepperProgramConfig config = prog.getProgramConfig();
        config.setPackageOwner(newOwner);
        config.setPackageOwnerMAC(String.valueOf(newOwner.hashCode() + packageID.hashCode()));
        prog.setProgramConfig(config);
      }
    }
  }


  /**
   * Update the title of a package according to the current conditions
   *
   * @param packageID ID of package to update the title on
   * @param pepperFile the received pepper file
   * @param packageBaseDirFile the base directory in question
   * @return new title of the package
   */
  protected String updateTitle(String packageID, PepperFile pepperFile, File packageBaseDirFile)
  {
    String newTitle = null;

    if (isLocallyOwned(packageID, packageBaseDirFile))
    {
      if (pepperFile.getSenderIsOwner())
      {
        if (!isLibrary(packageID))
        {// adjust if not a library
          newTitle = pepperFile.getPackageName();
        }
      }
    }
    else if (pepperFile.getSenderIsOwner())
    {// if the sender is the package's owner then set the package name
     // to name's Package name
      String owner = pepperFile.getSenderName();
      if (owner != null && !owner.equals("null"))
      {
        newTitle = owner + "'s "
                    + pepperFile.getPackageName();
      }
    }
    else
    {
      newTitle = pepperFile.getPackageName();
    }

    if (newTitle != null && !newTitle.equals("null"))
    {
      gsp.setPackageAttr(packageID, "name", newTitle);
      refreshBinder();
    }
    else
    {// we didn't do anything
      newTitle = gsp.getPackageAttr(packageID, "name");
    }

    return newTitle;
  }

  /**
   * Whether the package is a music library, i.e. its package type
   * in the content listing is "music".
   *
   * @param packageID the true package ID
   */
  protected boolean isLibrary(String packageID)
  {
    return "music".equals(gsp.getPackageAttr(packageID, "type"));
  }

  /**
   * Mark the package as having updated data.  This currently
   * could be marked as new already, in which case we're fine.
   *
   * @param packageID the true package ID
   */
  protected void setPackageUpdated(String packageID)
  {
    // only mark it as updated if it's not
    // marked as new already
    String updateStatus = gsp.getPackageAttr(packageID, "updateStatus");
    if (updateStatus == null || !updateStatus.equals("new"))
    {
      gsp.setPackageAttr(packageID, "updateStatus", "updated");
    }

    refreshBinder();
  }

  /**
   * Refresh the current page if the binder is displaying a program listing section page
   * or one of it's familiy. It could be that the user is not viewing the listing at the moment
   * so we won't refresh the page.
   */
  protected void refreshBinder()
  {
    Page binderCurrPage = binder.getCurrentPage();
    if (binderCurrPage instanceof ProgramListingSectionPage
        || binderCurrPage instanceof ContentSectionPage)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          binder.refreshCurrentPage(true);
        }
      }
      );
    }
  }


  /**
   * Is the current system the owner of this package?
   *
   * @param packageID package whose state we're checking
   * @param packageBaseDir dir where package.ppld lives
   * @return true if owned by keeper / false otw
   */
  public static boolean isLocallyOwned(String packageID, File packageBaseDir)
  {
    boolean ret = false;
    String keeperName = ClientManager.getBinderPackageName();
    File ppldFile = new File(packageBaseDir, PACKAGE_PPLD_FILE);
    List owners = JDOMUtils.findNodeValues(ppldFile,
      "/jnlp/information/packageOwner");
    String currOwner = (owners != null && owners.size() > 0)
      ? (String) owners.get(0) : "PepperInvalidOwner";

    List macs = JDOMUtils.findNodeValues(ppldFile,
      "/jnlp/information/packageOwnerMAC");
    String currOwnerMAC = (macs != null && macs.size() > 0)
      ? (String)macs.get(0) : "";
    int calcMac = currOwner.hashCode()
                       + packageID.hashCode();

    try
    {
      if (Integer.parseInt(currOwnerMAC) != calcMac)
      {
        log.error("MAC doesn't match owner");
      }
      else if (currOwner.equals(keeperName))
      {
        ret = true;
      }
    }
    catch (NumberFormatException e)
    {
      log.error("MAC couldn't be parsed: " + currOwnerMAC);
    }

    return ret;
  }

  /**
   * Is the current system the owner of this package?
   *
   * @param prog package whose state we're checking
   * @return true if owned by keeper / false otw
   */
  public static boolean isLocallyOwned(AbstractPepperProgram prog)
  {
    boolean ret = false;
    String keeperName = ClientManager.getBinderPackageName();
    String currOwner = prog.getProgramConfig().getPackageOwner();
    String currOwnerMAC = prog.getProgramConfig().getPackageOwnerMAC();
    String packageID = prog.getPackageId();
    int calcMac = currOwner.hashCode() + packageID.hashCode();

    try
    {
      if (Integer.parseInt(currOwnerMAC) != calcMac)
      {
        log.error("MAC doesn't match owner");
      }
      else if (currOwner.equals(keeperName))
      {
        ret = true;
      }
    }
    catch (NumberFormatException e)
    {
      log.error("MAC couldn't be parsed: " + currOwnerMAC);
    }

    return ret;
  }

  /**
   * Get all .PPLD files (jar, .ppld etc) from a specific directory
   *
   * @param packageBaseDirFile directory to find files in
   */
  protected static List getPPLDFiles(File packageBaseDirFile)
  {
    List files = new ArrayList();

    //
    // Add package.ppld
    //
    File packagePPLDFile = new File(packageBaseDirFile, PACKAGE_PPLD_FILE);

    files.add(packagePPLDFile);

    // add all jars named in the ppld to the list
    List jars = getJarNames(packagePPLDFile);
    int jarCount = jars.size();
    for (int jarIter = 0; jarIter < jarCount; jarIter++)
    {
      String jarName = (String)jars.get(jarIter);
      files.add(new File(packageBaseDirFile, jarName));
    }

    return files;
  }

  /**
   * Prompt the user about the talk package.
   * If talk is running, the user is offered to open the IM settings.
   * If talk is installed but not running, the user is offered to launch it.
   * If talk isn't installed, the user is told to install it.
   *
   * @param srcPackage the package that request this launch (binder) 
   * @param type which type we'll be using -- typically TYPE_SYNC or TYPE_SHARE
   */
  public static void promptForLaunch(AbstractPepperProgram srcPackage,
                                     int type)
  {
    JFrame mainFrame = srcPackage.getGSP().getMainFrame();
    final String syncShareText = (type == TYPE_SYNC)
      ? srcPackage.getMessage("Sharing.SyncText")
      : srcPackage.getMessage("Sharing.ShareText");

    List pkgs = PackageLocator.findPackages("talk");
    if (pkgs == null || pkgs.size() == 0)
    {// no talk installed
      JOptionPane.showMessageDialog(
        mainFrame,
        srcPackage.getMessageCatalog().getMessage(
        "Sharing.InstallTalk", syncShareText),
        srcPackage.getMessage(ERROR_DIALOG_TITLE),
        JOptionPane.ERROR_MESSAGE);
      return;
    }

    String packageId = (String) ((NameValue)pkgs.get(0)).getValue();
    String packageName = ((NameValue)pkgs.get(0)).getName();

    AbstractPepperProgram talkApp = ProcessMgr.getInstance().getPackage(packageId);
    if (talkApp != null)
    {// talk running
      int val = JOptionPane.showConfirmDialog(
        mainFrame, srcPackage.getMessage("Sharing.NotSignedOnMsg"),
        srcPackage.getMessage("Sharing.NotSignedOnTitle"),
        JOptionPane.YES_NO_OPTION);
      if (val == JOptionPane.YES_OPTION)
      {// open the IM settings dialog manually
        Action action = talkApp.getAction("showIMSettingsAction");
        action.actionPerformed(null);
      }
    }
    else
    {
      // ask the guy if he wants to launch to talk
      int val = JOptionPane.showConfirmDialog(
        mainFrame, srcPackage.getMessageCatalog().getMessage(
        "Sharing.LaunchTalkMsg", packageName, syncShareText),
        srcPackage.getMessage("Sharing.NotSignedOnTitle"),
        JOptionPane.YES_NO_OPTION);
      
      if (val == JOptionPane.YES_OPTION)
      { // try to launch talk
        srcPackage.getGSP().animate(true, true);
        PackageLocator.launchPackage(packageId, null,
          Env.makePepperURL("data/Settings/IM", "data/Settings", packageId, true), true);
      }
    }
  }

  /**
   * Get a set of file resources from a package.xml file that has specific
   * file-based embedded node elements, like songURL, etc.
   * A NameValue containing the relative file path and true file where the file
   * is located are return.  If the package.xml doesn't exist then we return
   * an empty list
   *
   * @param packageXMLFile the .xml file describing the package
   * @param xpath node path to query for
   * @return set of nameValue pairs
   */
  protected static List getExternalFiles(File packageXMLFile,
                                         String xpath)
  {
    List ret = new ArrayList();
    if (!packageXMLFile.exists())
    {// can't load, return empty set
      return ret;
    }

    FileMapper mapper = FileMapper.getInstance();

    List files = JDOMUtils.findNodeValues(packageXMLFile, xpath);
    Iterator iter = files.iterator();
    while (iter.hasNext())
    {
      String filePath = (String)iter.next();
      String absPath = mapper.genericToPlatform(filePath);
      File absFile = new File(absPath);
      NameValue fileInfo = new NameValue(filePath, absFile);
      ret.add(fileInfo);
    }

    return ret;
  }

  /**
   * Get a set of any files that correspond to a photo album for the
   * current package.  Searches through the entire file for
   * the xpath.
   *
   * @param albumXMLFile the .xml file describing the pictures
   * @param xpath node path to query for
   * @return set of nameValue pairs
   */
  protected static List getExternalPhotos(File albumXMLFile,
                                          String xpath)
  {
    List ret = new ArrayList();
    if (!albumXMLFile.exists())
    {// can't load, return empty set
      return ret;
    }

    String absPhotoDir = Env.getDefaultUserDirectory(1)
                          + '/';

    List files = JDOMUtils.findNodeValues(albumXMLFile, xpath);
    Iterator iter = files.iterator();
    while (iter.hasNext())
    {
      String filePath = (String)iter.next();
      File absFile = new File(absPhotoDir, filePath);
      filePath = PHOTOS_DIR + File.separator + filePath;
      NameValue fileInfo = new NameValue(filePath, absFile);
      ret.add(fileInfo);
    }

    return ret;
  }

  /**
   * The received changes can't be applied.
   * Ask the other user to send the full package.
   *
   * @param buddyID sender of update
   * @param requestID request given to cordinate sending
   * @param packageID package that needs updating
   * @param transport transport used in sending
   * @param file file received
   */
  protected void requestFullPackage(String buddyID, String requestID,
                                    String packageID,
                                    SharingTransport transport, File file)
  {
    gsp.writeStatus(binder.getMessage(REQUESTING_FULL_MSG));

    // ask the other side to send us a full copy
    acceptedRequests.add(requestID);

    transport.requestPackage(buddyID, requestID, packageID);

    FileHelper.privilegedDelete(file);
    return;
  }
}
