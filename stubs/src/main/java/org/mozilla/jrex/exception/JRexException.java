// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.exception;

/**
 * A checked failure of the browser engine.
 */
public class JRexException extends Exception {

    /**
     * Creates an exception with a message.
     *
     * @param message what went wrong
     */
    public JRexException(String message) {
        super(message);
    }
}
