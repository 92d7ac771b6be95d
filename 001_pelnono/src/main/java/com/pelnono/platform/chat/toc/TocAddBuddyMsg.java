package com.pelnono.platform.chat.toc;

/**
 * Adds a buddy in a group to your current session using the
 * <code>toc2_new_buddies</code> command.
 */
class TocAddBuddyMsg extends TocMessage {
    private String username;
    private String group;

    /**
     * This constructor takes two <code>String</code> parameters, makes the
     * data block, and assigns the header.
     *
     * @param username the user to add to the current session
     * @param group    the group to add the buddy to
     */
    TocAddBuddyMsg(String username, String group) {
        this.username = username;
        this.group = group;

        type = TOC2_NEW_BUDDIES;
        data = makeData();

        header = new FlapHeader(FlapHeader.DATA_FRAME, 0, (short) data.length());
    }

    /**
     * This private method gathers and formats the data for this message type.
     */
    private String makeData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(TOC2_NEW_BUDDIES_CMD);
        outStr.append(" ");
        outStr.append("{");
        outStr.append("g");
        outStr.append(":");
        outStr.append(group);
        outStr.append("\n");
        outStr.append("b");
        outStr.append(":");
        outStr.append(username);
        outStr.append("\n");
        outStr.append("}");
        outStr.append("\u0000");

        return outStr.toString();
    }
}
