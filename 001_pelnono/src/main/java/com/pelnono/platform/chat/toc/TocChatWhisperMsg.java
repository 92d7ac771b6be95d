package com.pelnono.platform.chat.toc;

/**
 * Outgoing ASCII TOC chat whisper message.
 */

class TocChatWhisperMsg extends TocMessage {

    /**
     * The numeric id of the chat we are whispering in.
     */

    private String chatId = null;

    /**
     * The name of the user the message is going to.
     */

    private String user = null;

    /**
     * The chat message.
     */

    private String message = null;

    /**
     * Constructs an instance of this class with required operands. 
     *
     * @param chatId - unique id of the chat.
     * @param user - the buddy recipient of the message.
     * @param message - message we are sending.
     */

    TocChatWhisperMsg(String chatId, String user, String message) {
        this.chatId = chatId;
        this.user = user;
        // Only the message is encoded, and chatId and user are written as given.
        this.message = TocUtils.encodeMessage(message);
        this.type = TOC_CHAT_WHISPER;
        this.data = makeData();
        // The header is built after the data because it takes the data length.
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
        outStr.append(TOC_CHAT_WHISPER_CMD);
        outStr.append(" ");
        outStr.append(chatId);
        outStr.append(" ");
        // The user name goes in unquoted, between single spaces.
        outStr.append(user);
        outStr.append(" ");
        outStr.append("\"");
        outStr.append(message);
        outStr.append("\"");
        outStr.append("\0");
        return outStr.toString();
    }
}
