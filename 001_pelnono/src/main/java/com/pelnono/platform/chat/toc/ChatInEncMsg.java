package com.pelnono.platform.chat.toc;

import java.util.Iterator;
import java.util.List;

/**
 * The <code>CHAT_IN_ENC</code> message is sent by the TOC server any time a
 * client sends a chat message to the chat room this client is in.
 */
class ChatInEncMsg extends TocMessage {
    /**
     * The parsed list is read in this order: chat id, user, whisper flag, two unused fields,
     * message.
     */
    private static final int REQ_TOKENS = 6;
    private String chatId = null;
    private String chatUser = null;
    private boolean whisper = false;
    private String message = null;
    private String unknownField1 = null;
    private String unknownField2 = null;

    /**
     * The constructor keeps the header and data and parses the chat
     * fields out of the message data.
     *
     * @param header the FLAP header from the server output.
     * @param data   the data of the TOC message from the server output.
     */
    ChatInEncMsg(FlapHeader header, String data) throws BadTocMessageException {
        // header and data
        this.header = header;
        this.data = data;

        //now for the data
        List tokenList = TocUtils.parseServerMsg(data, REQ_TOKENS);

        // The five next() calls below need at least five tokens; with a shorter list, next()
        // throws NoSuchElementException.
        Iterator msgTokens = tokenList.iterator();

        // first the chatId
        chatId = (String) msgTokens.next();

        // now the user
        chatUser = (String) msgTokens.next();

        // now if it's a whisper
        String whisperStr = (String) msgTokens.next();
        // Only "T", in either case, sets whisper; any other value leaves it false.
        if (whisperStr.equalsIgnoreCase("T")) {
            whisper = true;
        }

        // keep two unknown fields
        unknownField1 = (String) msgTokens.next();
        // These two values are kept only so that the body can be rebuilt.
        unknownField2 = (String) msgTokens.next();

        // message
        // if I haven't reached recommended # of tokens
        // the message must be null. If # tokens equals recommended
        // then get the message.
        if ((tokenList.size() == REQ_TOKENS)) {
            // With only five tokens the message stays null, so callers of getMessage must allow
            // for null.
            message = (String) msgTokens.next();
        }

        // now the type value
        type = CHAT_IN_ENC;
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
     * A method to retrive the <CODE>chatUser</CODE>.
     *
     * @return the <code>chatUser</code>.
     */
    String getUsername() {
        return chatUser;
    }

    /**
     * A method to retrive the <CODE>whisper</CODE>.
     *
     * @return the <code>whisper</code>.
     */
    boolean getWhisper() {
        return whisper;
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
     * creates the message body for the <code>CHAT_IN_ENC</code> message.
     */

    private String makeData() {
        // Rebuilds the body with the two kept unknown fields in their slots; a null field is
        // appended as the text "null".
        StringBuffer outStr = new StringBuffer();
        outStr.append(CHAT_IN_ENC_CMD);
        outStr.append(":");
        outStr.append(chatId);
        outStr.append(":");
        outStr.append(chatUser);
        outStr.append(":");
        if (whisper) {
            outStr.append("T");
        }
        else {
            outStr.append("F");
        }
        outStr.append(":");
        outStr.append(unknownField1);
        outStr.append(":");
        outStr.append(unknownField2);
        outStr.append(":");
        outStr.append(message);

        return outStr.toString();
    }
}
