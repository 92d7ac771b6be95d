// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.navigation;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Loads pages into one canvas and moves through its session history.
 */
public interface WebNavigation {

    /** No load flags. */
    int LOAD_FLAGS_NONE = 0;
    /** Stop everything. */
    int STOP_ALL = 3;

    /**
     * Loads a URI: file:, http:, jar: and the URL handlers the program registered (such as
     * pepper:). A URI without a scheme is taken as a file path or an http host.
     *
     * @param uri the URI
     * @param loadFlags load flags
     * @param referURI the referring URI, or null
     * @param postData a body to POST (http), or null
     * @param headers extra request headers ("Name: value" lines), or null
     */
    void loadURI(String uri, int loadFlags, String referURI, InputStream postData,
            InputStream headers);

    /**
     * Loads a page from a stream.
     *
     * @param stream the content
     * @param uri the URI to show it under, or null
     * @param contentType its MIME type
     * @param charset its character set, or null for UTF-8
     * @param loadFlags load flags
     * @param referURI the referring URI, or null
     * @param owner unused
     * @param inheritOwner unused
     * @param target unused
     * @param postData unused
     * @param headers unused
     */
    void loadStream(InputStream stream, String uri, String contentType, String charset,
            int loadFlags, String referURI, Object owner, boolean inheritOwner, String target,
            InputStream postData, InputStream headers);

    /**
     * Opens a URI in a new browser window made by the canvas's browser (createWindow).
     *
     * @param type unused
     * @param uri the URI
     * @param referrer the referring URI, or null
     * @param windowName the window's name
     * @param features window features such as "chrome,modal=yes,dialog=yes,width=300"
     */
    void openWindow(short type, String uri, String referrer, String windowName, String features);

    /**
     * Stops loading.
     *
     * @param stopFlags STOP_ALL
     */
    void stop(int stopFlags);

    /**
     * Loads the current page again.
     *
     * @param reloadFlags load flags
     */
    void reload(int reloadFlags);

    /**
     * @return true when there is a page before the current one
     */
    boolean canGoBack();

    /**
     * @return true when there is a page after the current one
     */
    boolean canGoForward();

    /**
     * Goes to the page before the current one.
     */
    void goBack();

    /**
     * Goes to the page after the current one.
     */
    void goForward();

    /**
     * Goes to a page of the session history.
     *
     * @param index its index
     */
    void goToIndex(int index);

    /**
     * @return the URI of the page shown, "about:blank" before the first
     */
    String getCurrentURI();

    /**
     * @return the page's HTML DOM (an org.w3c.dom.html.HTMLDocument)
     */
    Document getDocument();

    /**
     * Returns the page, or its selection, as text.
     *
     * @param contentType "text/html" or "text/plain"
     * @param outputFlags 1 for the selection only
     * @return the text
     */
    String getContentString(String contentType, int outputFlags);

    /**
     * @return the session history
     */
    History getSessionHistory();

    /**
     * Replaces the session history; null clears it.
     *
     * @param history the new history (one this engine made), or null
     */
    void setSessionHistory(History history);
}
