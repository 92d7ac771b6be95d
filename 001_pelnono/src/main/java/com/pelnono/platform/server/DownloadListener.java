package com.pelnono.platform.server;

import java.util.EventListener;

/**
 * Used to keep track of the results of sendFile or sendStream in LocalServer.
 *
 */
public interface DownloadListener extends EventListener {

	/**
	 * Called immediately before download begins.
	 *
	 * @param path - path that maps to a particular InputStream being sent.
	 */
	public void downloadStarted(String path);

	/**
	 * Called immediately after download ends.
	 *
	 * @param path - path that maps to a particular InputStream being sent.
	 * @param errorCode - Download return code that can be one of:
	 *                       DownloadListener.DOWNLOAD_FINISHED
	 *                       DownloadListener.DOWNLOAD_CANCELLED
	 *                       DownloadListener.DOWNLOAD_ERROR
	 */
	public void downloadStopped(String path, int errorCode);

	/**
	 * Called every time more bytes are copied onto the socket output.
	 *
	 * @param path - path that maps to a particular InputStream being sent.
	 * @param totalCount - cumulative total of bytes sent.
	 */
	public void bytesCopied(String path, long totalCount);

	/**
	 * Codes passed to downloadStopped. If a copy is cancelled and also fails, it reports
	 * DOWNLOAD_CANCELLED, because cancellation is checked first.
	 */
	public static final int DOWNLOAD_FINISHED = 0;
	public static final int DOWNLOAD_CANCELLED = 1;
	public static final int DOWNLOAD_ERROR = 2;
}
