package com.pelnono.platform.chat.toc;

import java.util.StringTokenizer;

/**
 * SIGN_ON reply (type 2), whose body is "SIGN_ON:<version>".
 */
class TocSignonReplyMsg extends TocMessage {

  // **************************************************************** CLASS DATA

  private static final int MSG_TOKENS = 2;
  private static final String TOC_VERSION = "1.0";

  // ************************************************************* CONSTRUCTORS

  /**
   * Creates an instance of this class containing the header specified and parsing the data frame specified.
   * 
   * @param data
   *          String containing the data field (goes "SIGN_ON:<TOC_version>" -- e.g. "SIGN_ON:1.0").
   */
  TocSignonReplyMsg(FlapHeader header, String data) throws BadTocMessageException {

    super();

    // Move the data over.
    this.header = header;
    this.data = data;

    // Split the data into its fields.
    StringTokenizer tk = new StringTokenizer(data, ":");

    // Check to ensure that the message has exactly two fields.
    if (tk.countTokens() != MSG_TOKENS) {
      throw new BadTocMessageException(INVALID_MESSAGE + data);
    }

    // If we made it here, then we're a ok.
    type = SIGN_ON_REPLY;
  }

  /**
   * Creates an instance of this class containing the header specified by the caller.
   * 
   * @param header
   *          FlapHeader that will be used to construct this message.
   */
  TocSignonReplyMsg(FlapHeader header) {

    super();

    this.header = header;
    this.data = makeData();
    this.type = SIGN_ON_REPLY;
  }

  /**
   * Static, and always returns "SIGN_ON:1.0".
   */
  static String makeData() {

    StringBuffer outStr = new StringBuffer();

    // Build up our data in the required formatting: SIGN_ON:<TOC_VERSION>
    // (e.g. "SIGN_ON:1.0").
    outStr.append(SIGN_ON_CMD);
    outStr.append(":");
    outStr.append(TOC_VERSION);

    return outStr.toString();
  }
}
