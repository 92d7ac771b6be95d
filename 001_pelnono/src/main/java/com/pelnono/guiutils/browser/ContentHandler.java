/*
 * Contract for classes that process content of a given MIME type found at a URL.
 */
package com.pelnono.guiutils.browser;

public interface ContentHandler {
	public void handleContent(String contentType, String url);
}
