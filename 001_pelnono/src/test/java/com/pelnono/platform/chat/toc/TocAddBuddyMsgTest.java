package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests the methods of <code>TocAddBuddyMsg</code>.
 */
public class TocAddBuddyMsgTest extends TestCase {
    /**
     * 43 characters: the TOC2 command puts the group line before the buddy line.
     */
    private static final byte[] HEADER = { (byte) '*', 0x2, 0x0, 0x7F, 0x0, 0x2B };
    private static final String DATA = "toc2_new_buddies {g:foogroup\nb:tomcowboy\n}\u0000";

    public void testAddBuddy() {
        TocAddBuddyMsg result = new TocAddBuddyMsg("tomcowboy", "foogroup");

        result.setSeqNum((short) 0x7F);

        Assert.assertEquals(AsciiHex.toAsciiHex(result.getHeader().getBytes()), AsciiHex.toAsciiHex(HEADER));
        Assert.assertEquals(result.getData(), DATA);
    }
}
