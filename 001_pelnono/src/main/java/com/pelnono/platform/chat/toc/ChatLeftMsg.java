package com.pelnono.platform.chat.toc;

import java.util.StringTokenizer;

/**
 * The <code>CHAT_LEFT</code> message is sent by the TOC server when this
 * client has left a chat room.
 */
class ChatLeftMsg extends TocMessage {
    /**
     * The two fields are the message specifier and the chat id.
     */
    private static final int MSG_TOKENS = 2;
    private String chatId = null;

    /**
     * Constructor does validation, string parsing, and field setting.
     * Throws exception if the message fields are not of the correct number
     * or the chat id is not a number.
     *
     * @param header the FLAP header from the server output.
     * @param data   the data of the TOC message from the server output.
     */
    ChatLeftMsg(FlapHeader header, String data) throws BadTocMessageException {
        // header and data
        this.header = header;
        this.data = data;

        //now for the data
        StringTokenizer tk = new StringTokenizer(data, ":");

        // if I don't have the number of tokens user data is bad
        if (tk.countTokens() != MSG_TOKENS) {
            // StringTokenizer skips empty fields, so "CHAT_LEFT:" counts one token and is
            // rejected.
            throw new BadTocMessageException(INVALID_MESSAGE + data);
        }

        // burn the message specifier
        tk.nextToken();

        // now we grab and parse our second token which is the int
        try {
            chatId = tk.nextToken();
            // Only checks that the id is numeric and fits an int; chatId keeps the text as
            // received.
            Integer.parseInt(chatId);
        }
            // not a number so throw bad message exception
        catch (NumberFormatException e) {
            throw new BadTocMessageException(INVALID_MESSAGE + data);
        }

        // now the type value
        type = CHAT_LEFT;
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
     * The private method <code>makeData</code> simply takes the data and
     * creates the message body for the <code>CHAT_LEFT</code> message.
     */

    private String makeData() {
        // Produces the specifier and the id, e.g. "CHAT_LEFT:5".
        StringBuffer outStr = new StringBuffer();
        outStr.append(CHAT_LEFT_CMD);
        outStr.append(":");
        outStr.append(chatId);

        return outStr.toString();
    }
}
