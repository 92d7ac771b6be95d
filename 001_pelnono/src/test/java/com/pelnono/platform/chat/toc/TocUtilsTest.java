/*
 * Checks TocUtils.encodeMessage and roastPassword against fixed expected strings; being in the
 * same package lets it call those package-private methods.
 */
package com.pelnono.platform.chat.toc;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocUtilsTest extends TestCase {
    
    /**
     * Each byte XORed with the key "Tic/Toc": 'p' ^ 'T' = 0x24, 'a' ^ 'i' = 0x08, and so on.
     */
    private static final String PASSWD1 = "password";
    private static final String ROASTED_PASSWD1 = "0x6d7325bcbbcc79e0";
    
    private static final String PASSWD2 = "badmonkey";
    private static final String ROASTED_PASSWD2 = "0x1c7979a3f11390e44b";

    /**
     * Holds each of the ten escaped characters. In the expected result every one gains a leading
     * backslash, while letters, spaces and commas are unchanged.
     */
    private static final String MESSAGE1 = "A $message with \\s and ()s and []s, \"s and 's and {}s";
    private static final String MESSAGE1_RESULT = "A \\$message with \\\\s and \\(\\)s and \\[\\]s, \\\"s and \\'s and \\{\\}s";
            
    public void testEncodeMessage() {
        String result = TocUtils.encodeMessage(MESSAGE1);
        Assert.assertEquals(result, MESSAGE1_RESULT);
    }

    /**
     * Both passwords are longer than the seven-byte key, so both test the key index wrapping back
     * to the start.
     */
    public void testPasswdRoast() {
        String result = TocUtils.roastPassword(PASSWD1);
        Assert.assertEquals(ROASTED_PASSWD1, result );

        result = TocUtils.roastPassword(PASSWD2);
        Assert.assertEquals(ROASTED_PASSWD2, result);
    }
}
