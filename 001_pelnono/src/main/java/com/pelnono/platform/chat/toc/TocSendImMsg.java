/*
 * Builds an outgoing instant-message command: the command word, the normalized recipient, the
 * encoded message in double quotes, and an optional "auto" flag, ending in a NUL. A header sized
 * to that text is attached.
 */
package com.pelnono.platform.chat.toc;

class TocSendImMsg extends TocMessage {

    private static final String AUTO_STR = "auto";

    private String user;
    private String message;
    private boolean auto;

    TocSendImMsg(String user, String message, boolean auto) {
        this.user = user;
        // The message is encoded once, here, so that both makeData and the header length use the
        // encoded form rather than the caller's text.
        this.message = TocUtils.encodeMessage(message);
        this.auto = auto;
        this.type = TOC_SEND_IM;
        this.data = makeData();
        this.header = 
            new FlapHeader(FlapHeader.DATA_FRAME, 0, (short)data.length()); 
    }

    private String makeData() {

        StringBuffer outStr = new StringBuffer();

        outStr.append(TOC_SEND_IM_CMD);
        outStr.append(" ");
        outStr.append(TocUtils.normalize(this.user));

        outStr.append(" ");
        outStr.append("\"");
        outStr.append(this.message);
        outStr.append("\"");

        // With auto true the data gains " auto", which is 5 more characters before the NUL and
        // lengthens the header by 5.
        if (this.auto) {
            outStr.append(" ");        
            outStr.append(AUTO_STR);        
        }

        outStr.append("\0");

        return outStr.toString();
    }

}
