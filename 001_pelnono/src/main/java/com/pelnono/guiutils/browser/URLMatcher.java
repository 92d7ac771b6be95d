/*
 * Suggests URL completions from the global browsing history as the user types into a location
 * field. find(String, KeyEvent) parses the typed text with parseForHost into a HostInfo. It then
 * uses the key pressed and the previous parse to decide whether the cached history list can be
 * reused, and gathers matching URLs into a SortedVector. State carries over between calls in
 * currentHostInfo and currentEntries, so calls are expected in typing order, and clear() resets
 * both.
 */
package com.pelnono.guiutils.browser;

import com.pelnono.guiutils.Searchable;
import com.pelnono.platform.util.SortedVector;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class URLMatcher implements Searchable {
    private static String[] ignorePrefix = {"h", "ht", "htt", "http", "http:", "http:/",
            "http://", "http://w", "http://ww", "http://www", "http://www.", "ww", "www", "www."};
    private GlobalHistory globalHistory = null;
    /**
     * Holds the history entries from the last lookup made while the hostname was complete; null
     * forces a fresh GlobalHistory query on the next find.
     */
    private List currentEntries = null;
    private HostInfo currentHostInfo = null;

    public URLMatcher() {
        super();
        globalHistory = GlobalHistory.getInstance();
    }

    public void clear() {
        currentEntries = null;
        currentHostInfo = null;
    }

    public Vector find(String matchString) {
        return null;
    }

    public Vector find(String matchString, KeyEvent e) {
        SortedVector newValues = new SortedVector();
        int size;

        for (int j = 0; j < URLMatcher.ignorePrefix.length; j++) {
            if (matchString.equals(URLMatcher.ignorePrefix[j])) {
                this.clear();
                return newValues;
            }
        }

        // A string of zero or one character starts a new match, so earlier state is dropped before
        // parsing.
        if (matchString.length() <= 1) {
            this.clear();
        }

        // For backspace or delete the text is parsed again, and the cache is dropped if the
        // hostname is no longer complete, so a broader query follows.
        if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE || e.getKeyChar() == KeyEvent.VK_DELETE) {
            currentHostInfo = parseForHost(matchString);
            if (!currentHostInfo.completeHostname) {
                currentEntries = null;
            }
        } else if (currentHostInfo == null || !currentHostInfo.completeHostname) {
            currentHostInfo = parseForHost(matchString);
            if (currentHostInfo.completeHostname) {
                // do test for host name...
            }
        } else {
            // If a hostname was already complete, the cache is kept only while the new text still
            // has a complete hostname and that hostname is the same.
            HostInfo newHostInfo = parseForHost(matchString);
            if (!newHostInfo.completeHostname || !newHostInfo.hostname.equals(currentHostInfo.hostname)) {
                currentEntries = null;
            }
            currentHostInfo = newHostInfo;
        }

        List historyEntries = null;
        if (currentEntries == null) {
            historyEntries = globalHistory.getHistoryEntries(currentHostInfo.hostname, true);
        } else {
            historyEntries = currentEntries;
        }
        size = historyEntries.size();

        Iterator iter;
        HashMap urlMap;

        String theUrl = null;
        String thePath = null;
        int hostNameStartPos = 0;
        for (int i = 0; i < size; i++) {
            // Each history element is a HashMap whose keys are the URL strings offered as
            // suggestions.
            urlMap = (HashMap)historyEntries.get(i);
            iter = urlMap.keySet().iterator();

            while (iter.hasNext()) {
                // Without a complete hostname every URL key is offered, and SortedVector keeps
                // them in order.
                if (!currentHostInfo.completeHostname) {
                    newValues.insertSorted((Comparable)iter.next());
                } else {
                    theUrl = (String)iter.next();

                    int hostStartPos = theUrl.indexOf("://");

                    if (hostStartPos > 0) {
                        String tempString = theUrl.substring(hostStartPos + 3);
                        int slashIndex = tempString.indexOf("/");
                        if (slashIndex > 0) {
                            thePath = tempString.substring(slashIndex + 1);
                        } else {
                            thePath = "";
                        }

                        if (thePath.startsWith(currentHostInfo.path)) {

                            newValues.insertSorted(theUrl);
                        }
                    }
                }
            }
        }

        // The list is cached only after a complete hostname, so later keystrokes that only extend
        // the path reuse it.
        if (currentHostInfo.completeHostname) {
            currentEntries = historyEntries;
        }

        return newValues;
    }

    public HostInfo parseForHost(String matchString) {
        int hostStartPos = 0;
        int hostEndPos = 0;
        boolean completeHostname = false;
        String hostname = null;
        String path = null;

        // ok, starting at position 0, find the next "://"
        // this marks the hostname start.
        int protoIndex = matchString.indexOf("://");
        if (protoIndex != -1) {
            hostStartPos = protoIndex + "://".length();
        } else {
            hostStartPos = 0;
        }
        // now find the end position, if - after the hostStartPos - you find another
        // reference to "/", then you've got a complete hostname
        hostEndPos = matchString.indexOf("/", hostStartPos);

        // Because the slash must lie after hostStartPos, a slash right at the host start, as in
        // "/abc", does not make the hostname complete.
        if (hostEndPos > hostStartPos) {
            hostname = matchString.substring(hostStartPos, hostEndPos);
            path = matchString.substring(hostEndPos + 1);
            completeHostname = true;
        } else {
            hostname = matchString.substring(hostStartPos);
        }

        return new HostInfo(hostname, path, hostStartPos, hostEndPos, completeHostname);
    }

    /**
     * Result of parseForHost; hostEndPos is -1 when no slash follows the host start, and path is
     * null unless completeHostname is true.
     */
    class HostInfo {
        public String hostname;
        public String path;
        public int hostStartPos;
        public int hostEndPos;
        public boolean completeHostname;

        /**
         * @param hostname
         * @param path
         * @param hostStartPos
         * @param hostEndPos
         * @param completeHostname
         */
        public HostInfo(String hostname, String path, int hostStartPos, int hostEndPos,
                        boolean completeHostname) {
            this.hostname = hostname;
            this.path = path;
            this.hostStartPos = hostStartPos;
            this.hostEndPos = hostEndPos;
            this.completeHostname = completeHostname;
        }

        /**
         * Updates the path
         *
         * @param matchString
         */
        public void updatePath(String matchString) {
            // Takes everything after hostEndPos, so the string must share the prefix parsed
            // earlier; when hostEndPos is -1 this is the whole string.
            path = matchString.substring(hostEndPos + 1);
        }

        public String toString() {
            return new StringBuffer().append("hostname=").append(hostname).append(" path=").append(
                path).append(" hostStartPos=").append(hostStartPos).append(" hostEndPos=").append(
                hostEndPos).append(" completeHostname=").append(completeHostname).toString();
        }
    }
}
