package com.pelnono.guiutils.browser;

import java.util.List;

/**
 * Engine-neutral history, so callers need not depend on a specific browser engine's history type.
 */
public interface WebHistory {
    /**
     * returns the number of elements in the history list.
     */
    int getCount();

    List getHistoryEntries();

    /**
     * returns the selected index
     */
    int getSelectedIndex();

    /**
     * purgeHistory removes entries from the back end of the list, and getCount reports the entries
     * remaining.
     */
    int getMaxLength();
    void setMaxLength(int newMaxLength);

    /**
     * looks through the entries and finds the first entry that matches the specified
     * uri. The search is forward. To find a "previous" item for a "back" operation,
     * the caller needs to subtract or add the offset to the current selected index.
     */
    int findEntry(String uriToMatch);

    /**
	 * Returns the WebHistoryEntry of the item with an index of <code>historyIndex</code>.
	 *
     * get the entry at a given index. If necessary, create entries for
     * "before" or "after" the "end" of history.
     */
    WebHistoryEntry getEntryAtIndex(int historyIndex, boolean create);

    /**
     * Removes the backmost <code>countToPurge</code> items from the history.
     */
    void purgeHistory(int countToPurge);
}
