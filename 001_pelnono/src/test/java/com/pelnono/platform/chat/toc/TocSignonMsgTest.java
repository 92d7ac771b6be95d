/*
 * Checks that a sign-on message for a fixed user and password yields the expected FLAP header
 * bytes and the exact sign-on data string.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocSignonMsgTest extends TestCase {

  // **************************************************************** CLASS DATA

  private static final String USER = "demouser1";
  private static final String PASSWD = "password";

  private static final byte[] SIGNON_HEADER1 = { 0x2a, 0x02, (byte) 0x00, (byte) 0xff, (byte) 0x00, (byte) 0x50 };
  private static final String SIGNON_DATA1 = "toc_signon login.oscar.aol.com 5190 demouser1 password english \"TOC Client 1.0\"\0";

  // ********************************************************* PUBLIC INSTANCE
  // METHODS
  public void testSignonMsg() {
    TocSignonMsg result = new TocSignonMsg(USER, PASSWD);
    result.setSeqNum((short) 255);

    // The expected header carries sequence 255 as 0x00 0xff and the data length 80 as 0x00 0x50.
    // The 80 counts the 79 visible characters plus the trailing NUL.
    Assert.assertEquals(AsciiHex.toAsciiHex(result.getHeader().getBytes()), AsciiHex.toAsciiHex(SIGNON_HEADER1));
    Assert.assertEquals(result.getData(), SIGNON_DATA1);
  }

}
