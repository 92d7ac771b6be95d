/*
 * Stand-in for the old Slide HttpURL (org.apache.util), which no registry serves: commons-
 * httpclient's HttpURL, which the served WebDAV library takes, with the user info setter by its
 * old name.
 */
package org.apache.util;

import org.apache.commons.httpclient.URIException;

/**
 * An http URL that may carry a user name and password.
 */
public class HttpURL extends org.apache.commons.httpclient.HttpURL {

    /**
     * Parses an http URL.
     *
     * @param url the URL as plain text; it gets escaped here ("%" becomes "%25")
     * @throws URIException if it isn't a valid http URL
     */
    public HttpURL(String url) throws URIException {
        super(url);
    }

    /**
     * Sets the user name and password sent with requests to this URL.
     *
     * @param user the user name
     * @param password the password
     * @throws URIException if they can't be put in the URL
     */
    public void setUserInfo(String user, String password) throws URIException {
        setUserinfo(user, password);
    }
}
