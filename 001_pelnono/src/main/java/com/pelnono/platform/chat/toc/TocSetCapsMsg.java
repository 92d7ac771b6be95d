/*
 * Builds the outgoing capabilities command that advertises a single capability identifier, and
 * sizes the FLAP header to the resulting text.
 */
package com.pelnono.platform.chat.toc;

class TocSetCapsMsg extends TocMessage {

    // different capability UIIDs
    private static final String FILE_GET_UIID =  
        "09461348-4C7F-11D1-8222-444553540000";
    private static final String FILE_SEND_UIID =  
        "09461343-4C7F-11D1-8222-444553540000";

    TocSetCapsMsg() {
        this.type = TOC_SET_CAPS;
        this.data = makeData();
        this.header = 
            new FlapHeader(FlapHeader.DATA_FRAME, 0, (short)data.length()); 
    }

    private String makeData() {

        StringBuffer outStr = new StringBuffer();

        // The text is the command word, a space, the 36-character identifier and a NUL: 12 + 1 +
        // 36 + 1 = 50, as TocSetCapsMsgTest expects.
        outStr.append(TOC_SET_CAPS_CMD);
        outStr.append(" ");        
        outStr.append(FILE_SEND_UIID);

        outStr.append("\0");

        return outStr.toString();
    }
}
