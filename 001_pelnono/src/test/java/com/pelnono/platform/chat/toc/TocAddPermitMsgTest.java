/*
 * Checks that an add-permit message built from a null list and from six names gets the expected
 * FLAP header bytes and payload, with the sequence number set after construction.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocAddPermitMsgTest
extends TestCase {

    /**
     * Expected header for the null list: '*', frame byte 2, sequence 128 in two bytes, then length
     * 15, which is the 14-character command plus its closing NUL.
     */
    private static final byte[] HEADER1 = { 
        '*', 2, 0x00, (byte) '\200', 0x00, '\017' 
    };
    
    private static final String DATA1 = "toc_add_permit" + "\0";

    private static final byte[] HEADER2 = { 
        '*', 2, 0x00, '\177', 0x00, '9' 
    };
    
    /**
     * Length '9' is 57: the 14-character command, six names each with a leading space (42
     * characters), and the NUL.
     */
    private static final String DATA2 = 
        "toc_add_permit tomcowboy johnboy elvis batman opus kenny" + 
        "\0";

    
    public void testEmptyPermit() {
        // A null list is allowed; the payload is then only the command and the NUL.
        TocAddPermitMsg result = new TocAddPermitMsg(null);
        result.setSeqNum((short) 128);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(HEADER1));
        Assert.assertEquals(result.getData(), DATA1);
    }    

    public void testNonEmptyPermit() {
        String[] users = {
            "tomcowboy", 
            "johnboy", 
            "elvis", 
            "batman", 
            "opus", 
            "kenny"
        };
        TocAddPermitMsg result = new TocAddPermitMsg(users);
        result.setSeqNum((short) 127);
        Assert.assertEquals(
            AsciiHex.toAsciiHex(result.getHeader().getBytes()),
            AsciiHex.toAsciiHex(HEADER2));
        Assert.assertEquals(result.getData(), DATA2);
    }    

}
