package com.pelnono.platform.chat.toc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Incoming ASCII TOC config message.
 * <p>
 * The data payload holds newline separated lines, each starting with a
 * letter that tells its kind (g, b, p, d, m) or with "prefs".
 */

class TocConfigMsg extends TocMessage {

    /**
     * Log message when permit mode cannot be parsed into an integer.
     */

    private static final String BAD_MODE_MESSAGE =
        "Permit/deny mode is not a number - ";

    /**
     * Exception message when data length does not match payload len.
     */

    private static final String BAD_LEN_MESSAGE = 
        "Header data len doesn't match data packet len - ";

    /**
     * Prefs line prefix.
     */
    private static final String PREFS_PREFIX = "prefs";

    /**
     * Number of message fields.
     */

    private static int MSG_TOKENS = 2;

    /**
     * Logger for this class.
     */
    
    private static Log log = LogFactory.getLog("com.pelnono.platform.chat");

    /**
     * A list of group names.
     */

    private ArrayList groups = new ArrayList();

    /**
     * A list of permit user names.
     */

    private ArrayList permit = new ArrayList();

    /**
     * A list of deny user names.
     */

    private ArrayList deny = new ArrayList();

    /**
     * A map of user names to group.
     */

    private Map users = new HashMap();

    /**
     * Permit mode.
     */

    private int permitMode;

    /**
     * Keep track of current group parsing.
     */

    private int currentGroup = -1;

    /**
     * Constructs an instance of this class from a FLAP header.
     *
     * @param header - the FLAP header
     */

    TocConfigMsg(FlapHeader header) {
        // This sets no data. The two-argument constructor fills data in and parses it.
        super();
        this.type = CONFIG;
        this.header = header;
    }

    /**
     * Constructs an instance of this class from a FLAP header and data payload.
     * 
     * @param header - the FLAP header
     * @param data - the data payload
     * @throws BadTocMessageException When a parse error occurs.
     */

    TocConfigMsg(FlapHeader header, String data)
        throws BadTocMessageException {

        // Runs the one-argument constructor first so type and header are set before parsing.
        this(header);
        this.data = data;

        // Early error check before we try to parse
        if (header.getLength() != data.length()) {
            throw new BadTocMessageException(
                BAD_LEN_MESSAGE + toString());
        }

        String tmpToken = null;
        // "CONFIG2" must be tested first, since the else branch cuts any payload at 7 characters.
        // The extra 1 skips the separator, so "CONFIG:g A" leaves "g A". A shorter payload throws
        // StringIndexOutOfBoundsException.
        if (data.startsWith(CONFIG2_CMD)) {
            tmpToken = data.substring(CONFIG2_CMD.length() + 1);
        } else {
            tmpToken = data.substring(CONFIG_CMD.length() + 1);
        }

        // Four or fewer remaining characters count as an empty config: the lists stay empty and
        // permitMode stays 0.
        if (tmpToken.length() > 4) {
            log.debug("CONFIG data is - " + tmpToken);
            // StringTokenizer drops empty lines between newlines.
            StringTokenizer tk = new StringTokenizer(tmpToken, "\n");
            while (tk.hasMoreTokens()) {
                tmpToken = tk.nextToken();
                // The "prefs" test must stay before the "p" test, or prefs lines would be added as
                // permits. Lines starting with any other letter are ignored.
                if (tmpToken.startsWith("g")) {
                    this.addGroup(tmpToken);
                } else if (tmpToken.startsWith("b")) {
                    this.addBuddy(tmpToken);
                } else if (tmpToken.startsWith(PREFS_PREFIX)) {
                    // Prefs are ignored.
                } else if (tmpToken.startsWith("p")) {
                    this.addPermit(tmpToken);
                } else if (tmpToken.startsWith("d")) {
                    this.addDeny(tmpToken);
                } else if (tmpToken.startsWith("m")) {
                    this.setPermitMode(tmpToken);
                }
            }
        }
    }

    /**
     * Accessor for buddies.
     */

    Map getBuddies() {
        // Returns the map itself, not a copy. Each buddy name maps to its group name.
        return users;
    }

    /**
     * Accessor for deny list.
     */

    String[] getDeny() {
        // Each call returns a new array.
        return (String[]) deny.toArray(new String[deny.size()]);
    }

    /**
     * Accessor for groups.
     */

    String[] getGroups() {
        return (String[]) groups.toArray(new String[groups.size()]);
    }

    /**
     * Accessor for permit list.
     */

    String[] getPermit() {
        return (String[]) permit.toArray(new String[permit.size()]);
    }

    /**
     * Accessor for permit mode.
     */

    int getPermitMode() {
        return permitMode;
    }

    /**
     * Add a buddy and currentGroup to the users map.
     *
     * @param buddyLine - the line that starts with 'b'.
     */

    private void addBuddy(String buddyLine) {
        // substring(2) skips the letter and separator, so a bare "b" line throws. A buddy line
        // before any group line makes groups.get(-1) throw. A repeated name keeps only its last
        // group.
        String buddyName = buddyLine.substring(2);
        if (buddyName.length() > 0) {
            log.debug("CONFIG message - addBuddy: " + buddyLine);
            users.put(buddyName, groups.get(currentGroup));
        }
    }

    /**
     * Add a user to deny list.
     *
     * @param denyLine - the line that starts with 'd'.
     */

    private void addDeny(String denyLine) {
        String buddyName = denyLine.substring(2);
        if (buddyName.length() > 0) {
            deny.add(buddyName);
        }
    }

    /**
     * Add a group to groups list.
     *
     * @param groupLine - the line that starts with a 'g'.
     */

    private void addGroup(String groupLine) {
        // An unnamed group gets a numbered name, so a third group with no name becomes "Group3".
        String groupName = groupLine.substring(2);
        if (groupName.length() <= 0) {
            groupName = "Group" + (groups.size() + 1);
        }
        log.debug("CONFIG message - addGroup: " + groupName);
        groups.add(groupName);
        // currentGroup always indexes the last added group, so buddies attach to the group above
        // them.
        currentGroup++;
    }

    /**
     * Add a user to permit list.
     *
     * @param permitLine - the line that starts with a 'p'.
     */

    private void addPermit(String permitLine) {
        String buddyName = permitLine.substring(2);
        // Empty names are skipped, and duplicates are kept.
        if (buddyName.length() > 0) {
            permit.add(buddyName);
        }
    }

    /**
     * Makes data payload from this message's fields.
     * 
     * @return Data payload.
     */
    
    private String makeData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(3);
        outStr.append(":");
        return outStr.toString();
    }

    /**
     * Set the permit mode field.
     *
     * @param permitLine - the line that starts with a 'm'.
     */

    private void setPermitMode(String permitLine) {
        String permitModeStr = permitLine.substring(2);
        try {
            // A later "m" line replaces an earlier one, so "m 4" sets 4.
            permitMode = Integer.parseInt(permitModeStr);
        } catch (NumberFormatException nfe) {
            log.error(
                BAD_MODE_MESSAGE + data);
            // A non-numeric mode falls back to 1 after the whole payload is logged.
            permitMode = TocUtils.PERMIT_ALL; 
        }
    }
}
