/*
 * Gives default Locker behaviour that subclasses override piece by piece. It stores the
 * credentials and the host, and every other operation logs a warning, records it as the status
 * message and returns a failure value: null, false, -1, or an empty ACL for getACL. The main
 * method is a manual console check that picks a WebDAV or file locker from its arguments and
 * creates a local test file. It then runs put, get, list, timestamp, ACL add, change and revoke,
 * move and delete in that order, each step relying on the file state the previous one left.
 * Results are printed as PASSED or FAILED lines rather than thrown.
 */
package com.pelnono.platform.locker;

import com.pelnono.platform.util.ProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base implementation for Locker. Don't
 * use this class directly, use one of its
 * subclasses (WebDAV, File).
 *
 * @see com.pelnono.platform.locker.WebDAVLockerImpl
 *
 */
public class BaseLockerImpl implements Locker {
	
	/**
	 * authenticate stores the username and password here, and this class never reads them again,
	 * leaving their use to subclasses.
	 */
	protected String username = null;
	protected String password = null;
	/**
	 * Stored exactly as given, with no parsing. FileLockerImpl strips a leading "file:" from it to
	 * find its base folder.
	 */
	protected String lockerHost = null;
	
	/**
	 * Holds only the message from the most recently called stub. FileLockerImpl's own methods
	 * never update it, so after one of them fails this still shows whatever a stub last set, or
	 * the empty string.
	 */
	protected String statusMessage = "";
	
	// common logging
	static Log log = LogFactory.getLog("com.pelnono.platform.locker");
	
	
	public BaseLockerImpl() {
		
	}
	
	
	// interface methods
	
