/*
 * Unit test of AudioPlayer.parseGenre that checks the expected output for each sample genre value.
 * The samples cover plain text, parenthesized table codes, the RX and CV codes, codes followed by
 * text, a malformed parenthesis, and strings built from byte arrays.
 */
package com.pelnono.platform.audio;

import junit.framework.Assert;
import junit.framework.TestCase;

public class AudioPlayerTest extends TestCase {
    private static final String GENRE1 = "rock";
    private static final String GENRE1_RESULT = "rock";
    /**
     * The numeric codes are looked up in the ID3 library's genre table, so these expected names
     * depend on that table.
     */
    private static final String GENRE2 = "(0)";
    private static final String GENRE2_RESULT = "Blues";
    private static final String GENRE3 = "(125)";
    private static final String GENRE3_RESULT = "Dance Hall";
    private static final String GENRE4 = "(1)(2)(3)";
    private static final String GENRE4_RESULT = "Classic Rock / Country / Dance";
    private static final String GENRE5 = "(1)(2)(3)funky";
    private static final String GENRE5_RESULT = "Classic Rock / Country / Dance / funky";
    /**
     * An opening parenthesis with no closing one makes parseGenre drop only the first character
     * and keep the rest verbatim.
     */
    private static final String GENRE6 = "((real funky";
    private static final String GENRE6_RESULT = "(real funky";
    private static final String GENRE7 = "rock/funk";
    private static final String GENRE7_RESULT = "rock/funk";
    private static final String GENRE8 = "(RX)";
    private static final String GENRE8_RESULT = "Remix";
    private static final String GENRE9 = "(CV)";
    private static final String GENRE9_RESULT = "Cover";
    private static final String GENRE10 = "(1)(CV)";
    private static final String GENRE10_RESULT = "Classic Rock / Cover";
    /**
     * After the codes, "baaaad)" does not start with a parenthesis and has no separator, so it is
     * kept whole, stray parenthesis included.
     */
    private static final String GENRE11 = "(1)(CV)baaaad)";
    private static final String GENRE11_RESULT = "Classic Rock / Cover / baaaad)";
    private static final byte[] GENRE12_BYTES = { (byte) 0x31, 00, (byte) 0x32, 00, (byte) 0x33, 00 };
    /**
     * new String(byte[]) decodes with the platform default charset.
     */
    private static final String GENRE12 = new String(GENRE12_BYTES);
    private static final String GENRE12_RESULT = "Classic Rock / Country / Dance";
    private static final byte[] GENRE13_BYTES = { (byte) 0x46, (byte) 0x75, (byte) 0x6E, (byte) 0x6B, (byte) 0x79, 00,
	    (byte) 0x52, (byte) 0x6F, (byte) 0x63, (byte) 0x6B, 00, (byte) 0x31, 00, (byte) 0x52, (byte) 0x58, 00 };
    private static final String GENRE13 = new String(GENRE13_BYTES);
    private static final String GENRE13_RESULT = "Funky / Rock / Classic Rock / Remix";

    public AudioPlayerTest(String name) {
	super(name);
    }

    protected void setUp() throws Exception {
    }

    /**
     * All samples are checked in one method, so the first mismatch stops the remaining checks.
     */
    public void testGenre() {
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE1), GENRE1_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE2), GENRE2_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE3), GENRE3_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE4), GENRE4_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE5), GENRE5_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE6), GENRE6_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE7), GENRE7_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE8), GENRE8_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE9), GENRE9_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE10), GENRE10_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE11), GENRE11_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE12), GENRE12_RESULT);
	Assert.assertEquals(AudioPlayer.parseGenre(GENRE13), GENRE13_RESULT);
    }
}
