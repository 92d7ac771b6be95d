package com.pelnono.platform.locker;

import com.pelnono.platform.util.ProgressListener;

import java.io.File;
import java.io.InputStream;

/**
 * Operations on a user's file locker, addressed by remote path. Failures are reported through
 * return values, not exceptions: null for listings and streams, false for booleans, and -1 for
 * times and sizes the base class cannot supply. getStatusMessage() gives detail where an
 * implementation sets it. Instances come from LockerFactory. In FileLockerImpl, paths are local
 * file paths (relative ones under the locker host's folder) and contentType is ignored. A null
 * listener there means no progress reporting, and missing files report 0 for time and length. Creation time, server time, quota, space, streams
 * and ACL calls fall through to the BaseLockerImpl stubs. getACL never returns null in the base
 * class. A user without an entry of their own gets the "everybody" entry, or permission 0.
 */
public interface Locker {
	
	// convenience
	
	/**
	 * Authenticate against the locker host. If the locker
	 * type doesn't require authentication, this can be a no-op.
	 */
	public void authenticate(String username, String password);
	
	/**
	 * Set the host the locker is being accessed from. This is 
	 * in URL form (e.g. "http://localhost:8080/").
	 */
	public void setLockerHost(String lockerHost);
	
	/**
	 * Get the host the locker is being accessed from. This is 
	 * in URL form (e.g. "http://localhost:8080/").
	 */
	public String getLockerHost();
	
	
	// file operation methods
	
	/**
	 * List the files for a directory on the remote locker. This
	 * operation does not recurse down to the files inside child
	 * directories.
	 * 
	 * @param remoteDirPath the path of the remote directory 
	 * @return <code>String[]</code> containing the contents of the
	 *         directory, or <code>null</code> if it's a file or 
	 *         there's some problem
	 */
	public String[] list(String remoteDirPath);
	
	
	/**
	 * List the files for a directory on the remote locker. This
	 * operation does not recurse down to the files inside child
	 * directories.
	 *
	 * @param remoteDirPath the path of the remote directory 
	 * @return <code>LockerFile[]</code> containing the contents of
	 *         the directory, or <code>null</code> if it's a file or
	 *         there's some problem
	 */
	public LockerFile[] listFiles(String remoteDirPath);
	
	
	/**
	 * Retrieve a file from the remote locker.
	 *
	 * @param remoteFilePath the path of the remote file
	 * @param localFile the <code>File</code> to save the
	 *        remote file to
	 * @param listener the <code>ProgressListener</code> to be notified
	 *        of data transferred
	 * @return boolean <code>true</code> if the file was successfully
	 *         retrieved
	 */
	public boolean getFile(String remoteFilePath, File localFile, ProgressListener listener);
	
	
	/**
	 * Gets an <code>InputStream</code> on the given remote file.
	 *
	 * @param remoteFilePath the path of the remote file
	 * @return <code>InputStream</code> with the content of the file
	 */
	public InputStream getInputStream(String remoteFilePath);
	
	
	/**
	 * Upload a <code>File</code> to the remote locker.
	 *
	 * @param remoteFilePath the path of the remote file 
	 * @param localFile the <code>File</code> to upload
	 * @return boolean <code>true</code> if the file was successfully
	 *         uploaded
	 */
	public boolean putFile(String remoteFilePath, File localFile, ProgressListener listener, String contentType);
	
	
	/**
	 * Upload the output from an <code>InputStream</code> to the remote locker.
	 *
	 * @param remoteFilePath the path to save the file under on the remote locker
	 * @param instr the <code>InputStream</code> to read the data from
	 * @return boolean <code>true</code> if the operation was successful
	 */
	public boolean putStream(String remoteFilePath, InputStream instr, ProgressListener listener,
							 String contentType, long streamSize);
	
	
	/**
	 * Delete a file from the remote locker.
	 *
	 * @param remoteFilePath the path of the remote file
	 * @return boolean <code>true</code> if the file was successfully
	 *         deleted
	 */
	public boolean deleteFile(String remoteFilePath);
	
