package com.pelnono.platform.sharing;

import com.pelnono.platform.util.FileUtils;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Helper class containing utility methods for dealing with Pepper files in the 
 * classloader's privileges.
 */
class FileHelper {
    /**
     * Deletes a file or folder in the app classloader's privileges.  If a file
     * cannot be deleted, schedules it to be deleted on exit.
     * @param file the file to delete.
     */
    static void privilegedDelete(File file) {
	// doPrivileged runs the action with this class's own permissions, not those of the calling
	// code.
	AccessController.doPrivileged(new PrivilegedFileDeleter(file));
    }

    /**
     * Moves a file in the classloader's privileges.
     * @param srcFile the file to move.
     * @param destFile the location to which it's to be moved.
     * @return true if the file was successfully moved, false otherwise.
     */
    static boolean privilegedMove(File srcFile, File destFile) {	
	// PrivilegedFileMover always returns a Boolean, so this cast and unboxing never see null.
	Boolean ret = (Boolean)AccessController.doPrivileged(
			new PrivilegedFileMover(srcFile, destFile));
	return ret.booleanValue();	
    }
    
    /**
     * Copies a file in the classloader's privileges.
     * @param srcFile the file to copy. 
     * @param destFile the file to copy to.
     * @param recurse in the case of a directory, whether to recursively copy
     * subdirectories. 
     */
    static void privilegedCopy(File srcFile, File destFile, boolean recurse) {
	AccessController.doPrivileged(
		new PrivilegedFileCopier(srcFile, destFile, recurse));
    }


    /**
     * Errors are not reported: deletion is best-effort and run always returns null.
     */
    private static class PrivilegedFileDeleter implements PrivilegedAction {
	private File file;
	
	public PrivilegedFileDeleter(File file) {
	    this.file = file;
	}
	
	public Object run() {	    
	    if (file.isDirectory()) {
		// try a second wipe if the first one fails
		if (!FileUtils.wipedir(file)) {
		    // A failed wipe is retried once with the second argument set to true; the result of
		    // the retry is not checked.
		    FileUtils.wipedir(file, true);
		}
	    } else {
		if (!file.delete()) {
		    // The file is removed when the JVM exits instead.
		    file.deleteOnExit();
		}
	    }
	    
	    return null;
	}
    }
    
    private static class PrivilegedFileMover implements PrivilegedAction {
	private File srcFile;
	private File destFile;

	public PrivilegedFileMover(File srcFile, File destFile) {
	    this.srcFile = srcFile;
	    this.destFile = destFile;
	}
	
	/**
	 * Returns the result of renameTo as a Boolean; renameTo fails, for example, when the
	 * destination is on another file system.
	 */
	public Object run() {
	    // create the destination's parent folders if needed
	    File parent = destFile.getParentFile();
	    
	    if (parent != null) {
		// The mkdirs result is ignored; a missing parent shows up as a false return from renameTo.
		parent.mkdirs();
	    }
	    
	    Boolean ret = new Boolean(srcFile.renameTo(destFile));
	    return ret;
	}
    }

    private static class PrivilegedFileCopier implements PrivilegedAction {
	private File srcFile;
	private File destFile;
	boolean recurse;

	public PrivilegedFileCopier(File srcFile, File destFile, boolean recurse) {
	    this.srcFile = srcFile;
	    this.destFile = destFile;
	    this.recurse = recurse;
	}
	
	public Object run() {
	    FileUtils.copyFile(srcFile, destFile, recurse);
	    return null;
	}
    }    
}
