// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.uricontent;

/**
 * The parameter of canHandleContent: the content type.
 */
public class CanHandleEventParam {

    private String contentType;

    /**
     * Creates the parameter.
     *
     * @param contentType the MIME type
     */
    public CanHandleEventParam(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the MIME type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return the MIME type
     */
    public String toString() {
        return contentType;
    }
}
