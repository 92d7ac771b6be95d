/*
 * Adapts a JRex navigation History to the application's WebHistory interface by passing each call
 * through and wrapping each JRex entry it returns in a MozillaHistoryEntry. Every method tolerates
 * a null History. In that case getCount returns 0, findEntry, getSelectedIndex and getMaxLength
 * return -1, getEntryAtIndex returns null and getHistoryEntries returns an empty list. The setter
 * and the purge do nothing.
 */
package com.pelnono.guiutils.mozilla;

import com.pelnono.guiutils.browser.WebHistory;
import com.pelnono.guiutils.browser.WebHistoryEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mozilla.jrex.navigation.History;
import org.mozilla.jrex.navigation.HistoryEntry;

public class MozillaWebHistory implements WebHistory {
    private History jrexHistory;

    public MozillaWebHistory(History jrexHistory) {
        super();
        this.jrexHistory = jrexHistory;
    }
    /* (non-Javadoc)
     * @see com.pelnono.guiutils.browser.WebHistory#getCount()
     */
    public int getCount() {
        if (jrexHistory == null) return 0;
        return jrexHistory.getCount();
    }
    /* (non-Javadoc)
     * @see com.pelnono.guiutils.browser.WebHistory#getHistoryEntries()
     */
    public List getHistoryEntries() {
        // A new list is built on each call, so callers get a snapshot of wrapped entries in the
        // order that elements() yields them.
        List list = new ArrayList();
        if (jrexHistory == null) return list;
        Iterator iter = jrexHistory.elements().iterator();
        HistoryEntry jrexEntry = null;
        while (iter.hasNext()) {
            jrexEntry = (HistoryEntry)iter.next();
            list.add(new MozillaHistoryEntry(jrexEntry));
        }
        return list;
    }
    /* (non-Javadoc)
     * @see com.pelnono.guiutils.browser.WebHistory#getSelectedIndex()
     */
    public int getSelectedIndex() {
        if (jrexHistory == null) return -1;
        return jrexHistory.getSelectedIndex();
    }
    /* (non-Javadoc)
     * @see com.pelnono.guiutils.browser.WebHistory#getMaxLength()
     */
    public int getMaxLength() {
        if (jrexHistory == null) return -1;
        return jrexHistory.getMaxLength();
    }
    /* (non-Javadoc)
     * @see com.pelnono.guiutils.browser.WebHistory#setMaxLength(int)
     */
    public void setMaxLength(int maxLength) {
        if (jrexHistory != null) jrexHistory.setMaxLength(maxLength);
    }
    /* (non-Javadoc)
     * @see com.pelnono.guiutils.browser.WebHistory#findEntry(java.lang.String)
     */
    public int findEntry(String uri) {
        if (jrexHistory == null) return -1;
        int count = jrexHistory.getCount();
        int index = -1;
        HistoryEntry jrexEntry = null;
        String currentURI = null;
        // Scans from index 0, reading each entry with modIndex false, and returns the first index
        // whose URI matches ignoring case; entries with no URI are skipped. With entries a, B, b
        // and uri b, the result is 1.
        for (int i=0; i<count; i++) {
            jrexEntry = jrexHistory.getEntryAtIndex(i, false);
            currentURI = jrexEntry.getURI();
            if ((currentURI != null) && (currentURI.equalsIgnoreCase(uri))) return i;
        }
        return index;
    }
    /* (non-Javadoc)
     * @see com.pelnono.guiutils.browser.WebHistory#getEntryAtIndex(int, boolean)
     */
    public WebHistoryEntry getEntryAtIndex(int index, boolean modIndex) {
        if (jrexHistory == null) return null;
        // modIndex goes to JRex unchanged, and the returned entry is wrapped as is.
        HistoryEntry jrexEntry = jrexHistory.getEntryAtIndex(index, modIndex);
        return new MozillaHistoryEntry(jrexEntry);
    }
    /* (non-Javadoc)
     * @see com.pelnono.guiutils.browser.WebHistory#purgeHistory(int)
     */
    public void purgeHistory(int numEntries) {
        if (jrexHistory != null) jrexHistory.purgeHistory(numEntries);
    }

}
