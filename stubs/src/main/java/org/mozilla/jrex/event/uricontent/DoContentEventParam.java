// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.uricontent;

/**
 * The parameter of doContent: the content type and the URI.
 */
public class DoContentEventParam {

    private String contentType;
    private String requestName;

    /**
     * Creates the parameter.
     *
     * @param contentType the MIME type
     * @param requestName the URI
     */
    public DoContentEventParam(String contentType, String requestName) {
        this.contentType = contentType;
        this.requestName = requestName;
    }

    /**
     * @return the MIME type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return the URI
     */
    public String getRequestName() {
        return requestName;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return contentType + " " + requestName;
    }
}
