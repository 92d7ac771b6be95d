package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests TocInitDoneMsg.
 */
public class TocInitDoneMsgTest extends TestCase {
	private static final byte INITDONE_HEADER1[] = { (byte) 0x2a, 0x02, 0x00, (byte) 0xff, 0x00,
			0x0e };
	private static final String INITDONE_DATA1 = "toc_init_done\u0000";

	public void testInitDoneMsg() {
		TocInitDoneMsg result;
		result = new TocInitDoneMsg();
		result.setSeqNum((short) 255);
		Assert.assertEquals(AsciiHex.toAsciiHex(result.getHeader().getBytes()), AsciiHex
				.toAsciiHex(INITDONE_HEADER1));
		Assert.assertEquals(result.getData(), INITDONE_DATA1);
	}
}
