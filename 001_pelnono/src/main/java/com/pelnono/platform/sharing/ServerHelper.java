package com.pelnono.platform.sharing;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.locker.Locker;
import com.pelnono.platform.locker.LockerFactory;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.server.DownloadListener;
import com.pelnono.platform.server.LocalServer;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.InetUtils;
import com.pelnono.platform.util.ProgressListener;
import com.pelnono.platform.util.RandomStringGenerator;
import com.pelnono.platform.util.ReportingInputStream;
import com.pelnono.platform.util.ServerProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ServerHelper class handles interaction between the screen-on method and the sharing
 * server:  uploading and downloading files, determining download status, etc.
 */
public class ServerHelper implements DownloadListener {
	
	private static final String MAIL_DROPOFF_PATH = "maildropoff/";
	private static final String MAIL_PICKUP_PATH = "mailpickup/";
	private static final String IM_DROPOFF_PATH = "dropoff/";
	private static final String IM_PICKUP_PATH = "pickup/";
	
	// length of randomly-generated directory names on the server
	private static final int DIRNAME_LEN = 32;
		
	private static ServerHelper instance = null;
	
	static Log log = LogFactory.getLog("com.pelnono.platform.sharing");
	
	static MessageCatalog catalog;
	static SharingListener listener;
	static ProgressListener progressListener;
	
	// Hashtable mapping the path portion of the URL to the requestID
	private static Hashtable requestMap = new Hashtable();
	
	// Hashtable mapping the requestID to the path portion of the URL
	private static Hashtable urlMap = new Hashtable();
	
	// Hashtable mapping the path portion of the URL to its ProgressListener
	private static Hashtable listenerMap = new Hashtable();
	
	private ServerHelper () {}
	
	private static ServerHelper getInstance() {
		if (instance == null) {
			instance = new ServerHelper();
		}
		
		return instance;
	}
	
	/** 
	 * Attempts to upload the file to the Pepper locker.  A random directory
	 * in the locker is chosen (32 chars), and in that directory the file
	 * is uploaded with a name constructed from the packageID.  A path
	 * containing the sharing server, the random 32-char dir and the packageID
	 * is returned, which can be sent over to the location host to
	 * retrieve the file. 
	 *
	 * @param file the PepperFile to upload
	 * @param listener A ProgressListener object so this method can update
	 *  		       a client on the file upload progress
	 * @param mail if true, files are uploaded to the "maildropoff" path on the 
	 *  		   sharing server (used for email), otherwise they go to "dropoff" (default)
	 * @return a valid URL containing the path to the uploaded file,
	 *  	   or null if the upload fails
	 */
	static String putPepperFile(PepperFile file, 
							    ProgressListener listener, 
							    boolean mail,
							    SharingManager sharingManager) 
		throws SharingException, IOException {
		
	    // construct a WebDAV Locker
	    Locker locker = LockerFactory.getLocker("com.pelnono.platform.locker.WebDAVLockerImpl");
	    locker.setLockerHost("http://" + ServerProperties.getSharingServer());
	    
	    String dropoffPrefix = (mail) ? MAIL_DROPOFF_PATH : IM_DROPOFF_PATH;
	    String pickupPrefix = (mail) ? MAIL_PICKUP_PATH : IM_PICKUP_PATH;
	    
		String filePath = RandomStringGenerator.generateRandomString(DIRNAME_LEN) + "/"
							+ file.getPackageID() + ".pepper";
		String dropoffPath = dropoffPrefix + filePath;
		String pickupPath = "http://" + ServerProperties.getSharingServer() + "/" + pickupPrefix + filePath;
		String contentType = "application/x-pepper-shared-package-file";
		boolean success = locker.putStream(dropoffPath,
										   file.getInputStream(sharingManager),
										   listener,
										   contentType,
										   -1);
		
		if (!success) {
			log.error("upload to locker failed: " + locker.getStatusMessage());	
			pickupPath = null;
		}
		
		return pickupPath;

	}
	
