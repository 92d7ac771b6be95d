// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.navigation;

import java.util.Collection;

/**
 * The session history of one canvas: its pages, oldest first, and the index of the one shown.
 */
public interface History {

    /**
     * @return the number of entries
     */
    int getCount();

    /**
     * @return a copy of the entries (HistoryEntry), oldest first
     */
    Collection elements();

    /**
     * @return the index of the page shown, -1 when empty
     */
    int getSelectedIndex();

    /**
     * @return the most entries kept
     */
    int getMaxLength();

    /**
     * Sets the most entries kept; older ones are purged.
     *
     * @param maxLength the most entries kept
     */
    void setMaxLength(int maxLength);

    /**
     * Returns an entry.
     *
     * @param index the index
     * @param modifyIndex also make it the selected index
     * @return the entry
     */
    HistoryEntry getEntryAtIndex(int index, boolean modifyIndex);

    /**
     * Removes the oldest entries.
     *
     * @param numEntries how many
     */
    void purgeHistory(int numEntries);
}
