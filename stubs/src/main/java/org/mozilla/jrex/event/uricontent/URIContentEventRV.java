// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.uricontent;

/**
 * The answer of a URIContentListener: a flag and an object (a JRexStreamListener for doContent,
 * the content type for the other questions). The stand-in goes by the object alone.
 */
public class URIContentEventRV {

    private Object objectRV;

    /**
     * Creates an answer.
     *
     * @param booleanRV the flag (not kept: the object tells the stand-in all it needs)
     * @param objectRV the object, or null
     */
    public URIContentEventRV(boolean booleanRV, Object objectRV) {
        this.objectRV = objectRV;
    }

    /**
     * @return the object, or null
     */
    public Object getObjectRV() {
        return objectRV;
    }
}
