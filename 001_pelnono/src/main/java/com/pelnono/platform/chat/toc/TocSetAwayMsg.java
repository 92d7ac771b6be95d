/*
 * Builds an outgoing set-away command with a header sized to it. A non-null message is encoded and
 * appended in double quotes; a null message sends the bare command word followed by a NUL.
 */
package com.pelnono.platform.chat.toc;

class TocSetAwayMsg extends TocMessage {

    private static final String AUTO_STR = "auto";

    private String user;
    private String message;
    private boolean auto;

    TocSetAwayMsg(String message) {
        this.user = user;
        // Null is kept as null so that makeData can leave out both the quotes and the leading
        // space.
        if (message != null) {
            this.message = TocUtils.encodeMessage(message);
        } else {
            this.message = null;
        }
        this.auto = auto;
        this.type = TOC_SET_AWAY;
        this.data = makeData();
        this.header = 
            new FlapHeader(FlapHeader.DATA_FRAME, 0, (short)data.length()); 
    }

    private String makeData() {

        StringBuffer outStr = new StringBuffer();

        outStr.append(TOC_SET_AWAY_CMD);
        // The space goes inside this branch, so a null message leaves no trailing space before the
        // NUL.
        if (this.message != null) {
            outStr.append(" ");        
            outStr.append("\"");
            outStr.append(this.message);
            outStr.append("\"");
        }

        outStr.append("\0");

        return outStr.toString();
    }
}
