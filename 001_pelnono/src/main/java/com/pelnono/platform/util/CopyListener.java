/*
 * Callbacks for a copy operation: start, bytes copied, final status, and whether to stop.
 */
package com.pelnono.platform.util;

public interface CopyListener {
	public final static int COPY_ERROR = 0;
	public final static int COPY_SUCCESS = 1;
	
	public void copyStarted();
	public void bytesCopied(long bytes);
	public void copyComplete(int status);
	public boolean shouldStop();

}
