package com.pelnono.platform.chat.toc;

import java.util.StringTokenizer;

/**
 * The <code>CHAT_UPDATE_BUDDY</code> message is sent by the TOC server
 * when the chat room occupants change.
 */
class ChatUpdateBuddyMsg extends TocMessage {
    /**
     * The required fields are the specifier, the chat id and the flag; every token after these is
     * a user name.
     */
    private static final int MIN_MSG_TOKENS = 3;

    private String chatId = null;
    private boolean inside = false;
    private String[] users = null;

    /**
     * Constructor does validation, string parsing, and field setting.
     * Throws exception if there are fewer message fields than required.
     *
     * @param header the FLAP header from the server output.
     * @param data   the data of the TOC message from the server output.
     */
    ChatUpdateBuddyMsg(FlapHeader header, String data) throws BadTocMessageException {
        // header and data
        this.header = header;
        this.data = data;

        //now for the data
        StringTokenizer tk = new StringTokenizer(data, ":");
        // Counted before any nextToken() call, because countTokens() counts only the tokens not
        // yet read.
        int tokenCount = tk.countTokens();

        // if I don't have the number of tokens user data is bad
        if (tokenCount < MIN_MSG_TOKENS) {
            throw new BadTocMessageException(INVALID_MESSAGE + data);
        }

        // burn the message specifier
        tk.nextToken();

        // get the chatId
        chatId = tk.nextToken();

        // now if the user joined or departed
        String insideStr = tk.nextToken();
        // Only "T", in either case, sets inside; any other value leaves it false.
        if (insideStr.equalsIgnoreCase("T")) {
            inside = true;
        }

        // now for as many users are available
        int numUsers = tokenCount - MIN_MSG_TOKENS;
        // E.g. "CHAT_UPDATE_BUDDY:5:T:alice:bob" has 5 tokens and gives 2 users. Exactly 3 tokens
        // gives an empty array, never null.
        users = new String[numUsers];
        for (int i = 0; i < numUsers; i++) {
            users[i] = tk.nextToken();
        }

        // now the type value
        type = CHAT_UPDATE_BUDDY;
    }

    /**
     * This methods retrieves the <code>chatId</code> field.
     *
     * @return the <code>chatId</code> field.
     */
    String getChatId() {
        return chatId;
    }

    /**
     * This methods retrieves the <code>inside</code> field.
     *
     * @return the <code>inside</code> field.
     */
    boolean getInside() {
        return inside;
    }

    /**
     * This methods retrieves the <code>users</code> field.
     *
     * @return the <code>users</code> field.
     */
    String[] getUsers() {
        return users;
    }

    /**
     * The private method <code>makeData</code> simply takes the data and
     * creates the message body for the <code>CHAT_UPDATE_BUDDY</code> message.
     */

    private String makeData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(CHAT_UPDATE_BUDDY_CMD);
        outStr.append(":");
        outStr.append(chatId);
        outStr.append(":");
        if (inside) {
            outStr.append("T");
        }
        else {
            outStr.append("F");
        }
        outStr.append(TocUtils.formatUsers(users));

        return outStr.toString();
    }
}
