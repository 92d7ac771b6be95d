/*
 * Picks a handler class for content by MIME type and URL extension, then runs it on a new thread.
 * A static table lists, for each handler class, the MIME types it accepts and optional URL
 * suffixes. The private constructor turns that table into ContentHandlerInfo and MimeInfo objects
 * kept in the static contentList. canHandleContent scans that list in table order and returns the
 * first match, and handleContent creates the matched class by reflection and calls it
 * asynchronously. getInstance must have run once before either static method, because only the
 * constructor fills contentList.
 */
package com.pelnono.guiutils.browser;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentHandlerManager {
	private static ContentHandlerManager instance = null;
	private static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");
	/**
	 * Filled by the constructor from SUPPORTED_TYPES; it stays null until getInstance has run
	 * once.
	 */
	private static List contentList = null;

	public class MimeInfo {
		private String mimeType = null;
		private String[] suffixes = null;

		public MimeInfo(String mimeType, String[] suffixes) {
			this.mimeType = mimeType;
			this.suffixes = suffixes;
		}

		public String getMimeType() {
			return mimeType;
		}

		public String[] getSuffixes() {
			return suffixes;
		}
	}

	/**
	 * Row 0 holds the handler class name. Each later row is a MIME type, optionally followed by
	 * URL suffixes that must also occur in the URL.
	 */
	private static final String[][] AUDIO_MIME_TYPES = {
			{ "com.pelnono.guiutils.browser.AudioContentHandler" },
			{ "audio/mp3" }, { "audio/mpeg" }, { "audio/mpegurl" },
			{ "audio/x-mpegurl" }, { "audio/x-scpls" }, { "audio/scpls" },
			{ "application/pls", ".pls", ".m3u" },
			{ "application/octet-stream", ".pls", ".m3u" },
			{ "application/x-octet-stream", ".pls", ".m3u" } };

	final static String DOWNLOAD_HANDLER_CLASS = "com.pelnono.guiutils.browser.DownloadContentHandler";

	/**
	 * The single "*" row matches any content type, and because this table comes last in
	 * SUPPORTED_TYPES it acts as the fallback.
	 */
	private static final String[][] DOWNLOAD_MIME_TYPES = { { DOWNLOAD_HANDLER_CLASS }, { "*" } };

	/**
	 * Order matters here: canHandleContent returns the first match, so the audio handler is tried
	 * before the download fallback.
	 */
	private final static Object[] SUPPORTED_TYPES = { AUDIO_MIME_TYPES,
			DOWNLOAD_MIME_TYPES };

	public class ContentHandlerInfo {
		private String contentHandlerClass = null;
		private List mimeInfoList = null;

		public ContentHandlerInfo(String className, List mimeInfoList) {
			this.contentHandlerClass = className;
			this.mimeInfoList = mimeInfoList;
		}

		public List getMimeInfoList() {
			return mimeInfoList;
		}

		public String getContentHandlerClass() {
			return contentHandlerClass;
		}
	}

	private ContentHandlerManager() {
		contentList = initContentList();
	}

	/**
	 * Creates the instance on the first call, and that first call is also what fills contentList.
	 */
	public static ContentHandlerManager getInstance() {
		if (instance == null)
			instance = new ContentHandlerManager();
		return instance;
	}

	/**
	 * Produces one ContentHandlerInfo for each table in SUPPORTED_TYPES, in order, each holding
	 * one MimeInfo for every row after the class-name row.
	 */
	private List initContentList() {
		ArrayList results = new ArrayList(SUPPORTED_TYPES.length);
		String className = null;
		String mimeType = null;
		String[] suffixes = null;
		ContentHandlerInfo contentInfo = null;
		MimeInfo mimeInfo = null;
		ArrayList mimeList = null;

		for (int i = 0; i < SUPPORTED_TYPES.length; ++i) {
			String[][] theInfo = (String[][]) SUPPORTED_TYPES[i];
			String[] info = null;
			suffixes = null;

			for (int j = 0; j < theInfo.length; ++j) {
				info = theInfo[j];
				if (j == 0) { // the class name
					className = info[0];
					mimeList = new ArrayList(theInfo.length - 1);
					contentInfo = new ContentHandlerInfo(className, mimeList);
				} else { // mime type and possibly suffixes
					int len = info.length;
					if (len > 1)
						suffixes = new String[info.length - 1];
					for (int k = 0; k < info.length; ++k) {
						if (k == 0) {
							mimeType = info[0];
						} else {
							suffixes[k - 1] = info[k];
						}

					}
					mimeInfo = new MimeInfo(mimeType, suffixes);
					mimeList.add(mimeInfo);
				}
			}
			results.add(contentInfo);
		}
		return results;
	}

	/**
	 * Throws when no handler matches; otherwise it starts the matched handler and returns before
	 * that handler finishes.
	 */
	public static void handleContent(String contentType, String url)
			throws Exception {
		// test all handlers
		ContentHandlerInfo contentInfo = canHandleContent(contentType, url);
		if (contentInfo == null) {
			 throw new Exception(
					new StringBuffer().append("Cannot handle content for type=")
							.append(contentType).append(" url=").append(url)
							.toString());
		}
		handleContent(contentInfo, contentType, url);
	}

	public static void handleContent(ContentHandlerInfo info,
			String contentType, String url) throws Exception {
		String className = info.getContentHandlerClass();
		// The class is loaded and a new instance is made through its no-argument constructor on
		// every call; a missing class or constructor reaches the caller as an exception.
		Class theClass = Class.forName(className);
		final ContentHandler handler = (ContentHandler) theClass.newInstance();
		// The handler runs on its own thread, so any exception it throws never reaches the caller
		// of handleContent.
		Thread thread = new Thread() {
			public void run() {
				handler.handleContent(contentType, url);
			}
		};
		thread.start();
	}

	/**
	 * Return the first ContentHandlerInfo whose mime type and URL suffixes
	 * match, or null if none matches.
	 */
	public static ContentHandlerInfo canHandleContent(String contentType,
			String url) {
		int size = contentList.size(), mimeSize = 0;
		ContentHandlerInfo handlerInfo = null;
		List mimeInfoList = null;
		MimeInfo mimeInfo = null;
		String decodedURL = null, mimeType = null;
		// The URL is decoded and lowercased once for the suffix tests. If it cannot be parsed,
		// decodedURL stays null and only entries without suffixes can match.
		if (url != null)
			try {
				URL theURL = new URL(url);
				decodedURL = URLDecoder.decode(theURL.toExternalForm())
						.toLowerCase();
			} catch (Exception e) {
				log.error("Error with url", e);
			}
		for (int i = 0; i < size; ++i) {
			handlerInfo = (ContentHandlerInfo) contentList.get(i);
			mimeInfoList = handlerInfo.getMimeInfoList();
			mimeSize = mimeInfoList.size();
			for (int j = 0; j < mimeSize; ++j) {
				mimeInfo = (MimeInfo) mimeInfoList.get(j);
				mimeType = mimeInfo.getMimeType();
				// The content type is lowercased and must equal the table entry exactly, so a type
				// carrying parameters matches only "*". Example: application/octet-stream for
				// ".../x.pdf" fails the .pls/.m3u test and falls through to the download handler.
				if (mimeType.equals("*")
						|| contentType.toLowerCase().equals(mimeType)) {
					if (url == null || //
							mimeInfo.getSuffixes() == null //
							|| mimeInfo.getSuffixes().length == 0)
						// no info to test
						return handlerInfo;
					else {
						if (checkSuffixes(decodedURL, mimeInfo.getSuffixes())) {
							// found a match
							return handlerInfo;
						}
					}
				}
			}
		}
		return null;
	}

	private static boolean checkSuffixes(String theURL, String[] exts) {
		// the URL could not be parsed
		if (theURL == null)
			return false;
		for (int i = 0; i < exts.length; ++i) {
			if (exts[i].equals("*") || theURL.indexOf(exts[i]) > 0)
				return true;
		}
		return false;
	}
}
