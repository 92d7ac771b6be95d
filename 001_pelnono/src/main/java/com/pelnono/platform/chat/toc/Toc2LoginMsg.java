package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.Roaster;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>TOC2_LOGIN</code> message is a replacement for the <code>toc
 * signon</code> message which went away in TOC2. This message is used to login
 * to the TOC server.
 */
class Toc2LoginMsg extends TocMessage {
    // some TOC2 related constants
    private static final String LANGUAGE = "English";
    private static final String VERSION = "\"naim:0.11.7.4-jw4:contact help@vendor.example\"";
    private static final String AUTH_HOST = "login.oscar.aol.com";
    private static final String AUTH_PORT = "29999";
    private static final String COUNTRY = "US";

    // fields of unknown meaning
    private static final String CLIENT_CODE = "160";
    private static final String UNKNOWN_FIELDS = "3 0 30303 -kentucky -utf8 -preakness";

    // logging info
    private static Log log = LogFactory.getLog("com.pelnono.platform.chat");

    // now it's time to create some member variables
    private String username;
    private String password;
    private String magicNumber;

    /**
     * The constructor for this client taking into account that the password
     * has been roasted by the client and the magic number will
     * need to be generated. Note that the data variable is set equal to
     * the reference returned by method call - normally it would be
     * considered bad OO style to have a consturctor call a private method
     * to initialize a variable, but since the method is private no one can
     * overide the information, thus, it will be safe.
     * <p/>
     * The class uses the two passed in parameters, <code>username</code> and
     * <code>password</code>, to create the <code>signon</code> message
     * needed on connect to the TOC server.  The username should be a valid
     * AIM username, and the password should be the roasted password.
     *
     * @param username a valid AIM username.
     * @param password the roasted password.
     */
    Toc2LoginMsg(String username, String password) {
        this.username = username;
        this.password = password;

        makeMagicNumber();

        type = TOC2_LOGIN;
        data = makeSignonData();
        header = new FlapHeader(FlapHeader.DATA_FRAME, 0, (short) data.length());
    }

    /**
     * This constructor is used to generate a TOC2_SIGNON message from the
     * output of the TOC server.
     *
     * @param header the FLAP header from the server output.
     * @param data   the data of the TOC message from the server output.
     */
    Toc2LoginMsg(FlapHeader header, String data) throws BadTocMessageException {
        // header and data
        this.header = header;
        this.data = data;
        type = TOC2_LOGIN;
    }

    /**
     * Creates the TOC2 magic number from the first letter of the username
     * and the first letter of the unroasted password.
     */
    private void makeMagicNumber() {
        char firstUserChar = username.charAt(0);
        char firstPasswordChar = Roaster.unRoast(password).charAt(0);

        // get 1st char of username to lowercase, subtract 'a' and add 1
        int sn = Character.toLowerCase(firstUserChar) - 'a' + 1;

        // grab the first char of the unroasted pw, lower it, subtract 'a' and add 1
        log.debug("sn is - " + sn);
        int pw = Character.toLowerCase(firstPasswordChar) - 'a' + 1;

        int a = sn * 7696 + 738816;
        int b = sn * 746512;
        int c = pw * a;

        int magicInt = c - a + b + 71665152;

        // set the magic number member variable
        magicNumber = Integer.toString(magicInt);

        // do some debug output, without anything derived from the password
        log.debug("magicNumber called; 1st user char is: " + firstUserChar);
    }

    /**
     * The private method <code>makeSignonData</code> simply takes the data and
     * creates the message body for the <code>SIGNON</code> command.
     */
    private String makeSignonData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(TOC2_LOGIN_CMD);
        outStr.append(" ");
        outStr.append(AUTH_HOST);
        outStr.append(" ");
        outStr.append(AUTH_PORT);
        outStr.append(" ");
        outStr.append("\"" + username + "\"");
        outStr.append(" ");
        outStr.append("0x" + password.substring(2).toUpperCase());
        outStr.append(" ");
        outStr.append(LANGUAGE);
        outStr.append(" ");
        outStr.append(VERSION);
        outStr.append(" ");
        outStr.append(CLIENT_CODE);
        outStr.append(" ");
        outStr.append(COUNTRY);
        outStr.append(" ");
        outStr.append("\"\""); // blank - unknown
        outStr.append(" ");
        outStr.append("\"\"");
        outStr.append(" ");
        outStr.append(UNKNOWN_FIELDS);
        outStr.append(" ");
        outStr.append(magicNumber);
        // add null unicode character -
        // needed by TOC server as final 0x00 byte
        // in packet
        outStr.append("\u0000");

        return outStr.toString();
    }
}
