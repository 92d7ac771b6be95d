package com.pelnono.platform.sharing;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.BuddySession;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.chat.ChatSession;
import com.pelnono.platform.chat.ControlListener;
import com.pelnono.platform.chat.ControlResult;
import com.pelnono.platform.chat.DupPrefixException;
import com.pelnono.platform.chat.ServiceOfflineException;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.ProgressListener;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class implements SharingTransport, using instant messaging
 * as the means of control enforcement and notification.
 *
 */

public class IMTransport implements SharingTransport,
                                    ControlListener {

  private static final String SHARING_CTL_PREFIX = "PepperIMTransport";
  private static final String SHARE_PKG_CTL = "SharePackage";
  private static final String SEND_PKG_REQUEST = "SendPackageRequest";
  private static final String SEND_PERMISSION_REQUEST = "SendPermissionRequest";
  private static final String SEND_PERMISSION_RESPONSE = "SendPermissionResponse";
  private static final String SYNC_PERMISSION_REQUEST = "SyncPermissionRequest";
  private static final String SYNC_PERMISSION_RESPONSE = "SyncPermissionResponse";
  private static final String STATUS_MESSAGE = "StatusMessage";
  private static final String CANCEL_REQUEST = "Cancel";
  private static final String NACK_MESSAGE = "NACK";  // negative acknowledgement

  private static final String MARKER_START = "<PepperMarker>";
  private static final String MARKER_END = "</PepperMarker>";

  private static final String TYPE_OK_MSG = "IMTransport.TypeOK";
  public static final String GETPEPPER_MSG = "IMTransport.GetPepper";
  private static final String LINK_MSG = "IMTransport.Link";
  private static final String CLICK_HERE_MSG = "IMTransport.ClickHere";
  private static final String ERROR_DOWNLOADING_MSG = "IMTransport.ErrorDownloading";
  private static final String EXCEPTION_DOWNLOADING_MSG = "IMTransport.ExceptionDownloading";
  private static final String UPGRADE_SEND_MSG = "IMTransport.UpgradeSend";
  private static final String UPGRADE_SYNC_MSG = "IMTransport.UpgradeSync";
  private static final String REQUESTING_RESEND_MSG = "IMTransport.RequestingResend";
  private static final String SYNC_RESPONDING_MSG = "IMTransport.SyncResponding";
  private static final String SEND_RESPONDING_MSG = "IMTransport.SendResponding";
  private static final String REQUESTING_PERM_MSG = "IMTransport.RequestingPerm";
  private static final String CANCEL_MSG = "IMTransport.Cancel";
  private static final String OTHER_KEEPER_TOO_OLD_MSG = "IMTransport.OtherKeeperTooOld";
  private static final String OTHER_KEEPER_TOO_OLD_RECV_MSG = "IMTransport.OtherKeeperTooOldRecv";
  private static final String THIS_KEEPER_TOO_OLD_MSG = "IMTransport.ThisKeeperTooOld";
  private static final String THIS_KEEPER_TOO_OLD_RECV_MSG = "IMTransport.ThisKeeperTooOldRecv";

  private static final String DOWNLOADING_KEY = "Sharing.Status.Downloading";
  private static final String DOWNLOADING_CHANGES = "Sharing.DownloadingChanges";
  private static final String DOWNLOADING_CHANGES_PROGRESS = "Sharing.DownloadingChangesProgress";

  private static final String NACK_MSG = "Message not understood";

  private static final int MESSAGE_INTERVAL = 250;

  private static final String CONTROL_ARGS_EL = "controlArgs";
  private static final String MESSAGE_TYPE_EL = "messageType";
  private static final String PACKAGE_NAME_EL = "packageName";
  private static final String REQUEST_ID_EL = "requestID";
  private static final String PERM_GRANTED_EL = "permGranted";
  private static final String SERVER_PATH_EL = "serverPath";
  private static final String RECIPROCATE_EL = "reciprocate";
  private static final String PACKAGE_ID_EL = "packageID";
  private static final String PASSWORD_EL = "password";
  private static final String VERSION_EL = "sharingVersion";
  private static final String SEQUENCE_NUM_EL = "sequenceNum";

  private static final String APPROX_SIZE_EL = "approxSize";

  static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

  private SharingListener listener;
  private ChatService chatService;

  private GuiServicesProvider gsp;
  private long lastMsgTime = 0;

  private AbstractPepperProgram binder;

  /**
   * CancellableThread used to download a pepper file from the server
   */
  CancellableThread downloadThread;

  /**
   * Creates a IMTransport with the given parameters
   */
  public IMTransport(AbstractPepperProgram binder) {
    this.binder = binder;
  }

  /**
   * Initializes the chat transport.
   * @param listener The SharingListener that this transport will send
   * events to
   * @param gsp The GuiServicesProvider to use to send GUI messages.
   * @throws SharingException When any problem occurs initializing the
   * chat transport.
   */
  public void init(SharingListener listener, GuiServicesProvider gsp) throws SharingException {
    this.listener = listener;
    this.gsp = gsp;

    // ensure that the serverhelper catalog has been set up
    if (ServerHelper.catalog == null){
      ServerHelper.catalog =  binder.getMessageCatalog();
      ServerHelper.listener = listener;
    }

    // get the chat service
    ChatService service = ClientManager.getInstance().getChatService();

    if (service != null){
      try {
        // if it's not null, register as the control listener
        service.registerControlListener(this,SHARING_CTL_PREFIX);

        // finally, save the chat service
        chatService = service;
      } catch (DupPrefixException ex){
        throw new SharingException("Unable to initialize IMTransport: a SharingTransport is already registered\n" +
            ex.toString());
      }
    } else {
      // chat service is null, don't try to register
      log.error("chat service is null, sharing not running");
    }
  }

  /**
   * Sends a request to send a given package to the given user.
   * @param buddyID The user to send the package to
   * @param requestID The ID of this request
   * @param packageID The ID of the package being requested to be sent
   * @param packageName The name of the package being requested to befr sent (readable)
   * @param message The message shown to the recipient along with the request.
   */
  public void sendRequest(String buddyID, String requestID, String packageID,
                          String packageName, String message) {
    try {
      // construct the control message
      List args = new ArrayList();
      args.add(new NameValue(PACKAGE_ID_EL, packageID));
      args.add(new NameValue(PACKAGE_NAME_EL, packageName));
      args.add(new NameValue(REQUEST_ID_EL, requestID));
      String ctlMessage = createControlMessage(SEND_PERMISSION_REQUEST, args);

      // add a hidden marker to the message sent to the user
      message = message + MARKER_START + binder.getMessage(TYPE_OK_MSG) + MARKER_END;

      log.debug("requesting permission to send package: " + ctlMessage);

      // get a BuddyInfo representation of the user
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);

      // get the type of chat service that this buddy is associated with
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, ctlMessage, message, false, true);
    } catch (IOException iox){
      log.error("IOException sending request",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException sending request",ex);
    }
  }

  /**
   * Sends a response to the given user as to whether the requested
   * package may be sent.
   * @param buddyID The user to respond to
   * @param requestID The ID of the request that this is in response to
   * @param permGranted Whether permission has been granted to receive the
   * package.
   */
  public void sendResponse(String buddyID, String requestID, boolean permGranted, int lastSequence) {
    try {
      // construct the control message
      List args = new ArrayList();
      args.add(new NameValue(PERM_GRANTED_EL, new Boolean(permGranted).toString()));
      args.add(new NameValue(REQUEST_ID_EL, requestID));
      args.add(new NameValue(SEQUENCE_NUM_EL, lastSequence+""));
      String ctlMessage = createControlMessage(SEND_PERMISSION_RESPONSE, args);

      // get the message to be sent to the user
      String userMessage;
      userMessage = binder.getMessage(SEND_RESPONDING_MSG);

      log.info(userMessage);

      // get a BuddyInfo representation of the user
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);

      // get the type of chat service that this buddy is associated with
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, ctlMessage, userMessage, false, false);
    } catch (IOException iox){
      log.error("IOException sending response",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException sending response",ex);
    }
  }

  /**
   * Requests synchronization of the given package with the given user.
   * @param buddyID The user to sync with
   * @param requestID The ID of this sync request
   * @param packageID The ID of the package to sync
   * @param encryptedPassword The EncryptedPassword for this user, as
   * set up in the package requested
   */
  public void syncRequest(String buddyID, String requestID, String packageID,
                          String encryptedPassword, int lastSequence) {
    try {
      // construct the control message
      List args = new ArrayList();
      args.add(new NameValue(PACKAGE_ID_EL,packageID));
      args.add(new NameValue(REQUEST_ID_EL,requestID));
      args.add(new NameValue(PASSWORD_EL,encryptedPassword));
      args.add(new NameValue(SEQUENCE_NUM_EL, lastSequence+""));
      String ctlMessage = createControlMessage(SYNC_PERMISSION_REQUEST, args);

      // get the message to be sent to the user
      String userMessage;
      userMessage = binder.getMessage( REQUESTING_PERM_MSG);

      // get a BuddyInfo representation of the user
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);

      // get the type of chat service that this buddy is associated with
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, ctlMessage, userMessage, false, false);
    } catch (IOException iox){
      log.error("IOException sending sync request",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException sending sync request",ex);
    }
  }

  /**
   * Sends a response to the given user as to whether the request to
   * synchronize may be sent.
   * @param buddyID The user to respond to
   * @param requestID The ID of the request that this is in response to
   * @param permGranted Whether permission has been granted to sync
   * the package.
   */
  public void syncResponse(String buddyID, String requestID, boolean permGranted, int lastSequence) {
    try {
      // construct the control message
      List args = new ArrayList();
      args.add(new NameValue(PERM_GRANTED_EL,new Boolean(permGranted).toString()));
      args.add(new NameValue(REQUEST_ID_EL,requestID));
      args.add(new NameValue(SEQUENCE_NUM_EL,lastSequence+""));
      String ctlMessage = createControlMessage(SYNC_PERMISSION_RESPONSE, args);

      // get the message to be sent to the user
      String userMessage;
      userMessage = binder.getMessage( SYNC_RESPONDING_MSG);

      log.info(userMessage);

      // get a BuddyInfo representation of the user
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);

      // get the type of chat service that this buddy is associated with
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, ctlMessage, userMessage, false, false);
    } catch (IOException iox){
      log.error("IOException sending sync response",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException sending sync response",ex);
    }
  }

  /**
   * Sends the .pepper file for the given package to the given user.
   * @param buddyID The user to send the .pepper file to
   * @param requestID The ID of the package request that this file
   * is in response to
   * @param file The .pepper file to send
   * @param reciprocate Whether to reciprocate for the file by sending
   * changes (only pertinent for encrypted packages - if reciprocate is
   * true then the user was requested to generate a file for us, and
   * we'll send changes in response - if reciprocate is false, then
   * a normal bi-directional sync is being carried out)
   */
  public boolean sendPepperFile(String buddyID, String requestID,
                               PepperFile file, ProgressListener progListener,
                               boolean reciprocate, long approxSize) {
    boolean success = true;

    // local buddies get a local server path; otherwise (or if that fails)
    // the file is put on the server
    String serverPath = null;

    BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);
    boolean buddyIsLocal = BuddyUtils.isLocal(buddy);

    try {
      // check whether this buddy is local
      if (buddyIsLocal){
        // get a custom local server path
        serverPath = ServerHelper.giveFileToServer(file,requestID,progListener,(SharingManager)listener);
      }

      if (serverPath == null){
        serverPath = ServerHelper.putPepperFile(file, progListener,false,(SharingManager)listener);
        if (serverPath != null){
          listener.packageReceived(requestID);
        }
      }
    } catch (IOException iox){
      log.error("IOException putting file on server (file: " + file + ")",iox);
      return false;
    } catch (SharingException shx){
      log.error("SharingException putting file on server (file: " + file + ")",shx);
      return false;
    }

    if (serverPath == null){
      log.error("got null serverPath from putPepperFile: send failed");
      success = false;
    }
    else {
      try {
        // construct the control arguments
        List ctlArgs = new ArrayList();
        ctlArgs.add(new NameValue(SERVER_PATH_EL, serverPath));
        ctlArgs.add(new NameValue(REQUEST_ID_EL, requestID));
        ctlArgs.add(new NameValue(RECIPROCATE_EL, new Boolean(reciprocate).toString()));
        ctlArgs.add(new NameValue(APPROX_SIZE_EL, approxSize+""));

        // construct the control message
        String ctlMessage = createControlMessage(SHARE_PKG_CTL, ctlArgs);

        // construct the message to be displayed on the screen when
        // the link is sent
        String userMessage = binder.getMessageCatalog().getMessage(LINK_MSG, new Object[]{
            serverPath, file.getPackageName()});
        userMessage = userMessage + binder.getMessageCatalog().getMessage(GETPEPPER_MSG, new Object[] {
            file.getPackageName()});
        // get the type of chat service that this buddy is associated with
        ChatServiceType serviceType = getTypeForBuddy(buddy);

        // go to sleep if necessary
        pauseIfNecessary();

        // and send the info
        chatService.getSession(serviceType,
                               buddy,
                               ctlMessage,
                               userMessage,
                               true, // this is an html message
                               false); // this is not an instant message
      } catch (IOException iox){
        log.error("IOException sending control message",iox);
        success = false;
      } catch (ServiceOfflineException ex){
        log.error("ServiceOfflineException sending control message",ex);
        success = false;
      }
    }

    return success;
  }

  /**
   * Sends a message back to the given user informing them that their
   * request to share the given package is being requested again.
   * @param buddyID The user to request the share from
   * @param requestID The ID that this request should have
   * @param packageID The ID of the package being requested
   */
  public void requestPackage(String buddyID, String requestID, String packageID) {
    try {
      // construct the control message
      List args = new ArrayList();
      args.add(new NameValue(PACKAGE_ID_EL,packageID));
      args.add(new NameValue(REQUEST_ID_EL,requestID));
      String ctlMessage = createControlMessage(SEND_PKG_REQUEST, args);

      // construct the message to display on the screen when the control
      // message is sent
      String userMessage = binder.getMessage(REQUESTING_RESEND_MSG);

      log.info(userMessage);

       // get a BuddyInfo representation of the user
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);

      // get the type of chat service that this buddy is associated with
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, ctlMessage, userMessage, false, false);
    } catch (IOException iox){
      log.error("IOException requesting package",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException requesting package",ex);
    }
  }

  /**
   * Sends the given message to the given user
   * @param buddyID The user to send the message to
   * @param message The message to send
   */
  public void sendMessage(String buddyID, String message) {
    try {
      // get a BuddyInfo representation of the user
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);

      // get the type of chat service that this buddy is associated with
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, message, false);
    } catch (IOException iox){
      log.error("IOException sending message",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException sending message",ex);
    }
  }

  /**
   * Sends a status message back to the originating user indicating
   * the progress of a file being downloaded.
   * @param buddyID The user to send the message to - should be the
   * origin of the .pepper file that's currently downloading
   * @param message The status message (oftentimes just an otherwise
   * appropriate string followed by an ellipsis (...))
   */
  public void sendStatusMessage(String buddyID, String message) {
    // NOTE: is this nice, for every status update?
    try {
      // construct the control message
      List args = new ArrayList();
      String ctlMessage = createControlMessage(STATUS_MESSAGE, args);

      // get a BuddyInfo representation of the user
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);

      // get the type of chat service that this buddy is associated with
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, ctlMessage, message, false, false);
    } catch (IOException iox){
      log.error("IOException sending status message",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException sending status message",ex);
    }
  }

  /**
   * Sends a message to cancel a request, and cancels any download in progress
   */
  public void cancelShare(String buddyID, String requestID){
    try {
      // construct the control message
      List args = new ArrayList();
      args.add(new NameValue(REQUEST_ID_EL,requestID));
      String ctlMessage = createControlMessage(CANCEL_REQUEST, args);

      // get the message to be sent to the user
      String userMessage = binder.getMessage(CANCEL_MSG);

      log.info(userMessage);

      // get a BuddyInfo representation of the user
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);

      // get the type of chat service that this buddy is associated with
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, ctlMessage, userMessage, false, false);
    } catch (IOException iox){
      log.error("IOException sending cancel message",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException sending cancel message", ex);

    }

    // if we're currently downloading a file, then cancel that thread
    CancellableThread thread = downloadThread;
    if (thread != null){
      thread.cancel();
    }
  }

  /**
   * Handles a control message, and returns whatever message should be written on
   * the screen, with control-specific additions to it.  For example, a URL might
   * be shown on some sort of control message, and the remainder of the message would
   * then be appropriate English.
   * @param session The ChatSession from which the message originated
   * @param message The text of the message that was received, with any additional
   * control-specific text added in (such as the hidden marker for the "Get Pepper"
   * message)
   * @param controlMessage The text of the control message, with the CTL_PREFIX
   * already stripped away.
   */
  // requires: session is an instance of BuddySession
  public ControlResult controlMessage(ChatSession session, String message, String controlMessage) {
    if (!(session instanceof BuddySession)){
      throw new IllegalArgumentException("session wasn't an instance of BuddySession");
    }

    // get the username from the BuddySession
    BuddySession buddySession = (BuddySession)session;
    String buddyID = buddySession.getUsername();

    // first URL decode the control message
    controlMessage = URLDecoder.decode(controlMessage);
    log.debug("control message: " + controlMessage);

    if (controlMessage.trim().startsWith(SEND_PERMISSION_REQUEST)){
      String upgradeMsg = binder.getMessageCatalog().getMessage(UPGRADE_SEND_MSG, new Object[]{
          getLocalUsername(buddyID)});
      sendMessage(buddyID, upgradeMsg);
      return new ControlResult(message, false);
    } else if (controlMessage.trim().startsWith(SYNC_PERMISSION_REQUEST)){
      sendMessage(buddyID, binder.getMessage( UPGRADE_SYNC_MSG));
      return new ControlResult(message, false);
    }

    Document doc = null;

    // first parse the XML
    try {
      doc = JDOMUtils.parse(controlMessage);
    } catch (JDOMException jdomx){
      log.error("Couldn't parse control message " + controlMessage,jdomx);
    } catch (IOException iox){
      log.error("IOException parsing control message " + controlMessage,iox);
    }

    if (doc == null){
      log.error("JDOM doc is null");
      return new ControlResult(message, false);
    }

    Element root = doc.getRootElement();

    String ctlCommand = root.getChildText(MESSAGE_TYPE_EL);
    String version = root.getChildText(VERSION_EL);

    // check whether this control message passes the version check
    boolean isNack = ctlCommand.equals(NACK_MESSAGE);
    String response=null;
    if (version.equals("1.4")) {
      if (isNack){
        handleNack();
      }
      else if (ctlCommand.equals(SHARE_PKG_CTL)) {
        handleSharePackageCmd(buddyID, root);
      }
      else if (ctlCommand.equals(SEND_PKG_REQUEST)) {
        handleSendPkgCmd(buddyID, root);
      }
      else if (ctlCommand.equals(SEND_PERMISSION_REQUEST)) {
        response = handleSendRequestCmd(buddyID, root, message);
      }
      else if (ctlCommand.equals(SEND_PERMISSION_RESPONSE)) {
        handleSendResponseCmd(buddyID, root);
      }
      else if (ctlCommand.equals(SYNC_PERMISSION_REQUEST)) {
        handleSyncRequestCmd(buddyID, root);
      }
      else if (ctlCommand.equals(SYNC_PERMISSION_RESPONSE)) {
        handleSyncResponseCmd(buddyID, root);
      }
      else if (ctlCommand.equals(STATUS_MESSAGE)){
        response = handleStatusMessage(buddyID, root, message);
      }
      else if (ctlCommand.equals(CANCEL_REQUEST)){
        handleCancelCmd(buddyID, root);
      }
      else {
        log.error("got unknown command " + ctlCommand);
        nack(buddyID, root);
      }
    }
    else {
      // versions 1.0 to 1.3 mean the other side is older than we are
      if (!version.equals("1.0") && !version.equals("1.1") &&
          !version.equals("1.2") && !version.equals("1.3")) {
        if (isNack) {
          showErrorDialog(binder.getMessage(THIS_KEEPER_TOO_OLD_MSG));
        }
        else {
          showErrorDialog(binder.getMessage(THIS_KEEPER_TOO_OLD_RECV_MSG));
        }
      }
      else if (isNack) {
        showErrorDialog(binder.getMessage(OTHER_KEEPER_TOO_OLD_MSG));
      }
      else {
        showErrorDialog(binder.getMessage(OTHER_KEEPER_TOO_OLD_RECV_MSG));
      }
      // only send a NACK if what we got wasn't a message that indicated lack
      // of sharing ability
      if (!isNack) { nack(buddyID, root); }
    }

    log.debug("result msg: " + message);
    ControlResult ret = null;
    if(response!=null)
      ret = new ControlResult(response, true);
    else
      ret = new ControlResult(message, false);
    return ret;
  }

  /* Handles a SHARE_PKG_CMD */
  protected void handleSharePackageCmd(final String buddyID, Element root){
    String urlStr = root.getChildText(SERVER_PATH_EL);
    final String requestID = root.getChildText(REQUEST_ID_EL);
    final String recipStr = root.getChildText(RECIPROCATE_EL);
    final String approxSizeStr = root.getChildText(APPROX_SIZE_EL);

    if (urlStr != null && requestID != null && recipStr != null){
      try {
        final URL url = new URL(urlStr);

        // turn reciprocation request into a Boolean, which is what
        // downloadFile wants
        final boolean reciprocate = new Boolean(recipStr).booleanValue();

        // need to construct a final approx size string to
        // pass to downloadFile
        long size = -1;
        try {
          size = Long.parseLong(approxSizeStr);
        }
        catch (Exception ex) { /* do nothing, size already set to -1 */ }
        final long approxSize = size;

        final CancellableThread[] self = new CancellableThread[1];
        self[0] = new CancellableThread(new Runnable() {
          public void run(){
            downloadFile(buddyID, requestID, reciprocate, url, approxSize);

            // when this thread finishes, forget about it
            synchronized (IMTransport.this){
              if (downloadThread == self[0]){
                downloadThread = null;
              }
            }
          }
        },"Sharing download thread");
        synchronized (this){
          downloadThread = self[0];
        }
        self[0].start();
      } catch (MalformedURLException murx){
        String msg = binder.getMessage( ERROR_DOWNLOADING_MSG);
        sendStatusMessage(buddyID, msg);
        log.error("Couldn't parse URL of file on server: " + urlStr,murx);
      }
    } else {
      log.error("got malformed SHARE_PKG command");
    }
  }

  /* Handles a SEND_PKG_CMD */
  protected void handleSendPkgCmd(String buddyID,
                                  Element root){
    String packageID = root.getChildText(PACKAGE_ID_EL);
    String requestID = root.getChildText(REQUEST_ID_EL);
    if (packageID != null && requestID != null){
      listener.requestPackage(buddyID, requestID, packageID);
    }
    else {
      log.error("got malformed SEND_PKG_REQUEST command");
    }
  }

  /* Handles a SEND_PERMISSION_REQUEST */
  protected String handleSendRequestCmd(String buddyID,
                                      Element root,
                                      String message){
    String ret = null;
    String packageID = root.getChildText(PACKAGE_ID_EL);
    final String packageName = root.getChildText(PACKAGE_NAME_EL);
    String requestID = root.getChildText(REQUEST_ID_EL);

    if (packageID != null && packageName != null && requestID != null){
      // notify our listener
      listener.sendRequest(buddyID, requestID, packageID, packageName, message);

      // strip the hidden marker and the closing body tag
      message = removeGetPepper(message);
      int index = message.indexOf("</body>");
      if(index >-1){
          message = message.substring(0, index);
      }
      //add click here link at the end in the message
      message += binder.getMessageCatalog().getMessage( CLICK_HERE_MSG,
                                                       new Object[] {requestID});
      message+= "</body></html>";
      log.debug("message: " + message);
      ret = message;
      // the chat window that shows the message is not here: its accept link is asked for
      final String prompt = message;
      final String request = requestID;
      gsp.playSound(GuiServicesProvider.SOUND_SHARING_REQUEST);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (JOptionPane.showConfirmDialog(binder.getMainFrame(), prompt, packageName,
              JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            ClientManager.getInstance().getSharingProvider().acceptPackage(request);
          }
        }
      });
    }
    else {
      log.error("got malformed SEND_PERMISSION_REQUEST command");
    }
    return ret;
  }

  /* Handles a SEND_PERMISSION_RESPONSE command */
  protected void handleSendResponseCmd(String buddyID,
                                       Element root){
    String responseStr = root.getChildText(PERM_GRANTED_EL);
    String requestID = root.getChildText(REQUEST_ID_EL);
    String sequenceStr = root.getChildText(SEQUENCE_NUM_EL);

    if (responseStr != null && requestID != null && sequenceStr != null){
      boolean permGranted = Boolean.valueOf(responseStr).booleanValue();
      int sequenceNum = Integer.parseInt(sequenceStr);
      listener.sendResponse(buddyID, requestID, permGranted, sequenceNum);
    }
    else {
      log.error("got malformed SEND_PERMISSION_RESPONSE command");
    }
  }

  /* Handles a SYNC_PERMISSION_REQUEST command */
  protected void handleSyncRequestCmd(String buddyID,
                                      Element root){
    String packageID = root.getChildText(PACKAGE_ID_EL);
    String requestID = root.getChildText(REQUEST_ID_EL);
    String encryptedPassword = root.getChildText(PASSWORD_EL);
    String sequenceStr = root.getChildText(SEQUENCE_NUM_EL);

    if (packageID != null && requestID != null &&
        encryptedPassword != null && sequenceStr != null){
      int sequenceNum = Integer.parseInt(sequenceStr);
      listener.syncRequest(buddyID, requestID, packageID, encryptedPassword,sequenceNum);
    }
    else {
      log.error("got malformed SYNC_PERMISSION_REQUEST command");
    }
  }

  /* Handles a SYNC_PERMISSION_RESPONSE */
  protected void handleSyncResponseCmd(String buddyID,
                                       Element root){
    String responseStr = root.getChildText(PERM_GRANTED_EL);
    String requestID = root.getChildText(REQUEST_ID_EL);
    String sequenceStr = root.getChildText(SEQUENCE_NUM_EL);

    if (responseStr != null && requestID != null && sequenceStr!=null){
      boolean permGranted = Boolean.valueOf(responseStr).booleanValue();
      int sequenceNum = Integer.parseInt(sequenceStr);
      listener.syncResponse(buddyID, requestID, permGranted, sequenceNum);
    }
    else {
      log.error("got malformed SYNC_PERMISSION_RESPONSE command");
    }
  }

  /* Handles a STATUS_MESSAGE */
  protected String handleStatusMessage(String buddyID,
                                       Element root,
                                       String message){
    // extract reasonable display message from the HTML-wrapped AOL message
   int index = message.indexOf("</body>");
   if(index >-1){
       message = message.substring(0, index);
   }
   index = message.indexOf("</i>");
   if(index >-1){
       message = message.substring(0, index);
   }
   index = message.lastIndexOf('>');
   if(index >-1){
       message = message.substring(index+1);
   }
   message = buddyID + ": " + message;
    // just show this message
    listener.showStatusMessage(message);
    return null;
  }

  /* Handles a CANCEL message */
  protected void handleCancelCmd(String buddyID,
                                 Element root){
    String requestID = root.getChildText(REQUEST_ID_EL);
    if (requestID == null){
      log.error("got malformed CANCEL command");
    }
    else {
      // send request to listener
      listener.cancel(buddyID, requestID, null);
    }
  }

  /* Handles a NACK */
  protected void handleNack(){
    // nothing to do yet
  }

  /**
   * Displays an error dialog in a separate event thread
   */
  protected void showErrorDialog(final String message){
    // have the GUI play nice
    SwingUtilities.invokeLater(new Runnable(){
      public void run(){
        JOptionPane.showMessageDialog(binder.getMainFrame(),
                                      message,
                                      binder.getMessage("Sharing.ErrorTitle"),
                                      JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  /**
   * Returns the ChatServiceType that corresponds to the given BuddyInfo
   * @param buddy The BuddyInfo to get the type of chat service for
   * @return The ChatServiceType associated with the given BuddyInfo
   * @throws IllegalArgumentException When buddy is null
   */
  protected static ChatServiceType getTypeForBuddy(BuddyInfo buddy) {
    if (buddy == null){
      throw new IllegalArgumentException("buddy must not be null");
    }

    // determine if this buddy is a local buddy
    boolean buddyIsLocal = BuddyUtils.isLocal(buddy);

    // determine the chat service type from that
    return buddyIsLocal ? ChatServiceType.LOCAL : ChatServiceType.AOL;
  }

  /**
   * Returns the user's local IM name that'll be used to talk to the other
   * user who is trying to share a package with them.
   * @param buddyID the String representation of the user that shouldn't have
   * encountered this error message
   * @return The local username to talk to this buddy with
   */
  protected static String getLocalUsername(String buddyID){
    String ret = null;
    BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);
    ChatServiceType serviceType = getTypeForBuddy(buddy);

    if (serviceType.equals(ChatServiceType.AOL)){
      ret = ClientManager.getInstance().getChatService().getUsername(ChatServiceType.AOL);
    }
    else if (serviceType.equals(ChatServiceType.LOCAL)){
      ret = ClientManager.getInstance().getChatService().getUsername(ChatServiceType.LOCAL);
    }

    return ret;
  }

  /**
   * Returns message without the pepper links.
   */
  public static String removeGetPepper(String message){
    StringBuffer buf = null;
    int startIndex = message.indexOf(MARKER_START);
    int endIndex = message.indexOf(MARKER_END);

    if (startIndex != -1 && endIndex != -1 && endIndex >= startIndex){
      buf = new StringBuffer();
      buf.append(message.substring(0,startIndex));
      buf.append(message.substring(endIndex+MARKER_END.length()));
      return buf.toString();
    }
    else {
      return message;
    }
 }

  /**
   * Causes the current thread to pause long enough to not have sent
   * another message in a while.  Currently hard-coded to 250ms since
   * the last message
   */
  private void pauseIfNecessary(){
    long now = System.currentTimeMillis();
    long interval = now - lastMsgTime;

    if (interval < MESSAGE_INTERVAL){
      try {
        Thread.sleep(MESSAGE_INTERVAL);
      }
      catch (InterruptedException ex) { /* steady as she goes! */ }
    }

    lastMsgTime = System.currentTimeMillis();
  }

  /**
   * Creates a control message out of the given parts.
   * @param messageType The type of message to create
   * @param args The list of message arguments, in the form of NameValue
   * pairs
   * @return The URL-encoded String representation of this control message,
   * prefixed with the CTL_PREFIX.
   */
  private String createControlMessage(String messageType, List args){
    if (messageType == null){
      throw new IllegalArgumentException("messageType must not be null");
    }

    if (args == null){
      throw new IllegalArgumentException("args must not be null");
    }

    // construct an XML version of the passed parameters
    Element root = new Element(CONTROL_ARGS_EL);

    Element msgType = new Element(MESSAGE_TYPE_EL);
    msgType.setText(messageType);
    root.addContent(msgType);

    Element version = new Element(VERSION_EL);
    version.setText("1.4");
    root.addContent(version);

    Iterator argIter = args.iterator();
    while (argIter.hasNext()){
      NameValue nv = (NameValue)argIter.next();

      Element nextEl = new Element(nv.getName());
      nextEl.setText((String)nv.getValue());

      root.addContent(nextEl);
    }

    // and now create a Document from the Element
    Document doc = new Document(root);

    // and return it as a String
    String ret = null;

    try {
      ret = JDOMUtils.docToString(doc);
    } catch (IOException iox){
      log.error("Couldn't create control message",iox);
      ret = null;
    }

    ret = URLEncoder.encode(ret);

    if (ret != null){
      ret = SHARING_CTL_PREFIX + ":" + ret;
    }

    return ret;
  }

  /* Creates and sends a NACK message back to the user */
  private void nack(String buddyID, Element root) {
    try {
      // construct the control message
      List args = new ArrayList();

      // extract the Request ID, if it exists
      String requestID = root.getChildText(REQUEST_ID_EL);
      if (StringUtils.isBlank(requestID)) { requestID = "-1"; }

      args.add(new NameValue(REQUEST_ID_EL,requestID));
      String ctlMessage = createControlMessage(NACK_MESSAGE, args);

      // get the message to be sent to the user
      String userMessage = NACK_MSG;

      // extract buddy and i/m type
      BuddyInfo buddy = BuddyUtils.getBuddyInfo(buddyID);
      ChatServiceType serviceType = getTypeForBuddy(buddy);

      // go to sleep if necessary
      pauseIfNecessary();

      // send the message via the chat service
      chatService.getSession(serviceType, buddy, ctlMessage, userMessage, false, false);
    } catch (IOException iox){
      log.error("IOException sending nack",iox);
    } catch (ServiceOfflineException ex){
      log.error("ServiceOfflineException sending nack",ex);
    }
  }

  /**
   * Downloads the pepper file passed in, and posts to the relevant SharingListener when
   * the file has finished downloading.
   *
   * Note that this is the method run by the downloadThread; if the downloadThread gets
   * cancelled, the downloaded file is wiped and the listener is not notified.
   * @param buddyID The ID of the buddy that sent the file
   * @param requestID The ID of the request that the file is in response to
   * @param reciprocate Whether to reciprocate with this file (this only applies for
   * encrypted content)
   * @param url The URL of the file that we download
   * @param approxSize The approximate size in bytes of the file to download
   */
  protected void downloadFile(String buddyID,
                              String requestID,
                              boolean reciprocate,
                              URL url,
                              long approxSize){
    // retrieve the pepper file from the server
    try {
      // create a progress listener
      ProgressListener progressListener = createProgressListener(requestID, reciprocate);

      // download .pepper file from server, or get an exception
      File localFile = ServerHelper.retrievePepperFile(url, progressListener, approxSize);

      if (CancellableThread.isThreadCancelled()){
        // if we're cancelled, then wipe the dir if it exists
        if (localFile != null){
          FileUtils.wipedir(localFile);
        }
        return;
      }

      // if we got here, then we've received something
      if (localFile != null){
        listener.receivePepperFile(buddyID, requestID,
                                   localFile, reciprocate);
      } else {
        // send a status message to the originating user
        String msg = binder.getMessage(ERROR_DOWNLOADING_MSG);

        sendStatusMessage(buddyID, msg);

        log.error("Unable to retrieve .pepper file from server (remote file: " +
                  url + ")");

        // cancel the file
        msg = binder.getMessageCatalog().getMessage(EXCEPTION_DOWNLOADING_MSG,"Remote file not found");
        listener.cancel(buddyID, requestID, msg);
      }
    } catch (Exception ex){
      // send a status message to the originating user
      String msg = binder.getMessage(ERROR_DOWNLOADING_MSG);

      sendStatusMessage(buddyID, msg);

      log.error("Unable to retrieve .pepper file from server (remote file: " +
                url + ")" + "\nException: " + ex.getMessage() );

      // cancel the file
      msg = binder.getMessageCatalog().getMessage(EXCEPTION_DOWNLOADING_MSG,ex.getMessage());
      listener.cancel(buddyID, requestID, msg);
    }
  }

  /**
   * Creates the progress listener used while downloading a file
   */
  ProgressListener createProgressListener(String requestID, boolean reciprocate) {
    SharingProgressListener progressListener;
    if (SharingManager.progressDialog != null){
      // check for synchronization
      boolean sync = SharingManager.syncRequests.contains(requestID) ||
                     reciprocate;

      // set the info message on the dialog

      String message;

      // set the defaults
      if (sync){
        if (reciprocate){
          message = binder.getMessageCatalog().getMessage(DOWNLOADING_CHANGES, 2, 5);
        } else {
          message = binder.getMessageCatalog().getMessage(DOWNLOADING_CHANGES, 4, 5);
        }
      } else {
        message = binder.getMessageCatalog().getMessage(DOWNLOADING_CHANGES, 1, 2);
      }

      final String tmpMessage = message;

      SwingUtilities.invokeLater(new Runnable(){
        public void run(){
          // set the message
          SharingManager.progressDialog.setInfoMessage(tmpMessage);
          SharingManager.progressDialog.setStatusMessage("");
          SharingManager.progressDialog.getProgressBar().setIndeterminate(false);
          SharingManager.progressDialog.getProgressBar().setValue(0);
        }
      });

      progressListener = new SharingProgressListener(SharingManager.progressDialog,
                                                     binder.getMessage("Sharing.Of"));

      // set the defaults
      if (sync){
        if (reciprocate){
          message = binder.getMessage(DOWNLOADING_CHANGES_PROGRESS);
        } else {
          message = binder.getMessage(DOWNLOADING_CHANGES_PROGRESS);
        }
      } else {
        message = binder.getMessage(DOWNLOADING_CHANGES_PROGRESS);
      }

      progressListener.setVerb(message);
    } else {
      progressListener =
        new SharingProgressListener(gsp,binder.getMessage("Sharing.Of"));
      progressListener.setVerb(binder.getMessage( DOWNLOADING_KEY));
    }

    progressListener.setUnits("NumberFormatter.UseNumberFormatterBytes");

    return progressListener;
  }
}
