package com.pelnono.platform.chat.toc;

import java.util.Iterator;
import java.util.List;

/**
 * The <code>CHAT_INVITE</code> message is sent by the server when it wants
 * the client to join a chatroom. It carries a chat room name, a chat room
 * ID, the inviting user and an optional message.
 */
class ChatInviteMsg extends TocMessage {
    /**
     * The parsed list is read in this order: room name, chat id, inviting user, optional message.
     */
    private static final int REQUIRED_TOKENS = 4;
    private String chatRoomname = null;
    private String chatId = null;
    private String username = null;
    private String message = null;

    /**
     * The constructor keeps the header and data and parses the invite
     * fields out of the message data.
     *
     * @param header the FLAP header from the server output.
     * @param data   the data of the TOC message from the server output.
     */
    ChatInviteMsg(FlapHeader header, String data) throws BadTocMessageException {
        // header and data
        this.header = header;
        this.data = data;

        //now for the data
        List tokenList = TocUtils.parseServerMsg(data, REQUIRED_TOKENS);

        // The three next() calls below need at least three tokens; with fewer, next() throws
        // NoSuchElementException.
        Iterator msgTokens = tokenList.iterator();

        // first the chatRoomName
        chatRoomname = (String) msgTokens.next();

        // now the chatId
        chatId = (String) msgTokens.next();

        // now the user
        username = (String) msgTokens.next();

        // message
        // if I haven't reached recommended # of tokens
        // the message must be null. If # tokens equals recommended
        // then get the message.
        if (tokenList.size() == REQUIRED_TOKENS) {
            // Only a full four-token list carries a message; with three tokens the message stays
            // null.
            message = (String) msgTokens.next();
        }

        // now the type value
        type = CHAT_INVITE;
    }

    /**
     * A method to retrive the <CODE>chatId</CODE>.
     *
     * @return the <code>chatId</code>.
     */
    String getChatId() {
        return chatId;
    }

    /**
     * A method to retrive the <CODE>chatRoomname</CODE>.
     *
     * @return the <code>chatRoomname</code>.
     */
    String getChatRoomname() {
        return chatRoomname;
    }

    /**
     * A method to retrive the <CODE>username</CODE>.
     *
     * @return the <code>username</code>.
     */
    String getUsername() {
        return username;
    }

    /**
     * A method to retrive the <CODE>message.</CODE>
     *
     * @return the <code>message</code>.
     */
    String getMessage() {
        return message;
    }

    /**
     * The private method <code>makeData</code> simply takes the data and
     * creates the message body for the <code>CHAT_INVITE</code> message.
     */

    private String makeData() {
        // Joins the fields with ':' in the order they were parsed; a null message becomes the text
        // "null", e.g. "CHAT_INVITE:room:5:bob:null".
        StringBuffer outStr = new StringBuffer();
        outStr.append(CHAT_INVITE_CMD);
        outStr.append(":");
        outStr.append(chatRoomname);
        outStr.append(":");
        outStr.append(chatId);
        outStr.append(":");
        outStr.append(username);
        outStr.append(":");
        outStr.append(message);

        return outStr.toString();
    }
}
