/*
 * Checks that a chat-send message for chat 1 wraps the message in quotes, escapes it, and gets a
 * header length matching the payload.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocChatSendMsgTest
extends TestCase {

    private static final String CHAT_ID          = "1";

    private static final String CHAT_MSG         =
        "This is a pepper chat room $message.";

    /**
     * '8' is 56: the command, " 1 ", two quotes, the NUL and a 37-character message, since the
     * dollar sign gains a backslash.
     */
    private static final byte[] CHAT_SEND_HEADER = { 
        '*', 2, 0x00, (byte) '\377', 0x00, '8' 
    };
    
    private static final String CHAT_SEND_DATA = 
        "toc_chat_send 1 \"This is a pepper chat room \\$message.\"" + 
        "\0";

    public void testChatSendMsg() {
        TocChatSendMsg result = new TocChatSendMsg(CHAT_ID, CHAT_MSG);
        result.setSeqNum((short) 255);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(CHAT_SEND_HEADER));
        Assert.assertEquals(result.getData(), CHAT_SEND_DATA);
    }    

}
