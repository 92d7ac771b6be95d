/*
 * Maps a file-store interface onto a WebDAV server through the Slide WebdavResource client. Each
 * public operation builds a URL as lockerHost + "/" + path, opens a fresh resource through
 * initWebdavResource, runs one request, closes the resource and records the outcome in the
 * inherited statusMessage. HttpException and IOException are caught inside each operation and
 * turned into false, -1, null or an empty result. Uploads first call createCollectionsForFile so
 * that parent collections exist. Downloads with a progress listener call getLength first and fall
 * back to a plain URLConnection carrying Basic credentials when no length is known, and the ACL
 * methods translate between WebDAV Ace/Privilege objects and ACLEntry permission codes 0 to 3.
 */
package com.pelnono.platform.locker;

import com.pelnono.platform.util.ProgressListener;
import com.pelnono.platform.util.ReportingInputStream;
import com.pelnono.platform.util.URLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.util.HttpURL;
import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Privilege;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavResources;
import org.apache.webdav.lib.methods.DepthSupport;
import org.apache.webdav.lib.properties.AclProperty;

/**
 * WebDAVLockerImpl provides a Locker interface to a WebDAV server.
 */
public class WebDAVLockerImpl extends BaseLockerImpl implements Locker {

  /**
   * Passed to setDebug on every resource that initWebdavResource creates.
   */
  public static final int SLIDE_DEBUG_LEVEL = 0;

  /**
   * Principal name the server uses for all users; getACL turns it into "everybody" and setACL
   * turns "everybody" back into it.
   */
  public static final String SLIDE_ALL_USER = "all";

  /**
   * One logger shared by all instances, under a fixed category name.
   */
  static Log log = LogFactory.getLog("com.pelnono.platform.locker");

