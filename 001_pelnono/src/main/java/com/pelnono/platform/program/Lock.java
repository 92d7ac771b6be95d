/*
 * Holds an exclusive lock on a file for the whole process. The lock is static, so once one is
 * held, later constructions do nothing; a failed tryLock closes the stream and throws.
 */
package com.pelnono.platform.program;

import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class Lock {
	
	private static FileLock lock = null;
	private static FileChannel channel = null;
	
	/** Creates a new instance of Lock */
	public Lock(String lockPath) throws Exception {
		if (lock == null) {
		FileOutputStream fos = new FileOutputStream(lockPath);
		channel = fos.getChannel();
		lock = channel.tryLock();
		if (lock == null) {
			fos.close();
			throw new Exception("Couldn't acquire pepper.lock.");
		}
		}
	}
}
