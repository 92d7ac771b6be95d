/*
 * Holds the output stream of a generated page together with the media type describing it, so
 * callers can read and label the content together.
 */
package com.pelnono.platform.xml;

import java.io.InputStream;

public class GeneratedPage {
    private InputStream theStream = null;
    /**
     * This default only holds until construction: the sole constructor always overwrites it, even
     * with null.
     */
    private String contentType = "text/html";

    public GeneratedPage(InputStream theStream, String contentType) {
        this.theStream = theStream;
        this.contentType = contentType;
    }

    public InputStream getStream() {
        return theStream;
    }

    public String getContentType() {
        return contentType;
    }

    public void setStream(InputStream theStream) {
        this.theStream = theStream;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
