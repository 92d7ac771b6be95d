package com.pelnono.platform.chat.toc;

import java.util.StringTokenizer;

/**
 * The <code>CHAT_JOIN</code> message is sent by the TOC server anytime it
 * successfully joins this client into a new chat room.  The chat room IDs
 * that the TOC server uses are <code>integer</code>s.
 */
class ChatJoinMsg extends TocMessage {
    /**
     * The three fields are the message specifier, the chat id and the room name.
     */
    private static final int MSG_TOKENS = 3;
    private String chatId;
    private String chatRoomname;

    /**
     * Constructor does validation, string parsing, and field setting.
     * Throws exception if the message fields are not of the correct number
     * or the chat id is not a number.
     *
     * @param header the FLAP header from the server output.
     * @param data   the data of the TOC message from the server output.
     */
    ChatJoinMsg(FlapHeader header, String data) throws BadTocMessageException {
        // header and data
        this.header = header;
        this.data = data;

        //now for the data
        StringTokenizer tk = new StringTokenizer(data, ":");

        // if I don't have the number of tokens user data is bad
        if (tk.countTokens() != MSG_TOKENS) {
            // StringTokenizer skips empty fields, so "CHAT_JOIN::room" counts two tokens and is
            // rejected. A room name holding ':' gives four tokens and is rejected too.
            throw new BadTocMessageException(INVALID_MESSAGE + data);
        }

        // burn the message specifier
        tk.nextToken();

        // now we grab and parse our second token which is the int
        try {
            chatId = tk.nextToken();
            // Parsed only to check that the id is a number that fits an int, so "99999999999" is
            // rejected. The text is kept as received, so "007" stays "007".
            Integer.parseInt(chatId);
        }
            // not a number so throw bad message exception
        catch (NumberFormatException e) {
            throw new BadTocMessageException(INVALID_MESSAGE + data);
        }

        // Exactly one token is left here, because the count was checked above.
        chatRoomname = tk.nextToken();

        // now the type value
        type = CHAT_JOIN;
    }

    /**
     * This method retrieves the <code>chatId</code> field.
     *
     * @return the <code>chatId</code> field.
     */
    String getChatId() {
        return chatId;
    }

    /**
     * This method retrieves the <code>chatRoomname</code> field.
     *
     * @return the <code>chatRoomname</code> field.
     */
    String getChatRoomname() {
        return chatRoomname;
    }

    /**
     * The private method <code>makeData</code> simply takes the data and
     * creates the message body for the <code>CHAT_JOIN</code> message.
     */

    private String makeData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(CHAT_JOIN_CMD);
        outStr.append(":");
        outStr.append(chatId);
        outStr.append(":");
        outStr.append(chatRoomname);

        return outStr.toString();
    }
}