	/**
	 * Takes a file and registers it with the local screen-on server for download.
	 * A path in the form of "/random-path-string" is mapped to a 
	 * URL of the form host:port/random-path-string, which is then returned to
	 * the caller.
	 *
	 * @param file - (temporary) PepperFile containing the contents of this exchange's
	 *  	    	 package file
	 * @param requestID - String corresponding to this exchange's requestID, used 
	 * 		  		 for putting URLs on the urlPath Map
	 * @param listener A ProgressListener object so this method can update
	 *  		       a client on the file transfer progress
	 * @return a URL containing the path to the file, or null if the registration fails
	 */
	static String giveFileToServer (PepperFile file, 
									String requestID, 
									ProgressListener listener,
									SharingManager sharingManager)
		throws SharingException, IOException {
	    
		LocalServer localServer = ClientManager.getInstance().getLocalServer();
		
		// bail if there's no local server
		if (localServer == null) {
			log.error("Local server is null, can't send file");
			return null;
		}

		// if the server isn't running, bail
		if (!localServer.isRunning()) {
			log.error("Local server isn't running, can't send file");
			return null;
		}


		
		// register us (the ServerHelper) as a listener on the server
		ServerHelper instance = ServerHelper.getInstance();
		localServer.registerDownloadListener(instance);
		
		String contentType = "application/x-pepper-shared-package-file";
		String requestPath = "/" + RandomStringGenerator.generateRandomString(DIRNAME_LEN);
		String ret = null;
		
		int port = localServer.getPort();
		InetAddress addr = InetUtils.getLocalHost();
		String ipAddr = addr.getHostAddress();
		
		try {
			URL url = new URL("http", ipAddr, port, requestPath);
			ret = url.toString();
		} catch (MalformedURLException e) {
			log.error("Couldn't parse URL (ipAddr:" + ipAddr + ", port:" + port + ", requestPath:" + requestPath + ")", e);
			return null; 
		}
		
		// map from the path portion of the URL back to requestID
		requestMap.put(requestPath, requestID);
		
		// save the progress listener for this path
		if (listener != null) listenerMap.put(requestPath, listener);
		
		// map back from requestID to the URL
		urlMap.put(requestID, requestPath);
		
		// register the file with the local server
		localServer.addPathFileMap(requestPath, contentType, file.getInputStream(sharingManager), true, -1);
		
		return ret;
	}
	
	/**
	 * Unpacks the contents of the URL referred to by the url parameter,
	 * and places them in a temporary directory.  Returns that directory
	 *
	 * @param url the URL of the remote file we want to extract
	 * @param listener A ProgressListener object so this method can update
	 *  		       a client on the file download progress
	 * @param approxSize the approximate size of the remote file (in case
	 *    				 we don't get the right value from remote server)
	 * 
	 * @return a directory containing the unpacked contents of remote file,
	 *  	   or null if the retrieval failed
	 *
	 * @throws Exception if the file couldn't be retrieved or unpacked
	 */
	static File retrievePepperFile (URL url, ProgressListener listener, long approxSize) throws Exception {
		
		// construct host portion of URL
		String host = "";
		if (url.getProtocol() != null) {
			host += url.getProtocol() + "://";
		}
		host += url.getHost();
		if (url.getPort() > 0) {
			host += ":" + url.getPort();
		}
		
		// construct the file portion of the URL
		String remoteFilePath = "";
		if (url.getPath() != null) {
			remoteFilePath += url.getPath(); 
		}

		// unpack into a temporary directory
		File localFile = FileUtils.getTempDir();
		localFile.mkdirs();
		log.debug("local download file: " + localFile);
		
		// construct a WebDAV Locker
		Locker locker = LockerFactory.getLocker("com.pelnono.platform.locker.WebDAVLockerImpl");
		locker.setLockerHost(host);
	
		// if the locker doesn't report a length, grab the file via a plain URL
		// connection, otherwise read it straight from the locker
		long length = locker.getLength(remoteFilePath);
		
		InputStream instr = null;
		try {
			if (length <= 0) {
				URL tempUrl = new URL(host + remoteFilePath);
				URLConnection uc = tempUrl.openConnection();
				uc.setUseCaches(false);
				uc.connect();
				instr = uc.getInputStream();
				length = uc.getContentLength(); 
			}
			else {
				instr = locker.getInputStream(remoteFilePath);
			}
			
			if (instr == null) {
				log.error("download from locker failed: " + locker.getStatusMessage());
				localFile = null;
			}
			else {
				if (length <= 0 && approxSize > 0) length = approxSize;
				ReportingInputStream reportIn = new ReportingInputStream(instr, listener, length);
				
				PepperFile.unpack(reportIn, localFile);
			}
		}
		catch (Exception e) {
			log.error("Unable to unpack file", e);
			FileUtils.wipedir(localFile);
			localFile = null;
			throw e;
			
		} finally {
			try {
				if (instr != null) {
					instr.close();
				}
			}
			catch (IOException e) {}
		}

		return localFile;
	}
	
	/**
	 * Cancel download of a file from the local server, identified by the
	 * requestID.
	 *
	 * @param requestID the String representing this exchange's requestID
	 */
	public static void cancelTransfer(String requestID) {
		String urlPath = (String) urlMap.get(requestID);
		CancellableThread thread = LocalServer.getInstance().getCancellableThread(urlPath);
		if (thread != null) thread.cancel();
	}
	
	public void downloadStarted(String urlPath) {
	}
	
	public void downloadStopped(String urlPath, int reason) {
		String requestID = (String) requestMap.remove(urlPath);
		listenerMap.remove(urlPath);
		// reason 0 means the download completed
		if (requestID != null && reason == 0) {
			listener.packageReceived(requestID);
		}
		if (requestID != null) urlMap.remove(requestID);
	}
	
	public void bytesCopied(String urlPath, long bytesCopied) {
		ProgressListener pl = (ProgressListener) listenerMap.get(urlPath);
		if (pl != null) pl.setProgress(bytesCopied);
	}
	
}
