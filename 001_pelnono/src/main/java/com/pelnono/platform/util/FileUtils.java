package com.pelnono.platform.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for deleting, listing, copying and naming files. Long-running loops poll
 * CancellableThread.isThreadCancelled() and stop quietly, keeping whatever was done so far.
 */
public class FileUtils {

	static Log log = LogFactory.getLog( "com.pelnono.platform.util" );
	/**
	 * 64 KiB, used both as the chunk size and as the stream buffer size for file copies made here.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 65536;

	/**
	 * Copy loops check for cancellation once per this many chunks. With a 64 KiB buffer that is at
	 * most about 320 KiB between checks.
	 */
	private static final int NUM_CHECK_CANCEL = 5;

	
	/**
	 * Remove the contents of the given directory
	 * 
	 * @param dir
	 *            the directory to remove
	 * 
	 * @return true if successful or dir does not exist, false if error
	 */
	public static boolean wipedir(File dir) {
		return wipedir(dir, false);
	}

	/**
	 * Remove the contents of the given directory
	 * 
	 * @param dir
	 *            the directory to remove
	 * @param onExit
	 *            true if deletion should be scheduled on exit, false for
	 *            immediate delete
	 * 
	 * @return true if successful (or scheduled for deletion) or dir does not
	 *         exist, false if error
	 */
	public static boolean wipedir(File dir, boolean onExit) {
		// A missing path counts as already wiped. A plain file also works: listFiles() gives null
		// for it, so only the final delete runs.
		if (!dir.exists()) {
			return true;
		}

		File[] files = dir.listFiles();

		if (onExit) {
			// The directory is registered before its children on purpose. deleteOnExit removes
			// entries in reverse order of registration, so the contents go first and the directory
			// is empty when its turn comes.
			dir.deleteOnExit();
		}

		// go through then remove the directory
		if (files != null) {
			for (int i = 0; i < files.length; i++) {

				File file = files[i];

				if (file.isDirectory()) {
					// Stops at the first failure. Entries deleted before it stay deleted and the
					// rest remain.
					if (!wipedir(file, onExit)) {
						return false;
					}
				} else {
					if (onExit) {
						file.deleteOnExit();
					} else {
						if (!file.delete()) {
							return false;
						}
					}
				}
			} // for each file in the directory
		}

		// In deferred mode nothing is deleted now, so success only means everything was
		// registered.
		if (onExit) {
			return true;
		}

		// now delete this dir
		return dir.delete();
	}

	/**
	 * Returns the filename of a file relative to a base directory. Null values
	 * not allowed for any parameter.
	 * 
	 * @param file
	 * @param baseDir
	 * @return the filename of the file relative to the base dir directory
	 * @throws IllegalArgumentException
	 *             if file or basedir is null
	 */
	public static String getRelativeFilename(File file, String baseDir) {
		if (file == null) {
			throw new IllegalArgumentException("File must not be null");
		}

		if (baseDir == null) {
			throw new IllegalArgumentException("baseDir must not be null");
		}

		// This is the fallback result. It is returned unchanged when the file is outside baseDir
		// or the canonical paths cannot be resolved.
		String retval = file.getPath();

		try {
			String fileCanPath = file.getCanonicalPath();
			String baseDirCanPath = new File(baseDir).getCanonicalPath();

			// If the canonical paths of the base directory and file are equal,
			// file is probably relative and has no path information
			if (baseDirCanPath.equals(fileCanPath)) {
				retval = "";
			} else {
				// If the base directory doesn't end with a slash, add one
				if (!baseDirCanPath.endsWith(File.separator)) {
					baseDirCanPath = baseDirCanPath + File.separator;
				}

				// The trailing separator makes the prefix match on whole names only. Base "a"
				// becomes "a/", which does not match "a.txt" but does match "a/a.txt", giving
				// "a.txt".
				int index = fileCanPath.indexOf(baseDirCanPath);
				if (index == 0) {
					if (fileCanPath.length() == baseDirCanPath.length()) {
						retval = "";
					} else {
						retval = fileCanPath.substring(baseDirCanPath.length());
					}
				}
			}
		} catch (IOException e) {
			// An I/O error is logged, not thrown, and the caller gets the plain path.
			log.error("Exception getting relative filename: " + e.getMessage(),
					e);
		}

		return retval;
	}