	/**
	 * Move a file.
	 *
	 * @param remoteFilePath the path to move the file from on the locker
	 * @param newRemoteFilePath the new path to move the file to on the locker
	 * @return boolean <code>true</code> if the operation was successful
	 */
	public boolean moveFile(String remoteFilePath, String newRemoteFilePath);
	
	
	/**
	 * Create a new directory on the remote locker.
	 *
	 * @param remoteDirPath the path of the remote directory to create
	 * @return boolean <code>true</code> if the directory was successfully
	 *         created
	 */
	public boolean createDirectory(String remoteDirPath);
	
	
	/**
	 * Determine if a file exists on the remote locker.
	 *
	 * @param remoteFilePath the path of the remote file
	 * @return boolean <code>true</code> if the file exists on the remote host
	 */
	public boolean fileExists(String remoteFilePath);
	
	
	/**
	 * Determine if a path on the remote host is a directory.
	 *
	 * @param remoteFilePath the path of the remote file
	 * @return boolean <code>true</code> if the path is a directory
	 */
	public boolean isDirectory(String remoteFilePath);
	
	
	/**
	 * Get the creation time of the given remote file.
	 *
	 * @param remoteFilePath the path of the remote file
	 * @return creation time of the given remote file
	 */
	public long getCreationTime(String remoteFilePath);
	
	
	/**
	 * Get the last modified time of the given remote file.
	 *
	 * @param remoteFilePath the path of the remote file
	 * @return last modified time of the given remote file
	 */
	public long getLastModifiedTime(String remoteFilePath);
	
	
	/**
	 * Get the current time on the locker.
	 *
	 * @return current locker time, or -1 if it can't be determined
	 */
	public long getServerTime();
	
	
	/**
	 * Get the length of the file in bytes.
	 *
	 * @param remoteFilePath the path of the remote file
	 * @return length of the file in bytes
	 */
	public long getLength(String remoteFilePath);
	
	
	/**
	 * Get the size of the user's quota ceiling (as provided by the host)
	 * for this locker, in bytes.
	 *
	 * @return bytes up to user's storage quota ceiling
	 */
	public long getQuota();
	
	/**
	 * Get the total space in bytes the user is currently using on the locker,
	 * in bytes.
	 * 
	 * @return bytes currently used by user
	 */
	public long getUsedSpace();
	
	
	/**
	 * Get the amount of available space on the locker (discounting
	 * the user's quota, if he has quota mechanisms enabled).
	 *
	 * @return bytes available on locker
	 */
	public long getAvailableSpace();
	
	
	// ACL-related methods
	
	/**
	 * Get an <code>ACL</code> for the given file. Note that this may
	 * be an empty list (and thus actually be the implicit <code>ACL</code>).
	 *
	 * @param remoteFilePath the path to the remote file to get the
	 *        permissions list for
	 * @return the <code>ACL</code> for the given file, or an empty list
	 *         if the locker doesn't support ACLs or it's just in the
	 *         implicit permissions mode
	 */
	public ACL getACL(String remoteFilePath);
	
	
	/**
	 * Set an <code>ACL</code> for the given file.
	 *
	 * @param remoteFilePath the path to the remote file
	 * @param acl the <code>ACL</code> to set for the given file
	 * @return boolean <code>true</code> if the permissions were
	 *         successfully set
	 */
	public boolean setACL(String remoteFilePath, ACL acl);
	
	
	/**
	 * Add an <code>ACLEntry</code> to an existing
	 * <code>ACL</code> for the given file. If there is not
	 * currently an <code>ACL</code> set for the file, there
	 * must be exactly one <code>ACLEntry</code> in the list,
	 * and that <code>ACLEntry</code> must be the "system user"
	 * (e.g. "everybody"). This method should contain
	 * a check to make sure the caller isn't trying to add/modify/
	 * delete the system user's <code>ACLEntry</code>.
	 * 
	 * @param remoteFilePath the path to the remote file
	 * @param entry the <code>ACLEntry</code> to add for the given file
	 * @return boolean <code>true</code> if the permission was
	 *         successfully added
	 */
	public boolean addACLEntry(String remoteFilePath, ACLEntry entry);
	
	
	/**
	 * Remove an <code>ACLEntry</code>. This method should 
	 * contain a check to make sure the caller isn't trying 
	 * to add/modify/delete the system user's 
	 * <code>ACLEntry</code>.
	 * 
	 * @param remoteFilePath the path to the remote file
	 * @param entry the <code>ACLEntry</code> to remove for the given file
	 * @return boolean <code>true</code> if the permission was
	 *         successfully removed
	 */
	public boolean removeACLEntry(String remoteFilePath, ACLEntry entry);
	
	
	
	// convenience
	
	/**
	 * If one of the other methods of this class fail (return false), sometimes
	 * information about the failure may be gleaned from the "status message"
	 * of the locker.
	 *
	 * @return whatever string info is available on the locker's last status
	 */
	public String getStatusMessage();
	
}
