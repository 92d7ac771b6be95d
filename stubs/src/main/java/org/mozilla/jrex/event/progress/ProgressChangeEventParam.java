// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.progress;

/**
 * The parameter of a progress change: bytes read so far and expected, for the request and for
 * the whole load (the same here, as the stand-in loads one request per page).
 */
public class ProgressChangeEventParam {

    private int curSelf;
    private int maxSelf;
    private int curTotal;
    private int maxTotal;

    /**
     * Creates the parameter.
     *
     * @param curSelf bytes read of the request
     * @param maxSelf bytes expected of the request, -1 when unknown
     * @param curTotal bytes read of the load
     * @param maxTotal bytes expected of the load, -1 when unknown
     */
    public ProgressChangeEventParam(int curSelf, int maxSelf, int curTotal, int maxTotal) {
        this.curSelf = curSelf;
        this.maxSelf = maxSelf;
        this.curTotal = curTotal;
        this.maxTotal = maxTotal;
    }

    /**
     * @return bytes read of the request
     */
    public int getCurrentSelfProgress() {
        return curSelf;
    }

    /**
     * @return bytes expected of the request, -1 when unknown
     */
    public int getMaximumSelfProgress() {
        return maxSelf;
    }

    /**
     * @return bytes read of the load
     */
    public int getCurrentTotalProgress() {
        return curTotal;
    }

    /**
     * @return bytes expected of the load, -1 when unknown
     */
    public int getMaximumTotalProgress() {
        return maxTotal;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return curSelf + "/" + maxSelf;
    }
}
