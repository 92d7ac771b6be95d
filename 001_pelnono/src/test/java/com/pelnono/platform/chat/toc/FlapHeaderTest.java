/*
 * Checks that FlapHeader writes the '*' marker, the frame type, and a big-endian two-byte sequence
 * number and length into its six bytes. Each test builds a header and compares the hex string of
 * getBytes with an expected array.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests <code>FlapHeader</code>.
 */
public class FlapHeaderTest extends TestCase {
   private static final byte[] HEADER1 = { (byte) '*', 0x2, 0x0, 0x1, 0x0, 0xD };
   private static final String HEADER1_STR = "[* 0x02 (DATA_FRAME) 0x0001 (seq num) 0x000d (len = 13)]";
   /**
    * Sequence number 2112 is 0x0840, so it is stored as bytes 0x08, 0x40, and length 19 is stored
    * as 0x00, 0x13.
    */
   private static final byte[] HEADER2 = { (byte) '*', 0x1, 0x8, 0x40, 0x0, 0x13 };
   private static final byte[] HEADER3 = { (byte) '*', 0x2, 0x0, (byte) 0xFF, 0x0, 0x13 };

   public void testDataHeader() {
      FlapHeader result = new FlapHeader(FlapHeader.DATA_FRAME, 1, 13);
      Assert.assertEquals(AsciiHex.toAsciiHex(result.getBytes()), AsciiHex.toAsciiHex(HEADER1));
      Assert.assertEquals(result.toString(), HEADER1_STR);
   }

   public void testSignonHeader() {
      FlapHeader result = new FlapHeader(FlapHeader.SIGNON_FRAME, 2112, 19);
      Assert.assertEquals(AsciiHex.toAsciiHex(result.getBytes()), AsciiHex.toAsciiHex(HEADER2));
   }

   public void testSetSeqnum() {
      FlapHeader result = new FlapHeader(FlapHeader.DATA_FRAME, 0, 19);
      // setSeqNum rewrites only bytes 2 and 3, here to 0x00 and 0xFF, so length 19 from the
      // constructor stays in bytes 4 and 5.
      result.setSeqNum(0xFF);
      Assert.assertEquals(AsciiHex.toAsciiHex(result.getBytes()), AsciiHex.toAsciiHex(HEADER3));
   }
}
