package com.pelnono.platform.chat.toc;

/**
 * Outgoing ASCII TOC leave chat message.
 */

class TocChatLeaveMsg extends TocMessage {

    /**
     * The numeric id of the chat we are leaving.
     */

    private String chatId = null;

    /**
     * Constructs an instance of this class with required operands. 
     *
     * @param chatId - unique id of the chat.
     */

    TocChatLeaveMsg(String chatId) {
        this.chatId = chatId;
        this.type = TOC_CHAT_LEAVE;
        this.data = makeData();
        // The header comes after the data because it takes the data length as a short.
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
        outStr.append(TOC_CHAT_LEAVE_CMD);
        outStr.append(" ");
        // chatId goes in unchecked, and a null id is written as "null".
        outStr.append(chatId);
        outStr.append("\0");
        return outStr.toString();
    }
}
