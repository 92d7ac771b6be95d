/*
 * Records how one URL path is served: a content type, an auto-remove flag, and either a File or an
 * InputStream with its length. The file constructor leaves the stream null and the length -1.
 */
package com.pelnono.platform.server;

import java.io.File;
import java.io.InputStream;

/**
 * Mapping of a file on the local system to a URL path.
 *
 */
class FileMap {

	/**
	 * A value of -1 leads a response to omit its Content-Length header.
	 */
	private long contentLength = -1;
	private File file = null;
	private boolean autoRemove = false;
	private String contentType = null;
	private InputStream instr = null;

	FileMap(String contentType, File file, boolean autoRemove) {

		 this.contentType = contentType;
		 this.file = file;
		 this.autoRemove = autoRemove;
	}

	FileMap(String contentType, InputStream instr, boolean autoRemove, long contentLength) {

		 this.contentType = contentType;
		 this.instr = instr;
		 this.autoRemove = autoRemove;
		 this.contentLength = contentLength;
	}

	boolean getAutoRemove() {

		return autoRemove;
	}

	String getContentType() {

		return contentType;
	}

	File getFile() {

		return file;
	}

  InputStream getInputStream() {

    return instr;
  }

	long getContentLength() {

		return contentLength;
	}
}
