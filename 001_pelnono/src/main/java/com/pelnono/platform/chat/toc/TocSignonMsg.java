package com.pelnono.platform.chat.toc;

/**
 * Outbound toc_signon message (type 19). The fields are separated by spaces and the body ends with
 * a NUL.
 */
class TocSignonMsg extends TocMessage {
  // *************************************************************
  // CLASS DATA
  private static final String LANGUAGE = "english";
  /**
   * The quotes are part of the value, so the spaced version string goes out as one quoted token.
   */
  private static final String VERSION = "\"TOC Client 1.0\"";
  private static final String AUTH_HOST = "login.oscar.aol.com";
  private static final String AUTH_PORT = "5190";

  // Member vars.
  private String username;
  private String password;

  TocSignonMsg(String username, String password) {
    super();
    this.username = username;
    this.password = password;
    type = TOC_SIGNON;

    data = makeSignonData();
    header = new FlapHeader(FlapHeader.DATA_FRAME, 0, (short) data.length());
  }

  /**
   * Create a TocSignonMsg with the header and data specified.
   * 
   * @param header
   *          The FlapHeader to include in this message.
   * @param data
   *          Contents of the frame.
   * @exception BadTocMessageException
   *              Thrown if there is an error in creating this message.
   */
  TocSignonMsg(FlapHeader header, String data) throws BadTocMessageException {
    super();
    this.header = header;
    this.data = data;
    this.type = TOC_SIGNON;
  }

  private String makeSignonData() {
    StringBuffer outStr = new StringBuffer();

    outStr.append(TOC_SIGNON_CMD);
    outStr.append(" ");
    outStr.append(AUTH_HOST);
    outStr.append(" ");
    outStr.append(AUTH_PORT);
    outStr.append(" ");
    // Username and password are appended unquoted. A space inside either would split the field,
    // and a null would append "null".
    outStr.append(username);
    outStr.append(" ");
    outStr.append(password);
    outStr.append(" ");
    outStr.append(LANGUAGE);
    outStr.append(" ");
    outStr.append(VERSION);
    outStr.append("\0");

    return outStr.toString();
  }
}
