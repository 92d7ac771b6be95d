/*
 * Parses an incoming buddy-status update from its colon-separated text into named fields, checking
 * its length against the FLAP header and its field count. The constructor does all the validation
 * and throws BadTocMessageException, so a caller gets either a fully populated message or an
 * exception. The numeric fields stay as strings until a getter parses them. The online and
 * availability flags are also read only when asked for.
 */
package com.pelnono.platform.chat.toc;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** UPDATE_BUDDY message.
 *  In:  UPDATE_BUDDY:<username>:<online T|F>:<evil>:<signon time>:
 *       <idle time>:<unavail flags U|UU>
 *  UPDATE_BUDDY2 carries one more field at the end.
 */

class TocUpdateBuddyMsg extends TocMessage {

  // class variables
  private static final String BAD_ONLINE_MESSAGE =
      "ChatProvider(UPDATE_BUDDY): online is not T or F - ";
  private static final String BAD_EVIL_MESSAGE =
      "ChatProvider(UPDATE_BUDDY): evil amount is not a number - ";
  private static final String BAD_SIGNON_MESSAGE =
      "ChatProvider(UPDATE_BUDDY): signon time is not a number - ";
  private static final String BAD_IDLE_MESSAGE =
      "ChatProvider(UPDATE_BUDDY): idle time is not a number - ";
  private static final String BAD_LEN_MESSAGE =
      "ChatProvider(UPDATE_BUDDY): header data len doesn't match data packet len - ";

  private static int MSG_TOKENS = 7;


  private static Log log = LogFactory.getLog("com.pelnono.platform.chat");

  // instance variables
  private String username;
  private String online;
  private String evil;
  private String signon;
  private String idle;
  private String status;

  /** Constructor.
   *  @param header FlapHeader message header.
   */
  TocUpdateBuddyMsg(FlapHeader header, String data) throws
      BadTocMessageException {

    this.header = header;
    this.data = data;

    // The header's declared payload length must equal the string length: a header claiming 40 with
    // a 38-character string is rejected before any tokenizing.
    if (header.getLength() != data.length()) {
      throw new BadTocMessageException(BAD_LEN_MESSAGE + toString());
    }

    StringTokenizer tk = new StringTokenizer(data, ":");

    // StringTokenizer skips empty fields, so "a::b" yields two tokens and an empty field fails
    // this count. The second variant passes with eight tokens, and its extra last token is never
    // read below.
    if (tk.countTokens() != MSG_TOKENS + (data.startsWith(UPDATE_BUDDY2_CMD) ? 1 : 0)) {
      throw new BadTocMessageException(INVALID_MESSAGE +
          toString());
    }

    tk.nextToken(); // remove "UPDATE_BUDDY"

    username = tk.nextToken();
    online = tk.nextToken();
    evil = tk.nextToken();
    signon = tk.nextToken();
    idle = tk.nextToken();
    status = tk.nextToken();
    // Both variants get the same type.
    type = UPDATE_BUDDY;
  }

  //````````
  // getEvil
  //````````
  int getEvil() {
    try {
      // On non-numeric text the whole message is logged and 0 is returned, so a caller can't tell
      // a real 0 from a bad field; the other two getters work the same way.
      return Integer.parseInt(evil);
    } catch (NumberFormatException e) {
      log.error(BAD_EVIL_MESSAGE + data);
    }

    return 0;
  }

  //``````````````
  // getIdleTime
  //``````````````
  int getIdleTime() {
    try {
      return Integer.parseInt(idle);
    } catch (NumberFormatException e) {
      log.error(BAD_IDLE_MESSAGE + data);
    }

    return 0;
  }

  //``````````````
  // getSignonTime
  //``````````````
  int getSignonTime() {
    try {
      return Integer.parseInt(signon);
    } catch (NumberFormatException e) {
      log.error(BAD_SIGNON_MESSAGE + data);
    }

    return 0;
  }

  //``````````````
  // getUsername
  //``````````````
  String getUsername() {
    return username;
  }

  //```````````````
  // isAvailable
  //```````````````
  boolean isAvailable() {

    // Only a three-character status ending in U, such as " UU", means unavailable; " U" or "UU"
    // returns true.
    if ((status.length() == 3) & (status.endsWith("U"))) {
      return false;
    }

    return true;
  }

  //````````
  // isOnline
  //````````
  boolean isOnline() {

    // The comparison is case-sensitive: "t" falls through, is logged and counts as offline.
    if (online.equals("T")) {
      return true;
    }

    if (online.equals("F")) {
      return false;
    }

    log.error(BAD_ONLINE_MESSAGE + data);

    return false;
  }

  //``````````````
  // makeData
  // Put the UPDATE_BUDDY message together.
  //``````````````
  private String makeData() {

    StringBuffer outStr = new StringBuffer();

    outStr.append(UPDATE_BUDDY_CMD);
    outStr.append(":");
    outStr.append(online);
    outStr.append(":");
    outStr.append(evil);
    outStr.append(":");
    outStr.append(signon);
    outStr.append(":");
    outStr.append(idle);
    outStr.append(":");
    outStr.append(status);

    return outStr.toString();
  }
}
