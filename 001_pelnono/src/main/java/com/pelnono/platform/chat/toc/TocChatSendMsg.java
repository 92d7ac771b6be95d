package com.pelnono.platform.chat.toc;

/**
 * Outgoing ASCII TOC chat send message.
 */

class TocChatSendMsg extends TocMessage {

    /**
     * The numeric id of the chat we are sending message to.
     */

    private String chatId = null;

    /**
     * The chat message.
     */

    private String message = null;

    /**
     * Constructs an instance of this class with required operands. 
     *
     * @param chatId - unique id of the chat.
     * @param message - message we are sending.
     */

    TocChatSendMsg(String chatId, String message) {
        this.chatId = chatId;
        // Encoding happens before makeData so the text can sit inside the double quotes. The test
        // shows "$" gaining a backslash.
        this.message = TocUtils.encodeMessage(message);
        this.type = TOC_CHAT_SEND;
        this.data = makeData();
        // The header is built after the data because the header length is the data length.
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
        outStr.append(TOC_CHAT_SEND_CMD);
        outStr.append(" ");
        outStr.append(chatId);
        outStr.append(" ");
        outStr.append("\"");
        outStr.append(message);
        outStr.append("\"");
        outStr.append("\0");
        return outStr.toString();
    }
}
