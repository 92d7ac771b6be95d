package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests the methods of <code>TocAddBuddyMsg</code>.
 */
public class TocAddBuddyMsgTest extends TestCase {
    private static final byte[] HEADER1 = { (byte) '*', 0x2, 0x0, -0x80, 0x0, 0xE };
    private static final String DATA1 = "toc_add_buddy\u0000";
    /**
     * 43 characters: the TOC2 command puts the group line before the buddy line.
     */
    private static final byte[] HEADER2 = { (byte) '*', 0x2, 0x0, 0x7F, 0x0, 0x2B };
    private static final String DATA2 = "toc2_new_buddies {g:foogroup\nb:tomcowboy\n}\u0000";

    public void testEmptyDeny() {
        TocAddBuddyMsg result = new TocAddBuddyMsg(null, null);

        result.setSeqNum((short) 0x80);

        Assert.assertEquals(AsciiHex.toAsciiHex(result.getHeader().getBytes()), AsciiHex.toAsciiHex(HEADER1));
        Assert.assertEquals(result.getData(), DATA1);
    }

    public void testNonEmptyDeny() {
        TocAddBuddyMsg result = new TocAddBuddyMsg("tomcowboy", "foogroup");

        result.setSeqNum((short) 0x7F);

        Assert.assertEquals(AsciiHex.toAsciiHex(result.getHeader().getBytes()), AsciiHex.toAsciiHex(HEADER2));
        Assert.assertEquals(result.getData(), DATA2);
    }
}
