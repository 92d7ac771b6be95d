/*
 * Checks that a whisper to Keith in chat 1 puts the plain user name between the id and the quoted,
 * escaped message, with a matching header.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocChatWhisperMsgTest
extends TestCase {

    private static final String CHAT_ID          = "1";

    private static final String CHAT_BUDDY       = "Keith";

    private static final String CHAT_MSG         = "Where dem tumblin' dice?";

    /**
     * Octal 065 is 53: the 16-character command, " 1", " Keith", a space, two quotes, the NUL and
     * the 25-character message after its apostrophe gains a backslash.
     */
    private static final byte[] CHAT_WHISPER_HEADER = { 
        '*', 2, 0x00, (byte) '\377', 0x00, '\065' 
    };
    
    private static final String CHAT_WHISPER_DATA = 
        "toc_chat_whisper 1 Keith \"Where dem tumblin\\' dice?\"" + 
        "\0";

    public void testChatWhisperMsg() {
        TocChatWhisperMsg result = 
            new TocChatWhisperMsg(CHAT_ID, CHAT_BUDDY, CHAT_MSG);
        result.setSeqNum((short) 255);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(CHAT_WHISPER_HEADER));
        Assert.assertEquals(result.getData(), CHAT_WHISPER_DATA);
    }    

}
