package com.pelnono.platform.chat.toc;

/**
 * This command is used to add usernames to the "Do Not Allow" list.
 */
class TocAddDenyMsg extends TocMessage {
    private String[] users;

    /**
     * The constructor formats the message data and builds the FLAP header
     * with the length of that data.
     *
     * @param users a list of usernames to be added to the "ignore" list.
     */
    TocAddDenyMsg(String[] users) {
        this.users = users;

        type = TOC_ADD_DENY;
        data = makeData();

        header = new FlapHeader(FlapHeader.DATA_FRAME, 0, (short) data.length());
    }

    /**
     * This constructor is used to generate an add deny message from the
     * output of the TOC server.
     *
     * @param header the FLAP header from the server output.
     * @param data   the data of the TOC message from the server output.
     */
    TocAddDenyMsg(FlapHeader header, String data) {
        // header and data
        this.header = header;
        this.data = data;

        type = TOC_ADD_DENY;
    }

    /**
     * This private method gathers and formats the data for this message type.
     */
    private String makeData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(TOC_ADD_DENY_CMD);

        if (users != null) {
            outStr.append(TocUtils.formatUsers(users));
        }
        outStr.append("\u0000");

        return outStr.toString();
    }
}