	/**
	 * Returns the path of a file relative to a base directory. Null values not
	 * allowed for any parameter.
	 * 
	 * @param file
	 * @param baseDir
	 * @return the path of the file relative to the base dir
	 * @throws IllegalArgumentException
	 *             if file or basedir is null
	 */
	public static String getRelativeFilename(File file, File baseDir) {
		if (file == null) {
			throw new IllegalArgumentException("File must not be null");
		}

		if (baseDir == null) {
			throw new IllegalArgumentException("baseDir must not be null");
		}

		return getRelativeFilename(file, baseDir.toString());
	}

	/**
	 * Returns a collecton of values where the name in a NameValue value is the
	 * path of the file relative to the base directory and the value is the File
	 * object. Files not under the base dir keep their own path as the name.
	 * 
	 * @param files
	 * @param baseDir
	 * @return a NameValue for every file in the input collection
	 */
	public static Collection getRelativeFiles(Collection files, File baseDir) {
		if (files == null) {
			throw new IllegalArgumentException("files must not be null");
		}

		if (baseDir == null) {
			throw new IllegalArgumentException("baseDir must not be null");
		}

		// One entry per input file, in input order. An empty input gives an empty collection.
		Collection ret = new ArrayList();
		Iterator fileIter = files.iterator();
		while (fileIter.hasNext()) {
			File file = (File) fileIter.next();
			String relName = getRelativeFilename(file, baseDir);

			NameValue pair = new NameValue(relName, file);
			ret.add(pair);
		}

		return ret;
	}

	/**
	 * extract the file extension so we can derive what it is
	 */
	public static String getFileType(File f) {
		String ext = "";
		String s = f.getName();
		// "Photo.JPG" gives "jpg". ".profile" and "notes." both give "", because a leading or
		// trailing dot does not count.
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}

	/**
	 * Method getRecursiveDirListing.
	 * 
	 * @param dir
	 * @return List
	 */
	public static List getRecursiveDirListing(File dir) {
		return getRecursiveDirListing(dir, (FileFilter) null);
	}

	/**
	 * Method getRecursiveDirListing.
	 * 
	 * @param dir
	 * @param fileTypes
	 * @return List of File objects that are in the given directory or any sub
	 *         directory of that directory
	 */
	public static List getRecursiveDirListing(File dir, List fileTypes) {

		FileFilter filter = new ExtFileFilter(fileTypes);
		return getRecursiveDirListing(dir, filter);
	}

	/**
	 * Method getRecursiveDirListing.
	 * 
	 * @param dir
	 * @param filter
	 * @return List of File objects that are in the given directory or any sub
	 *         directory of that directory
	 */
	public static List getRecursiveDirListing(File dir, FileFilter filter) {

		ArrayList fileArr = new ArrayList();

		if (dir == null) {
			throw new IllegalArgumentException("Directory is null");
		}

		if (!dir.exists()) {
			throw new IllegalArgumentException(
					"Directory does not exist (directory: " + dir);
		}

		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(
					"File is not a directory (file: " + dir);
		}

		// A hidden start directory yields an empty list. Hidden children are skipped below,
		// together with everything under them.
		if (dir.isHidden()) {
			return fileArr;
		}
		
		// On cancellation the entries gathered so far are returned, so callers can get a partial
		// list with no error.
		if ( CancellableThread.isThreadCancelled() ) {
			return fileArr;
		}

		File[] children = dir.listFiles();
		
		if ( children == null || CancellableThread.isThreadCancelled() ) {
			return fileArr;
		}

