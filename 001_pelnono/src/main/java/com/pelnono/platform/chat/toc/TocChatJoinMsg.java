package com.pelnono.platform.chat.toc;

/**
 * Outgoing ASCII TOC chat join message.
 */

class TocChatJoinMsg extends TocMessage {

    /**
     * Minimum exchange number that we support.
     */

    private static final int EXCHANGE_MIN = 4;

    /**
     * Maximum exchange number that we support.
     */

    private static final int EXCHANGE_MAX = 20;

    /**
     * Exception message when exchange number is out of bounds.
     */

    private static final String INVALID_EXCHANGE_MSG = 
        "Invalid exchange specified, must be between 4 and 20.";    

    /**
     * Exception message when chatroom name contains invalid char.
     */

    private static final String INVALID_CHATROOM_MSG = 
        "Invalid chat room name specified, can only contain letters or spaces.";    

    /**
     * The exchange number for this chatroom.
     */

    private int exchange = EXCHANGE_MIN;

    /**
     * The name of the chat room.
     */

    private String chatRoomname = null;

    /**
     * Constructor for this class with required parameters for TOC protocol.
     *
     * @param exchange - the exchange number of the chatroom.
     * @param chatRoomname - the name of the chatroom we are joining.
     */

    TocChatJoinMsg(int exchange, String chatRoomname) {
        // Error check exchange
        if (exchange < EXCHANGE_MIN || exchange > EXCHANGE_MAX) {
            // Both bounds are inclusive, so 4 and 20 are accepted and 3 or 21 are rejected before
            // any field is set.
            throw new IllegalArgumentException(INVALID_EXCHANGE_MSG);
        }

        // Then init. remaining fields and make data payload.

        this.exchange = exchange;
        // The room name is encoded before makeData puts it between quotes.
        this.chatRoomname = TocUtils.encodeMessage(chatRoomname);
        this.type = TOC_CHAT_JOIN;
        // The data comes first because the header length is taken from it.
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
        outStr.append(TOC_CHAT_JOIN_CMD);
        outStr.append(" ");
        // The exchange is written as decimal digits, so 4 becomes "4".
        outStr.append(exchange);
        outStr.append(" ");
        outStr.append("\"");
        outStr.append(chatRoomname);
        outStr.append("\"");
        outStr.append("\0");
        return outStr.toString();
    }
}
