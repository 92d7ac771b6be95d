// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.uricontent;

/**
 * The answer of a URIContentListener: a flag and an object (a JRexStreamListener for doContent,
 * the content type for the other questions).
 */
public class URIContentEventRV {

    private boolean booleanRV;
    private Object objectRV;

    /**
     * Creates an answer.
     *
     * @param booleanRV the flag
     * @param objectRV the object, or null
     */
    public URIContentEventRV(boolean booleanRV, Object objectRV) {
        this.booleanRV = booleanRV;
        this.objectRV = objectRV;
    }

    /**
     * @return the flag
     */
    public boolean getBoolRV() {
        return booleanRV;
    }

    /**
     * @return the object, or null
     */
    public Object getObjectRV() {
        return objectRV;
    }
}
