package com.pelnono.platform.chat.toc;

/**
 * Outgoing ASCII TOC chat accept message.
 */

class TocChatAcceptMsg extends TocMessage {

    /**
     * The numeric id of the chat we are accepting.
     */

    private String chatId = null;

    /**
     * Constructs an instance of this class with required operands. 
     *
     * @param chatId - unique id of the chat.
     */

    TocChatAcceptMsg(String chatId) {
        this.chatId = chatId;
        this.type = TOC_CHAT_ACCEPT;
        this.data = makeData();
        // The header comes after the data because it takes the data length, cast to a short, so
        // lengths above 32767 do not fit.
        this.header =
            new FlapHeader(FlapHeader.DATA_FRAME, 0, (short) data.length());
    }

    /**
     * Makes data payload from this message's fields.
     * 
     * @return Data payload.
     */
    
    private String makeData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(TOC_CHAT_ACCEPT_CMD);
        outStr.append(" ");
        // chatId is not checked, and a null id is written as the text "null".
        outStr.append(chatId);
        outStr.append("\0");
        return outStr.toString();
    }
}
