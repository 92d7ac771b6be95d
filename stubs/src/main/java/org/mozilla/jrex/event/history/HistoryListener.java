// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.history;

/**
 * Told about changes to a canvas's session history, on the Swing event thread. The methods
 * that return a boolean are asked before the engine acts; returning false cancels the step.
 */
public interface HistoryListener {

    /**
     * A page was added to the history (the parameter is its URI as a String).
     *
     * @param event the event
     */
    void addEntry(HistoryEvent event);

    /**
     * The view is about to go back (the parameter is the URI it goes to).
     *
     * @param event the event
     * @return false to cancel
     */
    boolean goBack(HistoryEvent event);

    /**
     * The view is about to go forward (the parameter is the URI it goes to).
     *
     * @param event the event
     * @return false to cancel
     */
    boolean goForward(HistoryEvent event);

    /**
     * The view is about to reload (the parameter is the current URI).
     *
     * @param event the event
     * @return false to cancel
     */
    boolean reload(HistoryEvent event);

    /**
     * The view is about to go to a history index (the parameter is an IntegerEventParam with
     * the index and its URI).
     *
     * @param event the event
     * @return false to cancel
     */
    boolean goToIndex(HistoryEvent event);

    /**
     * The oldest entries are about to be removed (the parameter is an IntegerEventParam with
     * their number).
     *
     * @param event the event
     * @return false to cancel
     */
    boolean purge(HistoryEvent event);
}
