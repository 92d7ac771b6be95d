package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

/**
 * The message parses an inbound sign on request frame.
 */
class TocSignonFrameMsg extends TocMessage {
  /**
   * Eight bytes come before the username: version (0-3), tlv (4-5) and len (6-7).
   */
  private static int BASE_FRAME_LEN = 8;
  private String username = null;
  /**
   * These are the defaults for outbound frames. Inbound parsing overwrites them per instance.
   */
  private byte[] version = { 0x00, 0x00, 0x00, 0x01 };
  private byte[] tlv = { 0x00, 0x01 };
  private byte[] len = { 0x00, 0x00 };

  /**
   * Create a no argument constructor that is private so that this object cannot be instantiated without first specifying a valid FLAP header (or any header
   * attributes). This is another constructor overloading technique for forcing any deriving objects to define their own constructors correctly.
   */
  private TocSignonFrameMsg() {
  }

  /**
   * Create a TocSignonFrameMsg with the header and data specified.
   * 
   * @param header
   *          The FlapHeader to include in this message.
   * @param data
   *          Contents of the frame.
   * @exception BadTocMessageException
   *              Thrown if there is an error in creating this message.
   */
  TocSignonFrameMsg(FlapHeader header, String data) throws BadTocMessageException {
    super();

    this.header = header;
    this.data = data;
    this.type = SIGNON_FRAME;

    // Take the data and pull us apart: version, tlv, len and username.

    byte[] dataBytes = data.getBytes();
    if (dataBytes.length < 4) { throw new BadTocMessageException("Sign on frame is shorter than 4 bytes."); }
    version[0] = dataBytes[0];
    version[1] = dataBytes[1];
    version[2] = dataBytes[2];
    version[3] = dataBytes[3];

    // We're limited to a signon by the client.
    if (dataBytes.length >= 9) {
      tlv[0] = dataBytes[4];
      tlv[1] = dataBytes[5];

      len[0] = dataBytes[6];
      len[1] = dataBytes[7];

      // The username is every byte after offset 8. The len field is not checked against it.
      int userLen = dataBytes.length - BASE_FRAME_LEN;

      byte[] userBytes = new byte[userLen];

      for (int i = 0; i < userLen; i++) {
        userBytes[i] = dataBytes[i + 8];
      }
      this.username = new String(userBytes);
    }
  }

  /**
   * Create a TocSignonFrameMsg with the username specified.
   * 
   * @param username
   *          String containing AOL username or AIM chat handle.
   */
  TocSignonFrameMsg(String username) {
    super();

    this.username = username;
    type = SIGNON_FRAME;
    data = makeData();
    header = new FlapHeader(FlapHeader.SIGNON_FRAME, 0, (short) data.length());
  }

  /**
   * Helper to format outgoing message data.
   * 
   * @return String containing message's string data.
   */
  private String makeData() {
    // A null or empty username yields only the 4 version bytes.
    if (username == null || username.length() <= 0) { return new String(version); }

    int dataLen = username.length() + BASE_FRAME_LEN;
    byte[] lenField = new byte[2];
    StringBuffer result = new StringBuffer(dataLen);

    // Big-endian 16-bit length. For example, "demouser1" (9 chars) gives 0x00 0x09. Lengths over
    // 65535 keep only the low 16 bits.
    lenField[0] = (byte) ((username.length() >> 8) & 0xFF);
    lenField[1] = (byte) (username.length() & 0xFF);
    result.append(new String(version));
    result.append(new String(tlv));
    result.append(new String(lenField));
    result.append(username);

    return result.toString();
  }

  /** Override Object.toString(). */
  public String toString() {
    StringBuffer outStr = new StringBuffer();

    outStr.append(header.toString());
    outStr.append(" ");

    outStr.append("0x");
    outStr.append(AsciiHex.toAsciiHex(version));

    // A 5 to 8 byte inbound frame also takes this branch. It prints the default tlv and len with a
    // null username.
    if (data.length() > 4) {
      outStr.append(" ");
      outStr.append("0x");
      outStr.append(AsciiHex.toAsciiHex(tlv));

      outStr.append(" ");
      outStr.append("0x");
      outStr.append(AsciiHex.toAsciiHex(len));
      outStr.append(" ");
      outStr.append(username);
    }

    return outStr.toString();
  }
}