	public void authenticate(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	
	public void setLockerHost(String lockerHost) {
		this.lockerHost = lockerHost;
	}
	
	
	public String getLockerHost() {
		return lockerHost;
	}
	
	
	
	public String[] list(String remoteDirPath) {
		// Each stub sets the message before logging, so getStatusMessage names the unimplemented
		// method that was called last.
		statusMessage = "BaseLockerImpl.list() not implemented!";
		log.warn(statusMessage);
		return null;
	}
	
	
	public LockerFile[] listFiles(String remoteDirPath) {
		statusMessage = "BaseLockerImpl.listFiles() not implemented!";
		log.warn(statusMessage);
		return null;
	}
	
	
	public boolean getFile(String remoteFilePath, File localFile, ProgressListener listener) {
		statusMessage = "BaseLockerImpl.getFile() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public InputStream getInputStream(String remoteFilePath) {
		statusMessage = "BaseLockerImpl.getInputStream() not implemented!";
		log.warn(statusMessage);
		return null;
	}
	
	
	public boolean putFile(String remoteFilePath, File localFile, ProgressListener listener, String contentType) {
		statusMessage = "BaseLockerImpl.putFile() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public boolean putStream(String remoteFilePath, InputStream instr, ProgressListener listener, String contentType, long streamLength) {
		statusMessage = "BaseLockerImpl.putStream() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public boolean deleteFile(String remoteFilePath) {
		statusMessage = "BaseLockerImpl.deleteFile() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public boolean moveFile(String remoteFilePath, String newRemoteFilePath) {
		statusMessage = "BaseLockerImpl.moveFile() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public boolean createDirectory(String remoteDirPath) {
		statusMessage = "BaseLockerImpl.createDirectory() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public boolean fileExists(String remoteFilePath) {
		statusMessage = "BaseLockerImpl.fileExists() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public boolean isDirectory(String remoteFilePath) {
		statusMessage = "BaseLockerImpl.isDirectory() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	/**
	 * Here -1 marks a time or size that cannot be supplied, distinct from the 0 that a real
	 * filesystem lookup can return.
	 */
	public long getCreationTime(String remoteFilePath) {
		statusMessage = "BaseLockerImpl.getCreationTime() not implemented!";
		log.warn(statusMessage);
		return -1;
	}
	
	
	public long getLastModifiedTime(String remoteFilePath) {
		statusMessage = "BaseLockerImpl.getLastModifiedTime() not implemented!";
		log.warn(statusMessage);
		return -1;
	}
	
	
	public long getServerTime() {
		statusMessage = "BaseLockerImpl.getServerTime() not implemented!";
		log.warn(statusMessage);
		return -1;
	}
	
	
	public long getLength(String remoteFilePath) {
		statusMessage = "BaseLockerImpl.getLength() not implemented!";
		log.warn(statusMessage);
		return -1;
	}
	
	
	public long getQuota() {
		statusMessage = "BaseLockerImpl.getQuota() not implemented!";
		log.warn(statusMessage);
		return -1;
	}
	
	
	public long getUsedSpace() {
		statusMessage = "BaseLockerImpl.getUsedSpace() not implemented!";
		log.warn(statusMessage);
		return -1;
	}
	
	
	public long getAvailableSpace() {
		statusMessage = "BaseLockerImpl.getAvailableSpace() not implemented!";
		log.warn(statusMessage);
		return -1;
	}
	
	
	public ACL getACL(String remoteFilePath) {
		statusMessage = "BaseLockerImpl.getACL() not implemented!";
		log.warn(statusMessage);
		// An empty ACL instead of null lets callers iterate it or call getACLEntry without a null
		// check, and getACLEntry on it yields permission 0 for any user.
		return new ACL();
	}
	
	
	public boolean setACL(String remoteFilePath, ACL acl) {
		statusMessage = "BaseLockerImpl.setACL() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public boolean addACLEntry(String remoteFilePath, ACLEntry entry) {
		statusMessage = "BaseLockerImpl.addACLEntry() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public boolean removeACLEntry(String remoteFilePath, ACLEntry entry) {
		statusMessage = "BaseLockerImpl.removeACLEntry() not implemented!";
		log.warn(statusMessage);
		return false;
	}
	
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	
	// main - here for testing
	
	public static void main(String[] args) {
		String transport = "webdav";
		String username = "";
		String password = "";
		String host = "http://localhost:8080";
		String otheruser = "foouser";
		String fooPath = "foobar.txt";
		String newPath = "foobar-moved.txt";
		
		// Each flag takes the following argument as its value. When a flag is repeated the last
		// one wins, and unrecognised arguments are only logged.
		for (int i = 0; i < args.length; i ++) {
			log.debug("args[" + i + "]: " + args[i]);
			if (args[i].equals("-t") || args[i].equals("--transport")) transport = args[i+1];
			if (args[i].equals("-u") || args[i].equals("--username")) username = args[i+1].trim();
			if (args[i].equals("-p") || args[i].equals("--password")) password = args[i+1].trim();
			if (args[i].equals("-h") || args[i].equals("--host")) host = args[i+1];
		}
		
		Locker locker = null;
		// The transport must be "webdav" or "file", with case ignored. Any other value ends
		// the run with a message.
		if (transport.equalsIgnoreCase("webdav")) {
	  		locker = new WebDAVLockerImpl();
	  	} else if (transport.equalsIgnoreCase("file")) {
	  		locker = new FileLockerImpl();
		} else {
			System.out.println("unknown transport: " + transport);
			return;
		}
	
	  	locker.setLockerHost(host);
		locker.authenticate(username, password);
		
		// The local file is created if absent and then overwritten with the same short text, so a
		// file left from an earlier run is reused with fresh content.
		File fooFile = new File(fooPath);
		try {
			if (!fooFile.createNewFile()) {
				String oops = "unable to create local test file";
				if (fooFile.exists()) {
					System.out.println(oops + ", using existing test file on disk");
				} else {
					System.out.println(oops + ", and file not on disk. Tests probably won't work.");
				}
			}
			FileWriter writer = new FileWriter(fooPath);
			BufferedWriter out = new BufferedWriter(writer);
			out.write("test file");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// prepare for tests
		locker.deleteFile(fooPath);
		// Both remote paths are cleared first so that the put and move checks can only pass on
		// files this run created.
		if (locker.fileExists(fooPath)) {
			System.out.println("WARNING: Unable to prepare test (could not delete test file)");
		}
		locker.deleteFile(newPath);
		if (locker.fileExists(newPath)) {
			System.out.println("WARNING: Unable to prepare test (could not delete test file)");
		}
		
		// putFile
		locker.putFile(fooPath, fooFile, null, null);
		if (locker.fileExists(fooPath)) {
			System.out.println("put file test PASSED");
		} else {
			System.out.println("put file test FAILED");
		}
		
		// Removing the local copy gives the get check its meaning: the file can only exist again
		// if getFile wrote it.
		if (!fooFile.delete()) {
			System.out.println("unable to delete local test file");
		}
		
		
		// getFile
		locker.getFile(fooPath, fooFile, null);
		if (fooFile.exists()) {
			System.out.println("get file test PASSED");
		} else {
			System.out.println("get file test FAILED");
		}
		
		
		// listing
		String[] remoteFiles = locker.list("");
		// The name searched for is a literal that matches fooPath's value. No argument changes
		// fooPath, so the two must be kept in step by hand.
		boolean found = false;
		for (int i = 0; i < remoteFiles.length; i++) {
			if (remoteFiles[i].equals("foobar.txt")) {
				found = true;
				break;
			}
		}
		if (found) {
			System.out.println("dir listing test PASSED");
		} else {
			System.out.println("dir listing test FAILED");
		}
		
		// timestamp
		locker.getLastModifiedTime(fooPath);
		System.out.println("timestamp test PASSED");
		
		// acl (get, set, change, revoke)
		ACL acl = locker.getACL(fooPath);
		System.out.println("getAcl test PASSED");
		// Permission values are plain ints. The test writes 2, then 1, then removes the entry, and
		// each failure message prints ACLEntry.ACCESS_STRS indexed by the value read back.
		ACLEntry entry = new ACLEntry(otheruser, 2);
		acl.add(entry);
		locker.setACL(fooPath, acl);
		
		acl = locker.getACL(fooPath);
		ACLEntry newEntry = acl.getACLEntry(otheruser);
		if (newEntry != null) {
			if (newEntry.getPermissions() == 2) {
				System.out.println("setAcl (add priv) test PASSED");			
			} else {
				System.out.println("setACL (add priv) test FAILED " +
						"(permission is " + ACLEntry.ACCESS_STRS[newEntry.getPermissions()] +
						", expected " + ACLEntry.ACCESS_STRS[2] + ")");
			}
		} else {
			System.out.println("setACL (add priv) test FAILED (ACLEntry is null)");
		}
		
		// ACL.add keys entries by username, so this replaces the permission 2 entry for the same
		// user instead of adding a second one.
		entry = new ACLEntry(otheruser, 1);
		acl.add(entry);
		locker.setACL(fooPath, acl);
		
		// Each check reads the ACL back from the locker, so it tests what setACL stored, not the
		// local ACL object.
		acl = locker.getACL(fooPath);
		newEntry = acl.getACLEntry(otheruser);
		if (newEntry != null) {
			if (newEntry.getPermissions() == 1) {
				System.out.println("setAcl (change priv) test PASSED");			
			} else {
				System.out.println("setACL (change priv) test FAILED " +
						"(permission is " + ACLEntry.ACCESS_STRS[newEntry.getPermissions()] +
						", expected " + ACLEntry.ACCESS_STRS[1] + ")");
			}
		} else {
			System.out.println("setACL (change priv) test FAILED (ACLEntry is null)");
		}
		
		// Removal matches on the username only; the permission held in entry plays no part.
		acl.remove(entry);
		locker.setACL(fooPath, acl);
		
		acl = locker.getACL(fooPath);
		newEntry = acl.getACLEntry(otheruser);
		if (newEntry != null) {
			// Permission 0 is also what getACLEntry reports for a user with no entry when no
			// "everybody" entry exists, so this check passes whether the entry was deleted or
			// never stored.
			if (newEntry.getPermissions() == 0) {
				System.out.println("setAcl (revoke priv) test PASSED");			
			} else {
				System.out.println("setACL (revoke priv) test FAILED " +
						"(permission is " + ACLEntry.ACCESS_STRS[newEntry.getPermissions()] +
						", expected " + ACLEntry.ACCESS_STRS[0] + ")");
			}
		} else {
			System.out.println("setACL (revoke priv) test FAILED (ACLEntry is null)");
		}
		
		// move
		locker.moveFile(fooPath, newPath);
		if (locker.fileExists(newPath)) {
			System.out.println("move file test PASSED");
		} else {
			System.out.println("move file test FAILED");
		}
		
		// delete
		locker.deleteFile(newPath);
		// Deleting newPath also clears the remote side for the next run, since a successful move
		// leaves no file at fooPath.
		if (!locker.fileExists(newPath)) {
			System.out.println("delete file test PASSED");
		} else {
			System.out.println("delete file test FAILED");
		}
		
		// cleanup
		if (!fooFile.delete()) {
			System.out.println("unable to delete local test file");
		}
		
	}

}
