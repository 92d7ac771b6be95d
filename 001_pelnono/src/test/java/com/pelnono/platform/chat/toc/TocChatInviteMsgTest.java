/*
 * Checks that a chat-invite message for chat 1 quotes the escaped message, lists four buddies
 * after it and gets a header whose length matches that payload.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocChatInviteMsgTest
extends TestCase {

    private static final String CHAT_ID          = "1";

    private static final String CHAT_MSG         =
        "Wanna chat in Keef's voodoo lounge?";

    private static final String[] CHAT_BUDDIES     = {
        "Mick", 
        "Charlie",
        "Woody",
        "Bill"
    };

    /**
     * 'Q' is length 81. In the payload the apostrophe in the message gains a backslash, so the
     * quoted text is one character longer than CHAT_MSG.
     */
    private static final byte[] CHAT_INVITE_HEADER = { 
        '*', 2, 0x00, (byte) '\377', 0x00, 'Q' 
    };
    
    /**
     * Buddy names follow the closing quote in array order, each after one space, before the final
     * NUL.
     */
    private static final String CHAT_INVITE_DATA = 
        "toc_chat_invite 1 \"Wanna chat in Keef\\'s voodoo lounge?\" Mick " +
            "Charlie Woody Bill" + "\0";

    public void testChatInviteMsg() {
        TocChatInviteMsg result = 
            new TocChatInviteMsg(CHAT_ID, CHAT_MSG, CHAT_BUDDIES);
        result.setSeqNum((short) 255);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(CHAT_INVITE_HEADER));
        Assert.assertEquals(result.getData(), CHAT_INVITE_DATA);
    }    

}
