/*
 * Checks that a chat-join message for exchange 4 and room "pepper room" has the expected header
 * and quoted room name in its payload.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocChatJoinMsgTest
extends TestCase {

    /**
     * Exchange 4 is the lowest value the constructor accepts without throwing.
     */
    private static final int CHAT_EXCHANGE          = 4;

    private static final String CHAT_ROOM         =
            "pepper room";

    /**
     * Length 30: the 13-character command, " 4", a space, the 11-character room name between two
     * quotes, and the NUL.
     */
    private static final byte[] CHAT_JOIN_HEADER = { 
        '*', 2, 0x00, (byte) '\377', 0x00, '\036' 
    };
    
    private static final String CHAT_JOIN_DATA = 
        "toc_chat_join 4 \"pepper room\"" + "\0";

    public void testChatJoinMsg() {
        TocChatJoinMsg result = 
            new TocChatJoinMsg(CHAT_EXCHANGE, CHAT_ROOM);
        result.setSeqNum((short) 255);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(CHAT_JOIN_HEADER));
        Assert.assertEquals(result.getData(), CHAT_JOIN_DATA);
    }    

}
