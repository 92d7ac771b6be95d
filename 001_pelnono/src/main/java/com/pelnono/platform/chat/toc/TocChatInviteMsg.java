package com.pelnono.platform.chat.toc;

/**
 * Outgoing ASCII TOC chat invite message.
 */

class TocChatInviteMsg extends TocMessage {

    /**
     * Exception message when chat id specified is not a number.
     */

    private static final String INVALID_CHAT_ID = 
        "Invalid chat id specified, must be a number - ";    

    /**
     * The numeric id of the chat we are sending message to.
     */

    private String chatId = null;

    /**
     * The chat message.
     */

    private String message = null;

    /**
     * The buddies that we are inviting to this chat.
     */

    private String[] buddies = null;

    /**
     * Constructs an instance of this class with required operands. 
     *
     * @param chatId - unique id of the chat.
     * @param message - message we are saying,
     * @param buddies - buddies we are inviting.
     */

    TocChatInviteMsg(String chatId, String message, String[] buddies) {
        // chatId must parse as an int, so null, empty, non-digit or out-of-range ids fail here
        // before any field is set.
        try {
            Integer.parseInt(chatId);
        } catch (NumberFormatException nfe) {
            // The NumberFormatException becomes an IllegalArgumentException that names the bad id.
            throw new IllegalArgumentException(INVALID_CHAT_ID + chatId);
        }
        this.chatId = chatId;
        // The message is encoded before makeData places it between the double quotes.
        this.message = TocUtils.encodeMessage(message);
        this.buddies = buddies;
        this.type = TOC_CHAT_INVITE;
        this.data = makeData();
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
        outStr.append(TOC_CHAT_INVITE_CMD);
        outStr.append(" ");
        outStr.append(chatId);
        outStr.append(" ");
        outStr.append("\"");
        outStr.append(message);
        outStr.append("\"");
        // buddies must not be null. An empty array sends the quoted message with no names after
        // it.
        for (int i = 0; i < buddies.length; i++) {
            outStr.append(" ");
            outStr.append(buddies[i]);
        }
        outStr.append("\0");
        return outStr.toString();
    }
}
