/*
 * Checks that a chat-leave message for chat 1 has the expected header bytes and payload after its
 * sequence number is set to 255.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocChatLeaveMsgTest
extends TestCase {

    private static final String CHAT_ID          = "1";

    /**
     * Length 17: the 14-character command, a space, the id "1" and the NUL; the sequence bytes are
     * 0 and 255.
     */
    private static final byte[] CHAT_LEAVE_HEADER = { 
        '*', 2, 0x00, (byte) '\377', 0x00, '\021' 
    };
    
    private static final String CHAT_LEAVE_DATA = 
        "toc_chat_leave 1" + "\0";

    public void testChatLeaveMsg() {
        TocChatLeaveMsg result = new TocChatLeaveMsg(CHAT_ID);
        result.setSeqNum((short) 255);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(CHAT_LEAVE_HEADER));
        Assert.assertEquals(result.getData(), CHAT_LEAVE_DATA);
    }    

}
