// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.history;

/**
 * A number with a String, the parameter of the go-to-index (index and URI) and purge (number of
 * entries) history events.
 */
public class IntegerEventParam {

    private int intData;
    private String stringData;

    /**
     * Creates the parameter.
     *
     * @param intData the number
     * @param stringData the String, or null
     */
    public IntegerEventParam(int intData, String stringData) {
        this.intData = intData;
        this.stringData = stringData;
    }

    /**
     * @return the number
     */
    public int getIntData() {
        return intData;
    }

    /**
     * @return the String, or null
     */
    public String getStringData() {
        return stringData;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return intData + "," + stringData;
    }
}
