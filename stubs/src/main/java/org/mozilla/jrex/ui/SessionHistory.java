// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.jrex.event.history.HistoryEvent;
import org.mozilla.jrex.event.history.IntegerEventParam;
import org.mozilla.jrex.navigation.History;
import org.mozilla.jrex.navigation.HistoryEntry;

/**
 * The session history a canvas keeps: its pages, oldest first, and the index of the one shown.
 */
class SessionHistory implements History {

    private JRexCanvas canvas;
    private List entries = new ArrayList();
    private int index = -1;
    private int maxLength = 50;

    SessionHistory(JRexCanvas canvas) {
        this.canvas = canvas;
    }

    public synchronized int getCount() {
        return entries.size();
    }

    public synchronized Collection elements() {
        return new ArrayList(entries);
    }

    public synchronized int getSelectedIndex() {
        return index;
    }

    public synchronized int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        synchronized (this) {
            this.maxLength = maxLength;
        }
        trim();
    }

    public synchronized HistoryEntry getEntryAtIndex(int i, boolean modifyIndex) {
        if (i < 0 || i >= entries.size()) {
            return null;
        }
        if (modifyIndex) {
            index = i;
        }
        return (HistoryEntry) entries.get(i);
    }

    public void purgeHistory(final int numEntries) {
        if (numEntries <= 0) {
            return;
        }
        final boolean[] allowed = new boolean[1];
        canvas.callOnEventThread(new Runnable() {
            public void run() {
                allowed[0] = canvas.fireHistory(HistoryEvent.PURGE,
                        new IntegerEventParam(numEntries, null));
            }
        });
        if (allowed[0]) {
            synchronized (this) {
                int n = Math.min(numEntries, entries.size());
                entries.subList(0, n).clear();
                index = Math.max(entries.isEmpty() ? -1 : 0, index - n);
            }
        }
    }

    /**
     * Adds a page after the one shown, dropping those after it, and makes it the one shown.
     */
    void add(String uri) {
        synchronized (this) {
            while (entries.size() > index + 1) {
                entries.remove(entries.size() - 1);
            }
            entries.add(new Entry(uri));
            index = entries.size() - 1;
        }
        canvas.fireHistory(HistoryEvent.ADD_ENTRY, uri);
        trim();
    }

    synchronized void setIndex(int i) {
        index = i;
    }

    synchronized void setTitle(String title) {
        if (index >= 0) {
            ((Entry) entries.get(index)).title = title;
        }
    }

    private void trim() {
        int excess;
        synchronized (this) {
            excess = entries.size() - maxLength;
        }
        purgeHistory(excess);
    }

    /**
     * One page of the history.
     */
    static class Entry implements HistoryEntry {
        private String uri;
        private String title;

        Entry(String uri) {
            this.uri = uri;
        }

        public String getURI() {
            return uri;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Always false in this stub, which keeps a single frame per page; the engine's history
         * entries can report true for pages loaded in a sub-frame.
         */
        public boolean isSubFrame() {
            return false;
        }

        public String toString() {
            return uri;
        }
    }
}
