// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.io;

import java.util.Hashtable;

/**
 * Receives the bytes of a URL opened with JRexCanvas.asyncOpen: first onStartRequest with the
 * response headers, then onDataAvailable once for each chunk, then onStopRequest with a status
 * (0 is success). Returning false from the first two cancels the request. The calls come on the
 * engine's loading thread, not on the Swing event thread.
 */
public interface JRexStreamListener {

    /**
     * The response has arrived.
     *
     * @param requestURI the URL that answered (after any redirects)
     * @param requestStatus 0
     * @param isRequestPending true
     * @param ctxt unused, null
     * @param connectionInfo the response headers by name ("Content-Type", "Content-Length",
     *        "Content-Disposition", ...), plus "Referer" when the view showed a page
     * @return false to cancel the request
     */
    boolean onStartRequest(String requestURI, int requestStatus, boolean isRequestPending,
            Object ctxt, Hashtable connectionInfo);

    /**
     * A chunk of the body is ready to be read from the stream.
     *
     * @param requestURI the URL
     * @param requestStatus 0
     * @param isRequestPending true
     * @param ctxt unused, null
     * @param in the stream holding exactly count bytes
     * @param off the chunk's offset in the body
     * @param count the number of bytes in the chunk
     * @return false to cancel the request
     */
    boolean onDataAvailable(String requestURI, int requestStatus, boolean isRequestPending,
            Object ctxt, JRexInputStream in, int off, int count);

    /**
     * The request has ended.
     *
     * @param requestURI the URL
     * @param requestStatus the same as statusCode
     * @param isRequestPending false
     * @param ctxt unused, null
     * @param statusCode 0 on success, a negative engine error code otherwise
     */
    void onStopRequest(String requestURI, int requestStatus, boolean isRequestPending,
            Object ctxt, int statusCode);
}
