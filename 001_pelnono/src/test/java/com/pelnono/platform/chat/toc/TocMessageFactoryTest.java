/*
 * Checks TocMessageFactory.parse by building a FLAP header from a six-byte array, parsing raw
 * message text, and asserting the concrete class, the numeric type code and the parsed fields. In
 * each good case the header's last byte equals the data's character count. The bad cases expect
 * BadTocMessageException from parse. The tests share only static constants, so their order does
 * not matter.
 */
package com.pelnono.platform.chat.toc;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TocMessageFactoryTest extends TestCase {

    /**
     * Test Signon Reply message
     */
    private static final byte [] SIGN_ON_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 0x0b };
    /**
     * "SIGN_ON:1.0" is 11 characters, matching 0x0b in the header. BAD_SIGN_ON has no colon
     * separator.
     */
    private static final String SIGN_ON_DATA1 = "SIGN_ON:1.0";
    private static final String BAD_SIGN_ON = "SIGN_ON1.0";

    /**
     * Test NICK message
     */
    private static final byte [] NICK_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 17 };
    private static final String NICKNAME1 = "HankWilliams";
    private static final String NICK_DATA1 = "NICK:HankWilliams";
    /**
     * BAD_NICK has no colon, so the whole string is a single field.
     */
    private static final String BAD_NICK = "NICKHankWilliamss";

    /**
     * Test UPDATE_BUDDY message
     */
    private static final byte [] BUDDY_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 38 };
    private static final String BUDDY_DATA1 = "UPDATE_BUDDY:slash:T:0:1054670267:0: U";
    private static final String BUDDY_USERNAME1 = "slash";
    private static final int BUDDY_SIGNON_TIME1 = 1054670267;
    /**
     * The three bad strings have empty fields between colons, an X where the fourth field holds 0,
     * and text that stops right after the signon time.
     */
    private static final String BAD_BUDDY_DATA1 = "UPDATE_BUDDY:slash:::1054670267:: U";
    private static final String BAD_BUDDY_DATA2 = "UPDATE_BUDDY:slash:T:X:1054670267:0: U";
    private static final String BAD_BUDDY_DATA3 = "UPDATE_BUDDY:slash:T:0:1054670267:";

    /**
     * Test CONFIG message
     */
    private static final byte [] CONFIG_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 124 };
    private static final String CONFIG_DATA1 = "CONFIG:g Work\ng Play\nb cowboybob\nb slash\nb batman\ng FAMILY\nb thing\nb morticia\nb grandpa\np batman\np slash\nd thing\nd slash\nm 1";

    /**
     * Test ERROR message
     */
    private static final byte [] ERROR_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 9 };
    private static final String ERROR_DATA1 = "ERROR:980";
    private static final String ERR_BAD_LOGIN = "Incorrect nickname or password.";
    private static final byte [] ERROR_HEADER2 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 15 };
    /**
     * In the expected texts the argument after the second colon (Space, Today, Linus) appears
     * inside the message.
     */
    private static final String ERROR_DATA2 = "ERROR:950:Space";
    private static final String ERR_CHAT_UNAVAIL = "Chat in Space is unavailable.";
    private static final String ERROR_DATA3 = "ERROR:989:Today";
    private static final String ERR_UNKNOWN_SIGNON = "An unknown signon error has occurred Today.";
    private static final String ERROR_DATA4 = "ERROR:901:Linus";
    private static final String ERR_BUDDY_UNAVAIL = "Linus not currently available.";
    private static final String ERROR_DATA5 = "ERROR:000";
    private static final String PROC_ERROR = "Error encountered while processing request.";

    /**
     * Test IM_IN message
     */
    private static final byte [] IM_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 70 };
    private static final String IM_MESSAGE1 = "<html><body>This is a HTML<b>:message:</b></body></html>";
    private static final String IM_DATA1 = "IM_IN:buffy:F:<html><body>This is a HTML<b>:message:</b></body></html>";
    private static final String IM_USER = "buffy";
    /**
     * BAD_IM_DATA1 puts X where the good data has the F flag.
     */
    private static final String BAD_IM_DATA1 = "IM_IN:buffy:X:<html><body>This is a HTML<b>:message:</b></body></html>";
    /**
     * 65 is 9 for "IM_IN::T:" (empty username) plus the 56-character message.
     */
    private static final byte [] IM_HEADER2 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 65 };
    private static final String BAD_IM_DATA2 = "IM_IN::T:<html><body>This is a HTML<b>:message:</b></body></html>";
    /**
     * IM_HEADER3 declares 4 while BAD_IM_DATA3 is 69 characters long, and that string has no colon
     * between the flag and the message.
     */
    private static final byte [] IM_HEADER3 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 4 };
    private static final String BAD_IM_DATA3 = "IM_IN:buffy:T<html><body>This is a HTML<b>:message:</b></body></html>";

    /**
     * Test CHAT_JOIN message
     */
    private static final byte [] CHAT_JOIN_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 25};
    private static final String CHAT_JOIN_DATA1 = "CHAT_JOIN:1:Voodoo Lounge";
    private static final String CHAT_ROOM_ID = "1";
    private static final String CHAT_ROOM_NAME = "Voodoo Lounge";
    /**
     * The bad join strings have a non-numeric room id X, and a room id with no room name.
     */
    private static final String BAD_CHAT_JOIN_DATA1 = "CHAT_JOIN:X:Voodoo Lounge";
    private static final String BAD_CHAT_JOIN_DATA2 = "CHAT_JOIN:1";

    /**
     * Test CHAT_IN message
     */
    private static final byte [] CHAT_IN_HEADER1 = {0x2a, 0x02, 0x00, (byte) 0xff, 0x00, 57};
    private static final String CHAT_IN_DATA1 = "CHAT_IN:1:Jimi:F:I\'m looking thru my belly button window.";
    private static final String CHAT_ROOM_USER = "Jimi";
    private static final String CHAT_IN_MESSAGE = "I\'m looking thru my belly button window.";
    /**
     * BAD_CHAT_IN_DATA1 stops after the username, with no whisper flag and no message.
     */
    private static final String BAD_CHAT_IN_DATA1 = "CHAT_IN:1:Jimi";


    public void testGoodSignonReply()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader signonHdr = new FlapHeader(SIGN_ON_HEADER1);
        TocMessage msg = TocMessageFactory.parse(signonHdr, SIGN_ON_DATA1);

        Assert.assertTrue(msg instanceof TocSignonReplyMsg);
        // This assertion fixes the sign-on reply's type code at 2.
        Assert.assertEquals(msg.getType(), 2);
    }

    public void testBadSignonReply()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader signonHdr = new FlapHeader(SIGN_ON_HEADER1);

        try {
            TocMessageFactory.parse(signonHdr, BAD_SIGN_ON);
            // This line is reached only if parse returns normally, and assertTrue(false) then
            // fails the test.
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
    }

    public void testGoodNick()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader nickHdr = new FlapHeader(NICK_HEADER1);
        TocMessage msg = TocMessageFactory.parse(nickHdr, NICK_DATA1);

        Assert.assertTrue(msg instanceof TocNickMsg);
        // This assertion fixes the NICK type code at 4.
        Assert.assertEquals(msg.getType(), 4);
        Assert.assertEquals(((TocNickMsg)msg).getNickname(), NICKNAME1);
    }

    public void testBadNick()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader nickHdr = new FlapHeader(NICK_HEADER1);
        try {
            TocMessageFactory.parse(nickHdr, BAD_NICK);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
    }

    public void testGoodUpdateBuddy()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader buddyHdr = new FlapHeader(BUDDY_HEADER1);
        TocMessage msg = TocMessageFactory.parse(buddyHdr, BUDDY_DATA1);

        Assert.assertTrue(msg instanceof TocUpdateBuddyMsg);
        // Type 6. The expected username, idle time and signon time are the fields of BUDDY_DATA1.
        Assert.assertEquals(msg.getType(), 6);
        Assert.assertEquals(((TocUpdateBuddyMsg)msg).getUsername(), "slash");
        Assert.assertTrue(((TocUpdateBuddyMsg)msg).isOnline());
        Assert.assertTrue(((TocUpdateBuddyMsg)msg).isAvailable());
        Assert.assertEquals(((TocUpdateBuddyMsg)msg).getEvil(), 0);
        Assert.assertEquals(((TocUpdateBuddyMsg)msg).getIdleTime(), 0);
        Assert.assertEquals(((TocUpdateBuddyMsg)msg).getSignonTime(), BUDDY_SIGNON_TIME1);
    }

    public void testBadUpdateBuddy()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader buddyHdr = new FlapHeader(BUDDY_HEADER1);

        try {
            TocMessageFactory.parse(buddyHdr, BAD_BUDDY_DATA1);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
        try {
            TocMessageFactory.parse(buddyHdr, BAD_BUDDY_DATA2);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
        try {
            TocMessageFactory.parse(buddyHdr, BAD_BUDDY_DATA3);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
    }

    public void testGoodConfig()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader configHeader = new FlapHeader(CONFIG_HEADER1);
        TocMessage msg = TocMessageFactory.parse(configHeader, CONFIG_DATA1);

        Assert.assertTrue(msg instanceof TocConfigMsg);
        // Only the class and type code 3 are checked; the config entries themselves are not
        // inspected.
        Assert.assertEquals(msg.getType(), 3);
    }

    public void testError()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader errorHeader = new FlapHeader(ERROR_HEADER1);
        TocMessage msg = TocMessageFactory.parse(errorHeader, ERROR_DATA1);

        Assert.assertTrue(msg instanceof TocErrorMsg);
        Assert.assertEquals(msg.getType(), 7);
        // Code 980 with no argument maps to the login-failure text.
        Assert.assertEquals(((TocErrorMsg)msg).getMessage(), ERR_BAD_LOGIN);
    }

    public void testErrorArg()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader errorHeader = new FlapHeader(ERROR_HEADER2);
        TocMessage msg = TocMessageFactory.parse(errorHeader, ERROR_DATA2);

        Assert.assertTrue(msg instanceof TocErrorMsg);
        Assert.assertEquals(msg.getType(), 7);
        // Code 950 with argument Space yields the chat-unavailable text with Space inserted.
        Assert.assertEquals(((TocErrorMsg)msg).getMessage(), ERR_CHAT_UNAVAIL);
    }

    public void testErrorArg2()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader errorHeader = new FlapHeader(ERROR_HEADER2);
        TocMessage msg = TocMessageFactory.parse(errorHeader, ERROR_DATA3);

        Assert.assertTrue(msg instanceof TocErrorMsg);
        Assert.assertEquals(msg.getType(), 7);
        // Code 989 puts its argument, Today, at the end of the text.
        Assert.assertEquals(((TocErrorMsg)msg).getMessage(), ERR_UNKNOWN_SIGNON);
    }

    public void testErrorArg3()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader errorHeader = new FlapHeader(ERROR_HEADER2);
        TocMessage msg = TocMessageFactory.parse(errorHeader, ERROR_DATA4);

        Assert.assertTrue(msg instanceof TocErrorMsg);
        Assert.assertEquals(msg.getType(), 7);
        // Code 901 puts its argument, Linus, at the start of the text.
        Assert.assertEquals(((TocErrorMsg)msg).getMessage(), ERR_BUDDY_UNAVAIL);
    }

    public void testErrorBadValue()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader errorHeader = new FlapHeader(ERROR_HEADER1);
        TocMessage msg = TocMessageFactory.parse(errorHeader, ERROR_DATA5);

        Assert.assertTrue(msg instanceof TocErrorMsg);
        Assert.assertEquals(msg.getType(), 7);
        // Code 000 yields the generic processing-error text.
        Assert.assertEquals(((TocErrorMsg)msg).getMessage(), PROC_ERROR);
    }

    public void testImIn()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader imHeader = new FlapHeader(IM_HEADER1);
        TocMessage msg = null;

        msg = TocMessageFactory.parse(imHeader, IM_DATA1);

        Assert.assertTrue(msg instanceof TocImInMsg);
        Assert.assertEquals(msg.getType(), 5);
        String username = ((TocImInMsg)msg).getUsername();
        Assert.assertEquals(username, IM_USER);
        String message = ((TocImInMsg)msg).getMessage();
        // The whole HTML message, colons included, must come back intact, so parsing may split
        // only up to the third colon.
        Assert.assertEquals(message, IM_MESSAGE1);
    }

    public void testBadImIn1()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader imHdr = new FlapHeader(IM_HEADER1);

        try {
            TocMessageFactory.parse(imHdr, BAD_IM_DATA1);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
    }

    public void testBadImIn2()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader imHdr = new FlapHeader(IM_HEADER2);

        try {
            TocMessageFactory.parse(imHdr, BAD_IM_DATA2);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
    }

    public void testBadImIn3()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader imHdr = new FlapHeader(IM_HEADER3);

        try {
            TocMessageFactory.parse(imHdr, BAD_IM_DATA3);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
    }

    public void testChatJoin()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader imHeader = new FlapHeader(CHAT_JOIN_HEADER1);
        TocMessage msg = null;

        msg = TocMessageFactory.parse(imHeader, CHAT_JOIN_DATA1);

        Assert.assertTrue(msg instanceof ChatJoinMsg);
        // The room id is returned as the string "1", not as a number.
        Assert.assertEquals(msg.getType(), 9);
        String roomId = ((ChatJoinMsg)msg).getChatId();
        String roomName = ((ChatJoinMsg)msg).getChatRoomname();
        Assert.assertEquals(roomId, CHAT_ROOM_ID);
        Assert.assertEquals(roomName, CHAT_ROOM_NAME);
    }

    public void testBadChatJoin1()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader imHdr = new FlapHeader(CHAT_JOIN_HEADER1);

        try {
            TocMessageFactory.parse(imHdr, BAD_CHAT_JOIN_DATA1);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
        try {
            TocMessageFactory.parse(imHdr, BAD_CHAT_JOIN_DATA2);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
    }

    public void testChatIn()
        throws BadFlapHeaderException, BadTocMessageException {

        FlapHeader imHeader = new FlapHeader(CHAT_IN_HEADER1);
        TocMessage msg = null;

        msg = TocMessageFactory.parse(imHeader, CHAT_IN_DATA1);

        Assert.assertTrue(msg instanceof ChatInMsg);
        // Type code 10. The F flag must give a whisper value of false.
        Assert.assertEquals(msg.getType(), 10);
        String roomId = ((ChatInMsg)msg).getChatId();
        String user = ((ChatInMsg)msg).getUsername();
        boolean whisper = ((ChatInMsg)msg).getWhisper();
        String message = ((ChatInMsg)msg).getMessage();
        Assert.assertEquals(roomId, CHAT_ROOM_ID);
        Assert.assertEquals(user, CHAT_ROOM_USER);
        Assert.assertFalse(whisper);
        Assert.assertEquals(message, CHAT_IN_MESSAGE);
    }

    public void testBadChatIn()
        throws BadFlapHeaderException, BadTocMessageException {

        // This test reuses CHAT_JOIN_HEADER1, whose length is 25, with the 14-character
        // BAD_CHAT_IN_DATA1.
        FlapHeader imHdr = new FlapHeader(CHAT_JOIN_HEADER1);

        try {
            TocMessageFactory.parse(imHdr, BAD_CHAT_IN_DATA1);
            Assert.assertTrue(false);
        } catch (BadTocMessageException e) {
            Assert.assertTrue(true);
        }
    }
}
