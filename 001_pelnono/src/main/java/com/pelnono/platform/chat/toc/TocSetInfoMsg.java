package com.pelnono.platform.chat.toc;

/**
 * Outbound toc_set_info message (type 36) that always carries the fixed INFO_STR text.
 */
class TocSetInfoMsg extends TocMessage {

	// **************************************************************** CLASS
	// DATA

	private static final String INFO_STR = "This is a TOC client";

	// ******************************************************** PACKAGE
	// CONSTRUCTORS

	/**
	 * Create an outbound set info message.
	 */
	TocSetInfoMsg() {

		super();

		type = TOC_SET_INFO;
		data = makeData();
		// Here data is "toc_set_info This is a TOC client\0", which is 12 + 1 + 20 + 1 = 34
		// characters.
		header = new FlapHeader(FlapHeader.DATA_FRAME, 0, (short) data
				.length());
	}

	// ***************************************************************
	// PRIVATE INSTANCE METHODS

	/**
	 * Formatting helper method.
	 * 
	 * @return String containing formatted persistent info data.
	 */
	private String makeData() {

		StringBuffer outStr = new StringBuffer();

		// Build message data, starting with the command.
		outStr.append(TOC_SET_INFO_CMD);
		outStr.append(" ");
		outStr.append(INFO_STR);
		outStr.append("\0");

		return outStr.toString();
	}
}
