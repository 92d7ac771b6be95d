/*
 * Static helpers for a colon-delimited text chat protocol: they backslash-escape outgoing message
 * text, join user names into a space-prefixed list, fold screen names to lowercase, split server
 * responses into fields, and encode a password by XOR against a fixed repeating byte key followed
 * by hex output. The escape bitmap is filled once in the static initializer, before any method can
 * read it. Nothing is changed after class initialization, so the methods can be called in any
 * order.
 */
package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TocUtils {

    /**
     * Key cycled by roastPassword; byte i of the password uses entry i % 7, so longer passwords
     * wrap back to the start of the key.
     */
    private static final byte[] roastBytes = { 
      0x54, 0x69, 0x63, 0x2f, 0x54, 0x6f, 0x63 
    };    

    static final String BACKSLASH_CHAR = "\\";
    static final String BUDDY_PREFIX = "b";
    static final String COLON = ":";
    static final String CR = "\n";
    static final String DENY_PREFIX = "d";
    static final String FALSE_CHAR = "F";
    static final String GROUP_PREFIX = "g";
    static final String HEX_PREFIX = "0x";
    static final String LEFT_BRACKET = "{";
    static final String LF = "\n";
    static final String NULL_TERMINATOR = "0x00";
    static final String NULL_CHAR = "\0";
    static final String OSCAR_ADMIN = "A";
    static final String OSCAR_NORMAL = "O";
    static final String OSCAR_UNCONFIRMED = "U";
    static final String PERMIT_PREFIX = "p";
    static final String PERMIT_MODE_PREFIX = "m";
    static final String QUOTE = "\"";
    static final String RIGHT_BRACKET = "}";
    static final String SPACE = " ";
    static final String TRUE_CHAR = "T";
    static final String UNAVAILABLE_CHAR = "U";

    static final int PERMIT_ALL = 1;
    static final int DENY_ALL = 2;
    static final int PERMIT_SOME = 3;
    static final int DENY_SOME = 4;

    private static Log log = LogFactory.getLog("com.pelnono.platform.chat");

    /**
     * Indexed by character code; only the characters set in the initializer below are true.
     * BitSet.get returns false for any unset index, so codes above 255 are never escaped.
     */
    private static BitSet needsEscape = new BitSet(256);

    /**
     * Set up a bitmap to test the need for escaping certain
     * characters.
     */
    static {
        needsEscape.set('"');
        needsEscape.set('\'');
        needsEscape.set('(');
        needsEscape.set(')');
        needsEscape.set('[');
        needsEscape.set(']');
        needsEscape.set('{');
        needsEscape.set('}');
        needsEscape.set('$');
        needsEscape.set('\\');
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private TocUtils() {}

    /**
     * Copies the input character by character and puts a backslash before each one marked in
     * needsEscape, so a(b$ becomes a\(b\$. The buffer is sized to the input length only as a
     * starting capacity; it grows as escapes are added. A null message throws NullPointerException
     * at message.length().
     */
    static String encodeMessage(String message) {
        StringBuffer outBuffer = new StringBuffer(message.length());

        for (int i = 0; i < message.length(); i++) {
            int tmpChar = message.charAt(i);
            if (needsEscape.get(tmpChar)) {
                outBuffer.append(BACKSLASH_CHAR);
                outBuffer.append((char) tmpChar);
            }
            else {
                outBuffer.append((char) tmpChar);
            }
        }

        return outBuffer.toString();
    }

    /**
     * Puts a space before every name, so {"a", "b"} gives " a b" and an empty array gives the
     * empty string.
     */
    static String formatUsers(String [] users) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < users.length; i++) {
            result.append(SPACE);
            result.append(users[i]);
        }
        return result.toString();
    }

    /**
     * With more than one space-separated token, the tokens are lowercased and joined with no
     * spaces, so "Joe Smith" becomes "joesmith". With one token or none, the whole string is only
     * lowercased and keeps any outer spaces, so " Joe" becomes " joe".
     */
    public static String normalize(String username) {
        StringBuffer result = new StringBuffer(username.length());
        StringTokenizer tk = new StringTokenizer(username, SPACE);
        String tmp = null;

    if (tk.countTokens() > 1) {
      while (tk.hasMoreTokens()) {
        tmp = tk.nextToken();
        result.append(tmp.toLowerCase());
      }
    }
        else {
            result.append(username.toLowerCase());
    }

        return result.toString();
    }

    /**
     * Parse an OSCAR server message.  Many servers messages or
     * responses are basically a series of fields delimited by colon
     * characters.  Some contain extra info at the end, which is
     * treated as a single field.
     * 
     * @param data the raw message
     * @param required the number of required fields
     * @returns the list of fields extracted from the message
     */
    static List parseServerMsg(String data, int required) 
       throws BadTocMessageException {
        List result = new ArrayList();
        String token = null;
        int colonIndex = data.indexOf(COLON);
        
        int i = 0;
       
        // Takes up to required colon-terminated tokens and drops the first one, the command. For
        // example, "CMD:a:b:rest" with required 3 consumes CMD, a and b, adds a and b here, and
        // leaves "rest" for the tail step.
        while ( i < required && colonIndex != -1 ) {
            token = data.substring(0, colonIndex);
            
            // first token is just the command, so throw it away
            if (i > 0) {
               if ( log.isDebugEnabled() ) {
                   log.debug("Adding token - " + token);
               }
               result.add(token);
            }
            data = data.substring(colonIndex + 1);
            colonIndex = data.indexOf(COLON);
            i++;
        }
 
        // The loop ended early on a missing colon. For example, "CMD:a" with required 3 stops at i
        // = 1 and throws.
        if (i < required) {
            throw new BadTocMessageException(
               "Incorrect number of message fields - " + data);
        }

        // Everything after the last consumed colon becomes one field, including any further
        // colons. An empty tail adds nothing, so "CMD:a:" with required 2 yields only [a].
        if (data.length() > 0) {
            token = data;
            result.add(token);
            if ( log.isDebugEnabled() ) {
                log.debug("Adding token - " + token);
            }
        }

        return result;
    }

    /**
     * Password encoding used for TOC login.
     */
    static String roastPassword(String password) {
        // Starting capacity is two characters per password byte plus the two-character prefix; the
        // buffer can still grow.
        StringBuffer result = new StringBuffer(2*password.length() + 2);
        // The bytes come from the platform default charset, so the byte count and values of
        // non-ASCII passwords depend on that charset.
        byte[] passwd = password.getBytes();
        result.append(HEX_PREFIX);

        int roastIndex;
        String hexChar;

        for (int i = 0; i < passwd.length; i++) {
            roastIndex = i % roastBytes.length;
            // Each password byte is XORed with the key byte at the same position modulo the key
            // length, and the resulting int is rendered by AsciiHex.toAsciiHex.
            hexChar = AsciiHex.toAsciiHex(passwd[i] ^ roastBytes[roastIndex]);
            result.append(hexChar);
        }

        return result.toString();
    }

}
