/*
 * Checks that TocSendImMsg escapes and frames an instant message. It compares the header bytes (as
 * ASCII hex) and the data string against fixed values after setting the sequence number to 65.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocSendImMsgTest extends TestCase {

    /**
     * Test SEND_IM message
     */
    private static final byte [] HEADER1 = {0x2a, 0x02, 0x00, 0x41, 0x00, 61};        
    private static final String USER = "cowboybob";
    private static final String MESSAGE1 = "\"this is an $instant message { }";    
    /**
     * The expected data shows the quote, the dollar sign and both braces each prefixed with a
     * backslash inside the surrounding quotes.
     */
    private static final String DATA1 = 
        "toc_send_im cowboybob \"\\\"this is an \\$instant message \\{ \\}\"\0";

    public void testSendIm() {

        TocSendImMsg result = new TocSendImMsg(USER, MESSAGE1, false);
        result.setSeqNum((short) 65);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(HEADER1));
        Assert.assertEquals(result.getData(), DATA1);
    }
}
