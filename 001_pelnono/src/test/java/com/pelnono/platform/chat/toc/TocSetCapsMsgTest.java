/*
 * Checks that TocSetCapsMsg produces the expected header bytes and data after its sequence number
 * is set to 255, which appears as 0x00, 0xff in the header.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocSetCapsMsgTest extends TestCase {

    /**
     * Test TOC SET CAPS message
     */
    private static final byte [] CAPS_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 50};    
    private static final String CAPS_DATA1 = 
        "toc_set_caps 09461343-4C7F-11D1-8222-444553540000\0";

    public void testInitDoneMsg() {

        TocSetCapsMsg result = new TocSetCapsMsg();
        result.setSeqNum((short) 255);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(CAPS_HEADER1));
        Assert.assertEquals(result.getData(), CAPS_DATA1);
    }

}
