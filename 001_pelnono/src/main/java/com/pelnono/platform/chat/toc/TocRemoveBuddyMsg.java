/*
 * Builds an outgoing buddy-removal command: the command word, the normalized username and the
 * double-quoted group, joined by spaces and ending in a NUL. The header's length field counts the
 * whole string.
 */
package com.pelnono.platform.chat.toc;

class TocRemoveBuddyMsg extends TocMessage {

    private String username;
    private String group;

    TocRemoveBuddyMsg(String username, String group) {
        this.username = username;
        this.group = group;
        this.type = TOC2_REMOVE_BUDDY;
        // The data must be built before the header, because the header's length is taken from it.
        this.data = makeData();
        this.header = 
            new FlapHeader(FlapHeader.DATA_FRAME, 0, (short)data.length()); 
    }

    private String makeData() {

        StringBuffer outStr = new StringBuffer();

        outStr.append(TOC2_REMOVE_BUDDY_CMD);
        outStr.append(" ");
        outStr.append(TocUtils.normalize(this.username));
        outStr.append(" ");
        outStr.append("\"" + this.group + "\"");

        // The NUL is part of data, so it is counted in the header length.
        outStr.append("\0");

        return outStr.toString();
    }
}
