/*
 * Checks that a chat-accept message for chat 1 has the expected header bytes and command text once
 * its sequence number is set to 255.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocChatAcceptMsgTest
extends TestCase {

    private static final String CHAT_ID          = "1";

    /**
     * Sequence 255 sits in the low byte; length 18 counts the 15-character command, a space, the
     * id "1" and the NUL.
     */
    private static final byte[] CHAT_ACCEPT_HEADER = { 
        '*', 2, 0x00, (byte) '\377', 0x00, '\022' 
    };
    
    private static final String CHAT_ACCEPT_DATA = 
        "toc_chat_accept 1" + "\0";

    public void testChatAcceptMsg() {
        TocChatAcceptMsg result = new TocChatAcceptMsg(CHAT_ID);
        result.setSeqNum((short) 255);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(CHAT_ACCEPT_HEADER));
        Assert.assertEquals(result.getData(), CHAT_ACCEPT_DATA);
    }    

}
