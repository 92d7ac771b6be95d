package com.pelnono.platform.util;

import java.net.URLEncoder;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * The conversions that the harness mains AsciiHex (hex to bytes) and HyperlinkHelper (a page's
 * query string) run.
 */
public class AsciiHexTest extends TestCase
{
    public void testHexBecomesBytesAndBack()
    {
        byte[] bytes = AsciiHex.convertHexStringToBytes("48690aff");
        assertEquals("[72, 105, 10, -1]", Arrays.toString(bytes));
        assertEquals("48690aff", AsciiHex.toAsciiHex(bytes).toLowerCase());
    }

    public void testAQueryStringIsDecoded() throws Exception
    {
        assertEquals("data/pages/Winter_1", URLUtils.parseQueryString("pageId="
            + URLEncoder.encode("data/pages/Winter_1", "UTF-8") + "&packageId=Binder").get("pageId"));
    }
}