		// Compute the list of files to import
		for (int i = 0; i < children.length && !CancellableThread.isThreadCancelled(); i++) {
			File child = children[i];
			// Skip hidden files and directories...
			if (child.isHidden()) {
				continue;
			}

			if (filter == null) {
				fileArr.add(child);
			} else {
				// Apply filter
				if (filter.accept(child)) {
					fileArr.add(child);
				}
			}

			// Recursion into a directory does not depend on the filter, so files can be listed
			// beneath a directory the filter rejected. A directory's own entry, if accepted, comes
			// before its contents.
			if (child.isDirectory()) {
				fileArr.addAll(getRecursiveDirListing(child, filter));
			}
		}
		return fileArr;
	}

	/**
	 * Copies the contents of the given source file into the given destination
	 * file. It does this by creating a new destination file if it doesnt alrady
	 * exist. Any exceptions during copying halt the copy, and all streams to
	 * the files are closed before returning the exception.
	 * 
	 * @param srcFile
	 *            the source file to copy, the file must exist
	 * @param destFile
	 *            the file to copy into, created it if does not exist
	 * @param bufferSize
	 *            the bufSize to use when coying from one stream to another
	 * @throws Exception
	 *             if an error occurs
	 */
	public static void copyFile(File srcFile, File destFile, int bufferSize)
			throws Exception {
		
		// The destination is opened, and so created or truncated, before the source is checked to
		// exist.
		copyFile( srcFile, new FileOutputStream( destFile ), bufferSize );
	}

	/**
	 * Copies the contents of the given source file into the output stream of
	 * the given destination URL. Any exceptions during copying halt the copy,
	 * and all streams are closed before returning the exception.
	 * 
	 * @param srcFile
	 *            the source file to copy, the file must exist
	 * @param destURL
	 *            the location to copy into
	 * @param bufferSize
	 *            the bufSize to use when coying from one stream to another
	 * @throws Exception
	 *             if an error occurs
	 */
	public static void copyFile(File srcFile, URL destURL, int bufferSize)
		throws Exception {

		// This only works when the connection's output stream is a FileOutputStream. Any other
		// type fails here with ClassCastException.
		FileOutputStream outStream = (FileOutputStream) destURL
				.openConnection().getOutputStream();

		copyFile(srcFile, outStream, bufferSize);
	}

	public static void copyFile(File srcFile, FileOutputStream outStream,
			int bufferSize) throws Exception {

		copyFile(srcFile, outStream, bufferSize, false, null);
	}

	/**
	 * Copies srcFile into outStream and closes outStream on both success and failure. The listener
	 * sees copyStarted, then running byte totals, then copyComplete(1). If an exception is thrown,
	 * copyComplete is not called.
	 */
	public static void copyFile(File srcFile, FileOutputStream outStream,
			int bufferSize, boolean syncToDisk, CopyListener copyListener)
			throws Exception {

		byte[] tmpBuffer = new byte[bufferSize];

		FileInputStream in = null;
		FileOutputStream out = outStream;

		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		int numChunksRead = 0;

		long total = 0;

		if (!srcFile.exists()) {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ee) {
				}
			}
			throw new Exception("the file " + srcFile.toString()
					+ " does not exist.");
		}

		try {
			in = new FileInputStream(srcFile);

			bin = new BufferedInputStream(in, bufferSize);
			bout = new BufferedOutputStream(out, bufferSize);

			if (copyListener != null) {
				copyListener.copyStarted();
			}

			int bytesRead = bin.read(tmpBuffer);
			numChunksRead++;

			while (bytesRead != -1) {
				// check every NUM_CHECK_CANCEL chunks if the thread was cancelled
				if (numChunksRead == NUM_CHECK_CANCEL) {
					numChunksRead = 0;

					// A cancelled copy leaves the loop normally. No exception is thrown,
					// copyComplete(1) still runs, and the destination holds only the bytes written
					// so far.
					if (CancellableThread.isThreadCancelled()) {
						break;
					}
				}

				bout.write(tmpBuffer, 0, bytesRead);

				total += bytesRead;

				if (copyListener != null) {
					copyListener.bytesCopied(total);
				}

				bytesRead = bin.read(tmpBuffer);

				numChunksRead++;
			}

			if (copyListener != null) {
				copyListener.copyComplete(1);
			}

			bin.close();
			// Flushing before sync moves the buffered bytes into the file descriptor. Without it,
			// sync() would not cover the last partial buffer.
			bout.flush();

			if (syncToDisk) {
				try {
					log.debug("calling sync on FileDescriptor");
					out.getFD().sync();
					log.debug("sync done");

					// On that platform a system-wide /bin/sync also runs. doPrivileged makes the
					// exec run with this code's permissions rather than its callers'.
					if ( Env.isPadOS() ) {
						AccessController.doPrivileged(new SecureRuntimeExec(
								new String[] { "/bin/sync" }));
					}
				} catch (Exception se) {
					// A failed sync is only logged, and the copy still counts as done.
					log.error("sync exception");
				}
			}

			bout.close();
			in.close();
			out.close();

		} catch (Exception e) {

			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception ee) {
				}
			}

			// The original exception is rethrown after closing. Errors from close are dropped so
			// they cannot hide it.
			throw e;
		}
	}

	/**
	 * copies a single file (or a directory, *including* the directory as the
	 * destination) into a destination directory nested if the file is a
	 * directory
	 * 
	 * @param sourceFile
	 * @param destDir
	 * @param recurse
	 */
	public static void copyFileToDir(File sourceFile, File destDir,
			boolean recurse) {

		if (sourceFile == null) {
			throw new IllegalArgumentException("sourceFile must not be null");
		}

		if (destDir == null) {
			throw new IllegalArgumentException("destDir must not be null");
		}

		if (!sourceFile.exists()) {
			throw new IllegalArgumentException(
					"sourceFile must exist (dir: " + sourceFile + ")");
		}

		if (destDir.exists() && !destDir.isDirectory()) {
			throw new IllegalArgumentException(
					"destDir must be a directory (dir: " + destDir + ")");
		}

		// A directory source becomes a same-named subdirectory of destDir rather than having its
		// contents merged in.
		copyFile(sourceFile, new File(destDir, sourceFile.getName()), recurse);
	}

	/**
	 * Copies a source dir to a dest dir. If the source is just a file, it is
	 * copied to the dest file. If recurse is not specified, then only files in
	 * the original source File will be in the dest File If recurse is
	 * specified, the recursive geometry of the source will be copied
	 * 
	 * @param sourceFile
	 * @param destFile
	 * @param recurse
	 */
	public static void copyFile(File sourceFile, File destFile, boolean recurse) {

		if (sourceFile == null) {
			throw new IllegalArgumentException("sourceFile must not be null");
		}

		if (destFile == null) {
			throw new IllegalArgumentException("destFile must not be null");
		}

		if (!sourceFile.exists()) {
			throw new IllegalArgumentException(
					"sourceFile must exist (dir: " + sourceFile + ")");
		}

		// use source.isDirectory -- there are times source is a file, but dest
		// desn't exist

		if (sourceFile.isDirectory()) {
			// Destination directories are created even when the source directory is empty.
			if (!destFile.exists()) {
				if (!destFile.mkdirs()) {
					throw new RuntimeException("unable to create " + destFile);
				}
			} else {
				if (!destFile.isDirectory()) {
					throw new RuntimeException("source file " + sourceFile
							+ " is a directory, but dest file " + destFile
							+ " is not");
				}
			}

			File[] files = sourceFile.listFiles();

			// assembe files and generate a relative path dir combination
			for (int i = 0; i < files.length; i++) {

				File file = files[i];

				// Without recurse, subdirectories are skipped and only the top-level files are
				// copied.
				if (!file.isDirectory()
						|| (file.isDirectory() && recurse == true)) {
					copyFile(file, new File(destFile + File.separator
							+ file.getName()), recurse);
				}
			}
		}

		else {

			if (destFile.isDirectory()) {
				throw new RuntimeException("source file " + sourceFile
						+ " is a not directory, but dest file " + destFile
						+ " is");
			} else {

				File destParent = destFile.getParentFile();

				// Missing parent directories of a file destination are created first.
				if (destParent != null && !destParent.exists()
						&& !destParent.mkdirs()) {
					throw new RuntimeException(
							"unable to create parent directories:"
									+ destParent);
				}

				try {
					copyFile(sourceFile, destFile, DEFAULT_BUFFER_SIZE);
					// Only files get the source's modification time. Directories created here keep
					// the current time.
					destFile.setLastModified(sourceFile.lastModified());
				} catch (Exception e) {
					// The checked cause is turned into a RuntimeException that carries only its
					// text.
					throw new RuntimeException("error copying " + sourceFile
							+ " to " + destFile + " " + e);
				}
			}

		}

	}

	public static void copyFile(File srcFile, File destFile) {

		copyFile(srcFile, destFile, false);
	}

	/**
	 * Returns the total size of all of the files in the given list.
	 * 
	 * @param files
	 * @return total size in bytes
	 */
	public static long getFileSizes(List files) {
		if (files == null) {
			throw new IllegalArgumentException("files must not be null");
		}

		long ret = 0;

		for (int i = 0; i < files.size(); i++) {
			File file = (File) files.get(i);
			// length() returns 0 for a missing file, so such entries add nothing.
			ret += file.length();
		}

		return ret;
	}

	public static String[] copyFiles(File progBaseDir, String destDataPath,
			File[] files) throws Exception {
		// A slot stays null when its entry is missing, is a directory, or comes after a
		// cancellation.
		String[] names = new String[files.length];

		for (int i = 0; i < files.length && !CancellableThread.isThreadCancelled(); i++) {
			if (!files[i].exists() || files[i].isDirectory()) {
				continue;
			}
			names[i] = copyFile(progBaseDir, destDataPath, files[i]);
		}

		return names;
	}

	public static String copyFile(File progBaseDir, String destDataPath,
			File srcFile) throws Exception {

		log.info("Copying file: " + srcFile.toString());

		File destDir = new File(progBaseDir, destDataPath);

		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		// Prefixing the current millis keeps copies of same-named files apart. For example,
		// "photo.jpg" becomes "123-photo.jpg".
		String millis = "" + System.currentTimeMillis();
		File destFile = new File(destDir, millis + "-" + srcFile.getName());

		destFile.createNewFile();
		copyFile(srcFile, destFile, DEFAULT_BUFFER_SIZE);

		// destDataPath and the name are joined without a separator. The result is only a path when
		// destDataPath ends with one, as in "data/" + "123-photo.jpg".
		return destDataPath + destFile.getName();
	}

	public static void copyStream(InputStream in, OutputStream out,
			int bufferSize) throws IOException {

		copyStream(in, out, bufferSize, null);
	}

	/**
	 * Copies in to out and closes both streams. listener.shouldStop() is checked before each write
	 * and can end the copy early, while other listener exceptions are swallowed. copyComplete gets
	 * 0 after an IOException and 1 otherwise, including after a stop or cancellation.
	 */
	public static void copyStream(InputStream in, OutputStream out,
			int bufferSize, CopyListener listener) throws IOException {

		boolean error = false;

		byte[] tmpBuffer = new byte[bufferSize];

		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		int numChunksRead = 0;

		if (listener != null) {
			try {
				listener.copyStarted();
			} catch (Exception e) {
			}
		}

		long total = 0;

		try {
			bin = new BufferedInputStream(in, bufferSize);
			bout = new BufferedOutputStream(out, bufferSize);

			int bytesRead = bin.read(tmpBuffer);
			numChunksRead++;

			while (bytesRead != -1) {
				if (listener != null) {
					if (listener.shouldStop()) {
						break;
					}

					try {
						// The running total is only kept while a listener is present.
						total += bytesRead;
						listener.bytesCopied(total);
					} catch (Exception eee) {
					}
				}

				bout.write(tmpBuffer, 0, bytesRead);

				bytesRead = bin.read(tmpBuffer);

				numChunksRead++;

				// check every NUM_CHECK_CANCEL chunks if the thread was cancelled
				if (numChunksRead == NUM_CHECK_CANCEL) {

					numChunksRead = 0;

					if ( CancellableThread.isThreadCancelled() ) {
						break;
					}
				}

			}

			bin.close();
			bout.flush();
			bout.close();
			in.close();
			out.flush();
			out.close();

		} catch (IOException e) {
			error = true;

			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception ee) {
				}
			}

			throw e;
		} finally {

			if ( listener != null) {
				try {
					listener.copyComplete(error ? 0 : 1);
				} catch (Exception ee) {
				}
			}
		}
	}

	/**
	 * Returns a path with a random 32-character name under java.io.tmpdir that did not exist when
	 * checked. The directory itself is not created.
	 */
	public static File getTempDir() {
		String tempDir = System.getProperty("java.io.tmpdir"); 
		File dir = new File(tempDir, RandomStringGenerator.generateRandomString(32));
		while (dir.exists()) {
			dir = getTempDir();
		}
		return dir;
	}

	/**
	 * Check to see if the file name is unique in its parent folder. If it is
	 * not, create a new file object and make sure that it is unique in its
	 * parent folder.
	 * @param file
	 * @return a file that does not exist yet
	 */
	public static File generateUniqueFile(File file) {
		// Returns the file itself when it does not exist. Otherwise it adds -1, -2 and so on
		// before the extension until the name is free. Nothing is created on disk.
		String name = file.getName();
		int i = 0;
		String origName = name;
		String ext = "";
		// The extension starts at the first dot. "report.tar.gz" gives "report-1.tar.gz", and
		// ".profile" gives "-1.profile".
		int dot = name.indexOf(".");
		if (dot != -1) {
			origName = name.substring(0, dot);
			ext = name.substring(dot, name.length());
		}

		while (file.exists()) {
			i++;
			name = origName + "-" + i + ext;
			file = new File(file.getParent(), name);
		}
		return file;
	}
}
