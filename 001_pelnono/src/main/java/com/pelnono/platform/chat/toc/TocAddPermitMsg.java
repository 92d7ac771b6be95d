package com.pelnono.platform.chat.toc;

/**
 * Outgoing ASCII TOC message that adds users to the permit list.
 */

class TocAddPermitMsg extends TocMessage {

    /**
     * An array of user names.
     */

    private String[] userNames;

    /**
     * Constructs an instance of this class from a list of users.
     * 
     * @param userNames list of user names
     */

    TocAddPermitMsg(String[] userNames) {
        this.userNames = userNames;
        this.type = TOC_ADD_PERMIT;
        // The data is built first because the header takes its length from it.
        this.data = makeData();
        this.header =
            new FlapHeader(FlapHeader.DATA_FRAME, 0, (short) data.length());
    }

    /**
     * Constructs an instance of this class from a FLAP header and data payload.
     * 
     * @param header -
     *            the FLAP header
     * @param data -
     *            the data payload
     */

    TocAddPermitMsg(FlapHeader header, String data) {
        // Header and data are kept as given, and their lengths are not compared.
        this.header = header;
        this.data = data;
        this.type = TOC_ADD_PERMIT;
    }
    
    /**
     * Makes data payload from this message's fields.
     * 
     * @return Data payload.
     */
    
    private String makeData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(TOC_ADD_PERMIT_CMD);
        // With null names, only "toc_add_permit" and the terminator are sent.
        if (userNames != null) {
            outStr.append(TocUtils.formatUsers(userNames));
        }
        outStr.append("\0");
        return outStr.toString();
    }
}
