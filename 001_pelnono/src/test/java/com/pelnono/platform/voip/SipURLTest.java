package com.pelnono.platform.voip;

import junit.framework.TestCase;

/**
 * A SIP address taken apart as SipURL's main prints it; a user name that is a US phone number.
 */
public class SipURLTest extends TestCase
{
    public void testAnAddressIsTakenApartAndWrittenBack()
    {
        SipURL url = new SipURL("sip:ann@pepper.example:5061;transport=tcp");
        assertEquals("ann", url.getUsername());
        assertEquals("pepper.example", url.getHost());
        assertEquals("5061", url.getPort());
        assertEquals("tcp", url.getParam("transport"));
        assertFalse(url.isPhoneNumber());
        assertEquals("sip:ann@pepper.example:5061;transport=tcp", url.toString());
        assertEquals("15551234567", new SipURL("sip:+1 555-123-4567@pepper.example")
            .getNormalizedPhoneNumber());
    }
}