  //----------------------------------------------------------------------------
  public String[] list (String remoteDirPath) {
    // Stays null when a request fails, so callers get null rather than an empty array on error.
    String[] ret = null;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteDirPath: " + remoteDirPath);
      String remotePath = lockerHost + "/" + remoteDirPath;

      WebdavResource rsrc = initWebdavResource(remotePath);
      // initWebdavResource loaded depth-0 properties only; depth 1 also fetches the immediate
      // children, which getChildResources reads.
      rsrc.setProperties(WebdavResource.DEFAULT, DepthSupport.DEPTH_1);

      WebdavResources kids = rsrc.getChildResources();
      ret = kids.list();

      if (log.isDebugEnabled()) {
        for (int i=0; i < ret.length; i++) {
          log.debug("  child: " + ret[i]);
        }
      }

      // Read before close so the message reflects the listing request.
      statusMessage = rsrc.getStatusMessage();
      rsrc.close();

     } catch (HttpException he) {
       statusMessage = "HttpException: " + he.getMessage();
       log.warn(statusMessage, he);
     }
     catch (IOException ioe) {
       statusMessage = "IOException: " + ioe.getMessage();
       log.warn(statusMessage, ioe);
     }
    return ret;
  }

  //----------------------------------------------------------------------------

  public boolean getFile (String remoteFilePath, File localFile,
                                    ProgressListener listener) {
    // False unless every step completes; exceptions never reach the caller.
    boolean ret = false;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      log.debug("localFile: " + localFile.toString());
      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);
      boolean success = true;

      // Without a listener the library writes the body straight into localFile and its own result
      // decides success.
      if (listener == null) {
        success = rsrc.getMethod(localFile);
      }
      else {
        // we need to handle progress reporting specially
        long length = getLength(remoteFilePath);
        InputStream urlInStr = null;
        ReportingInputStream instr = null;
        BufferedOutputStream bos = null;

        try {
          // getLength returns -1 on any failure, and the server may report 0; in both cases a
          // plain URLConnection is used so that its Content-Length header can supply the total for
          // progress reporting.
          if (length <= 0) {
            URL url = new URL(URLUtils.normalize(remotePath));
            URLConnection uc = url.openConnection();
            uc.setUseCaches(false);
            setCredentials(uc);
            uc.connect();
            urlInStr = uc.getInputStream();
            length = uc.getContentLength();

          } else {
            // A known positive length means the WebDAV GET body can be streamed directly.
            urlInStr = rsrc.getMethodData();
          }

          // The listener is given the length found above as the total, so progress can be measured
          // against it.
          instr = new ReportingInputStream(urlInStr, listener, length);

          // write to local file
          bos = new BufferedOutputStream(new FileOutputStream(localFile));

          // Copy buffer of 64 KiB; each read moves at most that many bytes.
          byte[] buffer = new byte[64 * 1024];

          int bytesRead;
          // read returns -1 only at end of stream; a read of 0 bytes just loops again.
          while ((bytesRead = instr.read(buffer)) >= 0) {
            bos.write(buffer, 0, bytesRead);
          }

        } catch (IOException e) {
          rsrc.close();
          throw e;
        } finally {
          // Closes the progress wrapper, then the raw stream, then the local file, each only if it
          // was opened.
          if (instr != null) {
            instr.close();
          }
          if (urlInStr != null) {
            urlInStr.close();
          }
          if (bos != null) {
            bos.close();
          }
        }
      }

      log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());
      rsrc.close();

      // Only the false outcome leads to deleting the local file.
      if (success) {
        statusMessage = "got file via WebDAV";
      } else {
        statusMessage = "unable to get file " + remoteFilePath;
        // what the server sent instead (an error page) is no copy of the file
        localFile.delete();
      }
      ret = success;

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn(statusMessage, he);
      ret = false;
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
      ret = false;
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  public InputStream getInputStream (String remoteFilePath) {
    // Null is returned when an exception occurs before a stream is obtained.
    InputStream ret = null;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);
      boolean success = true;

      // Same length probe as getFile: a length of 0 or less selects a plain URLConnection instead
      // of the WebDAV GET.
      long  length = getLength(remoteFilePath);
      try {
        if (length <= 0) {
          URL url = new URL(URLUtils.normalize(remotePath));
          URLConnection uc = url.openConnection();
          uc.setUseCaches(false);
          setCredentials(uc);
          uc.connect();
          ret = uc.getInputStream();
          length = uc.getContentLength();
        }
        else {
          ret = rsrc.getMethodData();
        }
      } catch (IOException e) {
        // The resource would otherwise stay open, since no wrapper has taken ownership of it yet.
        rsrc.close();
        throw e;
      }

      log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());

      if (success) {
        statusMessage = "got inputstream via WebDAV";
        // the user needs to close this, have a wrapper close the rsrc
        WebdavInputStream webRet = new WebdavInputStream(ret, rsrc);
        // Ownership of the resource passes to the caller: closing the returned stream closes the
        // resource too.
        ret = webRet;
      } else {
        statusMessage = "unable to get inputstream " + remoteFilePath;
        rsrc.close();
      }

     } catch (HttpException he) {
       statusMessage = "HttpException: " + he.getMessage();
       log.warn(statusMessage, he);
     }
     catch (IOException ioe) {
       statusMessage = "IOException: " + ioe.getMessage();
       log.warn(statusMessage, ioe);
     }
    return ret;
  }

  //----------------------------------------------------------------------------
  // sends the locker credentials on a plain URLConnection, as initWebdavResource does for WebDAV
  private void setCredentials(URLConnection uc) {
    // A null or empty username sends no Authorization header, matching initWebdavResource, which
    // skips setUserInfo in the same case.
    if (username == null || username.equals("")) {
      return;
    }
    // HTTP Basic scheme: the text "username:password" is Base64-encoded, with bytes taken in the
    // platform default charset.
    uc.setRequestProperty("Authorization", "Basic "
        + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
  }

  //----------------------------------------------------------------------------
  private class WebdavInputStream extends FilterInputStream {
    /**
     * Keeps the resource open while the caller reads, so it can be released when the stream is
     * closed.
     */
    WebdavResource rsrc;
    WebdavInputStream(InputStream instr, WebdavResource rsrc) {
      super(instr);
      this.rsrc = rsrc;
    }
    /**
     * The resource is closed before the wrapped stream.
     */
    public void close() throws IOException {
      rsrc.close();
      super.close();
    }
  }

  //----------------------------------------------------------------------------
  public boolean putFile(String remoteFilePath, File localFile,
                                ProgressListener listener, String contentType) {
    // False unless the upload completes with success.
    boolean ret = false;
    try {

      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      log.debug("localFile: " + localFile.toString());

      // make sure all the collections that make up this path exist
      createCollectionsForFile(remoteFilePath);

      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);
      boolean success = true;

      // Without a content type the library's default is left in place.
      if (contentType != null) {
        rsrc.setContentType(contentType);
      }

      if (listener == null) {
        // Without a listener the library reads the file itself and its result decides success.
        success = rsrc.putMethod(localFile);
      }
      else {

        // The file stream is wrapped for progress reporting with localFile.length() as the total,
        // then buffered.
        InputStream in = new BufferedInputStream(
                            new ReportingInputStream(
                              new FileInputStream(localFile), listener,
                              localFile.length()));

        try {
          rsrc.putMethod(in);
        } finally {
          // The local file is closed even when putMethod throws.
          in.close();
        }
        int statusCode = rsrc.getStatusCode();
        // Any status outside 200 to 299 counts as failure: 201 Created succeeds, 409 Conflict
        // fails.
        if (statusCode < 200 || statusCode >= 300) {
          // the upload failed
          success = false;
        }
      }

      log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());
      rsrc.close();

      if (success) {
        statusMessage = "put file via WebDAV";
      } else {
        statusMessage = "unable to put file " + remotePath;
      }
      ret = success;

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      // HttpException carries a reason and a reason code; both are logged instead of the plain
      // message.
      log.warn("Exception reason: " + he.getReason());
      log.warn("Exception reason code: " + he.getReasonCode(), he);
      ret = false;
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
      ret = false;
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  public boolean putStream(String remoteFilePath, InputStream instr,
                                ProgressListener listener, String contentType,
                                long streamLength) {
    // Works like putFile, except that the caller supplies the stream and its length.
    boolean ret = false;
    try {

      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);

      // make sure all the collections that make up this path exist
      createCollectionsForFile(remoteFilePath);

      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);
      boolean success = true;

      if (contentType != null) {
        rsrc.setContentType(contentType);
      }

      if (listener == null) {
        // The caller's stream is handed to the library as it is.
        success = rsrc.putMethod(instr);
      }
      else {

        // streamLength is given to the listener as the total.
        InputStream in = new BufferedInputStream(
                            new ReportingInputStream(
                              instr, listener, streamLength));

        rsrc.putMethod(in);
        int statusCode = rsrc.getStatusCode();
        if (statusCode < 200 || statusCode >= 300) {
          // the upload failed
          success = false;
        }
      }

      log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());
      rsrc.close();

      if (success) {
        statusMessage = "put stream via WebDAV";
      } else {
        statusMessage = "unable to put stream " + remotePath;
      }
      ret = success;

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn("Exception reason: " + he.getReason());
      log.warn("Exception reason code: " + he.getReasonCode(), he);
      ret = false;
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
      ret = false;
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  public boolean deleteFile(String remoteFilePath) {
    boolean ret = false;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);
      // A single DELETE; its result decides both the return value and the status text.
      boolean success = rsrc.deleteMethod();
      log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());
      rsrc.close();

      if (success) {
        statusMessage = "deleted file " + remoteFilePath;
      } else {
        statusMessage = "unable to delete file " + remoteFilePath;
      }
      ret = success;

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn(statusMessage, he);
      ret = false;
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
      ret = false;
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  public boolean moveFile(String remoteFilePath, String newRemoteFilePath){
    boolean ret = false;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);

      String remotePath = lockerHost + "/" + remoteFilePath;
      WebdavResource rsrc = initWebdavResource(remotePath);

      // the resource moves itself to the new path under the locker host
      boolean success = rsrc.moveMethod(new URL(lockerHost + "/" + newRemoteFilePath).getPath());

      log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());
      rsrc.close();

      if (success) {
        statusMessage = "moved file via WebDAV";
      } else {
        statusMessage = "unable to move file " + remoteFilePath;
      }
      ret = success;

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn(statusMessage, he);
      ret = false;
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
      ret = false;
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  public boolean createDirectory(String remoteDirPath) {
    boolean ret = false;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteDirPath: " + remoteDirPath);
      String remotePath = lockerHost + "/" + remoteDirPath;

      WebdavResource rsrc = initWebdavResource(remotePath);
      // One MKCOL for this path; no parent collections are created here, unlike in the upload
      // methods.
      boolean success = rsrc.mkcolMethod();

      log.debug("creating collection: ");
      log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());

      rsrc.close();

      // Outside the exception paths statusMessage is left unchanged and the outcome is only
      // logged.
      if (success) {
        log.debug("created webdav collection " + remoteDirPath);
      } else {
        log.error("unable to create webdav collection " + remoteDirPath);
      }
      ret = success;

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn(statusMessage, he);
      ret = false;
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
      ret = false;
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  public boolean fileExists(String remoteFilePath) {
    boolean ret = false;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);

      // Answered from the properties loaded in initWebdavResource; any exception leaves false.
      ret = rsrc.exists();
      statusMessage = rsrc.getStatusMessage();
      rsrc.close();

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn(statusMessage, he);

    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  public boolean isDirectory(String remoteFilePath) {
    boolean ret = false;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);

      // Answered from the depth-0 properties loaded when the resource was opened; false on
      // exception.
      ret = rsrc.isCollection();
      statusMessage = rsrc.getStatusMessage();
      rsrc.close();

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn(statusMessage, he);

    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  public long getCreationTime(String remoteFilePath) {
    // -1 marks failure, since a thrown exception skips the assignment.
    long ret = -1;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);

      // Comes from the depth-0 properties loaded in initWebdavResource.
      ret = rsrc.getCreationDate();
      statusMessage = rsrc.getStatusMessage();
      rsrc.close();

     } catch (HttpException he) {
       statusMessage = "HttpException: " + he.getMessage();
       log.warn(statusMessage, he);
     }
     catch (IOException ioe) {
       statusMessage = "IOException: " + ioe.getMessage();
       log.warn(statusMessage, ioe);
     }
    return ret;
  }

  //----------------------------------------------------------------------------
  public long getLastModifiedTime(String remoteFilePath) {
    // -1 marks failure.
    long ret = -1;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);

      ret = rsrc.getGetLastModified();
      statusMessage = rsrc.getStatusMessage();
      rsrc.close();

     } catch (HttpException he) {
       statusMessage = "HttpException: " + he.getMessage();
       log.warn(statusMessage, he);
     }
     catch (IOException ioe) {
       statusMessage = "IOException: " + ioe.getMessage();
       log.warn(statusMessage, ioe);
     }
    return ret;
  }

  //----------------------------------------------------------------------------
  public long getLength(String remoteFilePath) {
    // -1 marks failure; getFile and getInputStream treat any value of 0 or less as unknown and
    // switch to a URLConnection.
    long ret = -1;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      String remotePath = lockerHost + "/" + remoteFilePath;

      WebdavResource rsrc = initWebdavResource(remotePath);

      // The content length comes from the properties loaded when the resource was opened.
      ret = rsrc.getGetContentLength();
      statusMessage = rsrc.getStatusMessage();
      rsrc.close();

     } catch (HttpException he) {
       statusMessage = "HttpException: " + he.getMessage();
       log.warn(statusMessage, he);
     }
     catch (IOException ioe) {
       statusMessage = "IOException: " + ioe.getMessage();
       log.warn(statusMessage, ioe);
     }
    return ret;
  }

  //----------------------------------------------------------------------------
  public ACL getACL (String remoteFilePath) {
    // An empty ACL, never null, is returned when the server has no ACL support, returns no
    // entries, or a request fails.
    ACL ret = new ACL();
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      // The resource is opened on the locker root, and the file is then named to aclfindMethod as
      // "/" + path.
      String remotePath = lockerHost;

      WebdavResource rsrc = initWebdavResource(remotePath);

      AclProperty prop = rsrc.aclfindMethod("/" + remoteFilePath);
      if (prop == null) {
        // This is if the server doesn't support the Webdav ACL spec
        statusMessage = "Access Control not supported by Locker server";
        rsrc.close();
        return ret;
      }
      Ace[] aces = prop.getAces();
      if (aces == null) {
        // If the server doesn't return any Aces, then return empty ACL
        rsrc.close();
        return ret;
      }
      for (int i=0; i<aces.length; i++) {
        Ace ace = aces[i];

        // Each privilege of an Ace produces its own entry, so an Ace holding READ and WRITE yields
        // two entries for the same user.
        Enumeration privs = ace.enumeratePrivileges ();
        while (privs.hasMoreElements()) {
          Privilege priv = (Privilege)privs.nextElement();
          log.debug("aces["+i+"] priv:"+priv.getName()+" "+ace);

          // 0 = none, 1 = read, 2 = write, 3 = all
          int permission = 0;

          // A privilege other than READ, WRITE or ALL keeps permission 0.
          if (priv.equals (Privilege.READ)) {
            permission = 1;
          }
          else if (priv.equals (Privilege.WRITE)) {
            permission = 2;
          }
          else if (priv.equals (Privilege.ALL)) {
            permission = 3;
          }
          String user = ace.getPrincipal();
          // Drops one leading slash from the principal: "/bob" becomes "bob", while "/" alone is
          // kept.
          if (user.charAt(0) == '/' && user.length() > 1) {
            user = user.substring(1);
          }
          // Entries for the user this locker logs in as are left out of the result.
          if (user.equals(username)) {
              // skip over ACLs for users themselves
              log.debug("found entry for self (user = "+user+")");
              continue;
          }
          else if (user.equals(WebDAVLockerImpl.SLIDE_ALL_USER)) {
            // ACCESS_STRS is indexed by the permission code 0 to 3 chosen above.
            log.debug("found "+ACLEntry.ACCESS_STRS[permission]+" access for all users");
            ret.add(new ACLEntry ("everybody", permission));
          }
          else {
            log.debug("found ACLEntry "+ace.getPrincipal()+", "+ACLEntry.ACCESS_STRS[permission]);
            ret.add(new ACLEntry (user, permission));
          }
        }
      }
      statusMessage = rsrc.getStatusMessage();
      rsrc.close();
    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn(statusMessage, he);
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
    }

    return ret;
  }

  //----------------------------------------------------------------------------
  public boolean setACL (String remoteFilePath, ACL acl) {
    // A null acl returns false without contacting the server.
    boolean ret = false;
    try {
      if (acl == null) {
        log.error("ACL is null");
        return ret;
      }
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      String remotePath = lockerHost;

      WebdavResource rsrc = initWebdavResource(remotePath);

      // Used as a probe for ACL support; only the null check matters here.
      AclProperty prop = rsrc.aclfindMethod("/" + remoteFilePath);
      if (prop == null) {
        // This is if the server doesn't support the Webdav ACL spec
        statusMessage = "Access Control not supported by Locker server";
        rsrc.close();
        return ret;
      }

      ArrayList aceList = new ArrayList();

      Ace ace = null;
      for (Iterator aclIter = acl.iterator(); aclIter.hasNext(); ) {
        ACLEntry entry = (ACLEntry)aclIter.next();
        // This local variable hides the inherited username field within the loop.
        String username = entry.getUsername();
        // "bob" becomes "/bob", the principal form that getACL strips back.
        if (!username.equals ("everybody")) {
          username = "/" + username;
        }
        else {
          // convert "everybody" to what Slide understands
          username = WebDAVLockerImpl.SLIDE_ALL_USER;
        }
        ace = new Ace (username);
        // Codes 1 to 3 map to READ, WRITE and ALL; any other code, 0 included, reaches default,
        // whose continue skips the entry for the whole for loop.
        switch (entry.getPermissions()) {
          default:
            // don't add
            log.debug("not adding "+ace+" because it's NONE");
            continue;
          case 1:
            ace.addPrivilege (Privilege.READ);
            break;
          case 2:
            ace.addPrivilege (Privilege.WRITE);
            break;
          case 3:
            ace.addPrivilege (Privilege.ALL);
            break;
        }
        if (log.isDebugEnabled()) {
          Enumeration privs = ace.enumeratePrivileges ();
          while (privs.hasMoreElements()) {
            Privilege priv = (Privilege)privs.nextElement();
            log.debug("adding "+priv.getName()+" "+ace);
          }
        }
        aceList.add (ace);
      }
      // The array is presized so toArray fills it; an ACL with no entries sends zero Aces.
      Ace[] aces = new Ace [aceList.size()];
      aces = (Ace[]) aceList.toArray (aces);

      // The whole set of Aces is sent in one ACL request for the path.
      boolean success = rsrc.aclMethod ("/" + remoteFilePath, aces);

      log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());
      rsrc.close();

      if (success) {
        statusMessage = "updated ACL via WebDAV";
      } else {
        statusMessage = "unable to update ACL for " + remoteFilePath;
      }
      ret = success;

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn(statusMessage, he);
      ret = false;
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
      ret = false;
    }
    return ret;
  }

  //----------------------------------------------------------------------------
  protected WebdavResource initWebdavResource(String resourceURL)
    throws HttpException, IOException {
      // Every public operation opens its resource through here, so credentials and property
      // loading are applied the same way everywhere.
      log.debug("preparing a webdavresource for "+resourceURL);
      String normalized = URLUtils.normalize(resourceURL);
      log.debug("normalized resourceURL: " + normalized);
      HttpURL httpURL = new HttpURL(URLUtils.normalize(resourceURL));

      log.debug("setting auth credentials to " + username + "/****");
      // Credentials travel in the URL user info, and only when a non-empty username is set.
      if (username != null && !username.equals("")) {
         httpURL.setUserInfo(username, password);
      }

      log.debug("httpURL: " + httpURL);
      WebdavResource rsrc = null;
      try {
        // NOACTION makes the constructor send no request; properties are loaded explicitly below.
        rsrc = new WebdavResource(httpURL, WebdavResource.NOACTION, DepthSupport.DEPTH_0);
        rsrc.setDebug(SLIDE_DEBUG_LEVEL);
        // the resource's properties (existence, collection, length, times) come from a PROPFIND;
        // a missing resource, or a plain web server's answer, leaves none
        try {
          rsrc.setProperties(WebdavResource.DEFAULT, DepthSupport.DEPTH_0);
        } catch (Exception noProperties) {
          log.debug("no properties: " + noProperties);
        }
      } catch (HttpException e) {
        // The reason code of the failed request is logged.
        log.error("exception status code: " + e.getReasonCode(), e);
        if (rsrc != null) {
          log.error("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());
        } else {
          log.error("rsrc is null. No error information available", e);
        }
        // The original exception is rethrown, and each public caller turns it into its failure
        // result.
        throw e;
      }

      // When the WebdavResource constructor throws HttpException, the error is logged and the
      // exception is passed on to the caller. rsrc is therefore still null inside that
      // catch block.
      return rsrc;

  }

  //----------------------------------------------------------------------------
  // creates every parent collection of the given file path that doesn't
  // exist yet; always returns false
  private boolean createCollectionsForFile (String remoteFilePath) {

    // The callers ignore this result.
    boolean ret = false;
    try {
      log.debug("lockerHost: " + lockerHost);
      log.debug("remoteFilePath: " + remoteFilePath);
      // StringTokenizer skips empty segments, so "a//b/c.txt" yields a, b and c.txt.
      StringTokenizer toker = new StringTokenizer (remoteFilePath, "/");

      String remotePath = lockerHost;
      while (toker.hasMoreTokens()) {
        String token = (String)toker.nextToken();
        remotePath += "/" + token;
        // The last token is the file name, so no collection is made for it: "docs/2/x.txt" checks
        // lockerHost/docs/ and lockerHost/docs/2/, then stops.
        if (toker.hasMoreTokens() == false) {
          break;
        }
        WebdavResource rsrc =
            initWebdavResource(remotePath + "/");
        boolean success = true;

        // MKCOL is sent only for collections that do not exist yet.
        if (!rsrc.exists()) {
          try {
            success = rsrc.mkcolMethod();
          } catch (HttpException he) {
            int code = he.getReasonCode ();
            log.warn("ignoring "+ code + " error " +
                      "creating WebDAV collection: " +
                      remotePath);
            log.warn("Reason: " + he.getReason());
            statusMessage = "HttpException: " + he.getMessage();
          } catch (Throwable t) {
            log.warn("Caught Throwable from WebdavResource.mkcolMethod(): " + t.getMessage());
            success = false;
          }

          log.debug("creating collection: ");
          log.debug("status : " + rsrc.getStatusCode() + " " + rsrc.getStatusMessage());
        }

        // Each level's resource is closed before the next level is opened.
        rsrc.close();

        if (success) {
          log.debug("created webdav collection " + remotePath);
        } else {
          log.debug("unable to create webdav collection " + remotePath);
        }
      }

    } catch (HttpException he) {
      statusMessage = "HttpException: " + he.getMessage();
      log.warn("Exception reason: " + he.getReason());
      log.warn("Exception reason code: " + he.getReasonCode(), he);
      ret = false;
    } catch (IOException ioe) {
      statusMessage = "IOException: " + ioe.getMessage();
      log.warn(statusMessage, ioe);
      ret = false;
    }
    return ret;
  }

}
