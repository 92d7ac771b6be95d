/*
 * Carries out the locker operations on the local filesystem by mapping each remote path to a File
 * through remote() and handing the work to java.io.File. Transfers in both directions go through
 * copyFile, which wraps the source in a ReportingInputStream when a listener is given and copies
 * the modification time across. Calls not overridden here, such as quota and ACL operations, reach
 * the base class stubs.
 */
package com.pelnono.platform.locker;

import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.ProgressListener;
import com.pelnono.platform.util.ReportingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locker over the local filesystem. An absolute remote path is the file itself; a relative one is
 * under the folder the locker host names (file:/tmp/locker). Credentials play no part here.
 */
public class FileLockerImpl extends BaseLockerImpl implements Locker {
	
	// common logging
	static Log log = LogFactory.getLog("com.pelnono.platform.locker");
	
	
	
	// interface methods
	
	public String[] list(String remoteDirPath) {
		String[] ret = null;
		log.debug("remoteDirPath: " + remoteDirPath);
		File remoteFile = remote(remoteDirPath);
		// File.list returns null when the path is not a directory or cannot be read, and that null
		// is passed straight back to the caller.
		ret = remoteFile.list();
		if (log.isDebugEnabled() && ret != null) {
			for (int i = 0; i < ret.length; i++) {
				log.debug("  child: " + ret[i]);
			}
		}
		return ret;
	}
	
	
	public LockerFile[] listFiles(String remoteDirPath) {
		log.debug("remoteDirPath: " + remoteDirPath);
		File remoteDir = remote(remoteDirPath);
		File[] files = remoteDir.listFiles();
		// not a directory, or it couldn't be read
		if (files == null) {
			return null;
		}
		LockerFile[] ret = new LockerFile[files.length];
		for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
			// Each LockerFile gets the resolved local path, which already includes the host
			// folder, not the path the caller passed in.
			ret[fileIndex] = new LockerFile(this, files[fileIndex].getPath());
		}
		return ret;
	}
	
	
	public boolean getFile(String remoteFilePath, File localFile, ProgressListener listener) {
		boolean ret = false;
		try {
			log.debug("remoteFilePath: " + remoteFilePath);
			log.debug("localFile: " + localFile.toString());
			File remoteFile = remote(remoteFilePath);
			// A remote directory only causes the local directory to be created. ret stays false
			// because nothing is copied.
			if (remoteFile.isDirectory()) {
				localFile.mkdirs();
			} else {
				// A bare file name has no parent, hence the null check. mkdirs lets a download
				// land in folders that do not exist yet.
				File parent = localFile.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				ret = copyFile(remoteFile, localFile, listener);
			}
		} catch (IOException ioe) {
			log.error("IOException while getting locker file: " + ioe.getMessage(), ioe);
		}
		return ret;
	}
	
	
	public boolean putFile(String remoteFilePath, File localFile, ProgressListener listener, String contentType) {
		boolean ret = false;
		try {
			log.debug("remoteFilePath: " + remoteFilePath);
			log.debug("localFile: " + localFile.toString());
			File remoteFile = remote(remoteFilePath);
			if (localFile.isDirectory()) {
				remoteFile.mkdirs();
			} else {
				File parent = remoteFile.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				ret = copyFile(localFile, remoteFile, listener);
			}
		} catch (IOException ioe) {
			log.error("IOException while putting locker file: " + ioe.getMessage(), ioe);
		}
		return ret;
	}
	
	
	public boolean deleteFile(String remoteFilePath) {
		log.debug("remoteFilePath: " + remoteFilePath);
		File remoteFile = remote(remoteFilePath);
		// File.delete removes only files and empty directories, so a folder with contents reports
		// false.
		boolean success = remoteFile.delete();
		if (success) {
			log.debug("deleted page via File");
		} else {
			log.error("unable to delete page");
		}
		return success;
	}
	
	
	public boolean moveFile(String remoteFilePath, String newRemoteFilePath) {
		log.debug("remoteFilePath: " + remoteFilePath);
		File remoteFile = remote(remoteFilePath);
		File newRemoteFile = remote(newRemoteFilePath);
		boolean success = remoteFile.renameTo(newRemoteFile);
		if (success) {
			log.debug("moved page via File");
		} else {
			log.error("unable to move page");
		}
		return success;
	}
	
	
	public boolean createDirectory(String remoteDirPath) {
		File remoteDir = remote(remoteDirPath);
		// mkdir creates only the last level. It fails if the parent is missing or the directory
		// already exists, unlike the mkdirs used by the transfer methods.
		boolean success = remoteDir.mkdir();
		if (success) {
			log.debug("created directory");
		} else {
			log.error("unable to create directory");
		}
		return success;
	}
	
	
	public boolean fileExists(String remoteFilePath) {
		File remoteFile = remote(remoteFilePath);
		return remoteFile.exists();
	}
	
	
	public boolean isDirectory(String remoteFilePath) {
		File remoteFile = remote(remoteFilePath);
		return remoteFile.isDirectory();
	}
	
	
	public long getLastModifiedTime(String remoteFilePath) {
		File remoteFile = remote(remoteFilePath);
		return remoteFile.lastModified();
	}
	
	
	public long getLength(String remoteFilePath) {
		File remoteFile = remote(remoteFilePath);
		return remoteFile.length();
	}
	
	
	// utils

	protected File remote(String remotePath) {
		String dir = lockerHost == null ? "" : lockerHost.replaceFirst("^file:(//)?", "");
		return dir.length() == 0 || new File(remotePath).isAbsolute() ? new File(remotePath)
			: new File(dir, remotePath);
	}
	
	protected boolean copyFile(File srcFile, File destFile, ProgressListener listener) throws IOException {
		// A missing source gives a plain false, not an exception. Other I/O failures are thrown to
		// getFile or putFile, which log them and return false.
		if (!srcFile.exists()) {
			log.debug("Source file not found for copy: " + srcFile.getAbsolutePath());  
			return false;
		}
		log.debug("copying " + srcFile + " to " + destFile);
		
		InputStream in = new FileInputStream(srcFile);
		if (listener != null) {
			// The source length is passed as the total so the listener can report progress against
			// the whole file.
			ReportingInputStream ris = new ReportingInputStream(in, listener, srcFile.length());
			in = ris;
		}
		FileOutputStream fout = new FileOutputStream(destFile);
		FileUtils.copyStream(in, fout, 65536);
		
		// Copying the modification time keeps getLastModifiedTime the same on both sides after a
		// transfer.
		destFile.setLastModified(srcFile.lastModified());
		
		return true;
	}

}
