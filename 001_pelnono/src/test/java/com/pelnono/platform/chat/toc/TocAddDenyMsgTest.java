package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests the methods of <code>TocAddDenyMsg</code>.
 */
public class TocAddDenyMsgTest extends TestCase {
   private static final byte[] HEADER1 = { (byte) '*', 0x2, 0x0, -0x80, 0x0, 0xD };
   private static final String DATA1 = "toc_add_deny\u0000";
   private static final byte[] HEADER2 = { (byte) '*', 0x2, 0x0, 0x7F, 0x0, 0x37 };
   private static final String DATA2 = "toc_add_deny tomcowboy johnboy elvis batman opus kenny\u0000";

   public void testEmptyDeny() {
      TocAddDenyMsg result = new TocAddDenyMsg(null);

      result.setSeqNum((short) 0x80);

      Assert.assertEquals(AsciiHex.toAsciiHex(result.getHeader().getBytes()), AsciiHex.toAsciiHex(HEADER1));
      Assert.assertEquals(result.getData(), DATA1);
   }

   public void testNonEmptyDeny() {
      String[] users = { "tomcowboy", "johnboy", "elvis", "batman", "opus", "kenny" };
      TocAddDenyMsg result = new TocAddDenyMsg(users);

      result.setSeqNum((short) 0x7F);

      Assert.assertEquals(AsciiHex.toAsciiHex(result.getHeader().getBytes()), AsciiHex.toAsciiHex(HEADER2));
      Assert.assertEquals(result.getData(), DATA2);
   }
}
