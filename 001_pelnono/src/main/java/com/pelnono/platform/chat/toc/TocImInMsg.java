package com.pelnono.platform.chat.toc;

/**
 * This class represents an IM_IN TOC 1.0 message;
 * 
 * The format of the data received is as follows:
 * 
 * IM_IN:<screen name>:<auto reply T/F>:<message>
 */
class TocImInMsg extends TocMessage {
	private static final String BAD_AUTO_MESSAGE = "IM_IN contains invalid auto-reply flag - ";
	private static final String BAD_USERNAME_MESSAGE = "IM_IN contains invalid username - ";

	private boolean autoReply;
	private String message;
	private String username;

	/**
	 * @param header
	 *            the Flap header for this message
	 * @param data
	 *            the string of TOC data for this message
	 * @exception BadTocMessageException
	 *                thrown if the data portion of this message is not properly
	 *                formatted
	 */
	TocImInMsg(FlapHeader header, String data) throws BadTocMessageException {
		this.header = header;
		this.data = data;
		// grab the correct number of colons...
		int numColons = 0;

		// All three IM_IN variants reach this constructor. numColons counts the colons before the
		// message, including the one after the command word.
		if (data.startsWith(TocMessage.IM_IN_ENC2_CMD)) {
			numColons = 9;
		} else if (data.startsWith(TocMessage.IM_IN2_CMD)) {
			numColons = 4;
		} else {
			numColons = 3;
		}

		// Skip the command word. The screen name runs from here to the next colon.
		int colonIndex = data.indexOf(":");
		String remainder = data.substring(colonIndex + 1);
		colonIndex = remainder.indexOf(":");

		// get the screen name
		username = remainder.substring(0, colonIndex);

		// verify the screen name
		if ((username == null) || (username.length() <= 0)) {
			throw new BadTocMessageException(BAD_USERNAME_MESSAGE + data);
		}

		// grab the auto reply flag...
		char autoStr = remainder.charAt(colonIndex + 1);

		// The flag is the one character after the name's colon. For example, "bob:F:hi" has its
		// colon at 3 and the flag at 4.
		if (autoStr == 'T') {
			autoReply = true;
		} else if (autoStr == 'F') {
			autoReply = false;
		} else {
			// looks like something failed...
			throw new BadTocMessageException(BAD_AUTO_MESSAGE);
		}
		// The flag must be followed by the colon that opens the next field.
		if (!remainder.startsWith(":", colonIndex + 2)) {
			throw new BadTocMessageException(BAD_AUTO_MESSAGE);
		}

		// increment past the colon and the T/F indication
		colonIndex += 2;

		// The extra fields of the longer variants are skipped, not kept. For "IM_IN2:bob:F:T:hi"
		// the index moves from 5 to 7 and the message is "hi". For plain IM_IN the loop does not
		// run, and any colons inside the message are kept.
		for (int i = 3; i < numColons; i++) {
			colonIndex = remainder.indexOf(":", colonIndex + 1);
		}

		// Grab the message part..
		message = remainder.substring(colonIndex + 1);
		// The variant is not recorded; all three report IM_IN.
		type = IM_IN;
	}

	/**
	 * This method returns the auto reply flag;
	 * 
	 * @return boolean true if the message is an auto reply
	 */
	boolean getAutoReply() {
		return autoReply;
	}

	/**
	 * This method returns the message;
	 * 
	 * @return String the message
	 */
	String getMessage() {
		return message;
	}

	/**
	 * This method returns the username;
	 * 
	 * @return String the screen name
	 */
	String getUsername() {
		return username;
	}

	/**
	 * This method constructs the data portion of the message;
	 * 
	 * @return String the data portion of the message
	 */
	private String makeData() {
		// This always writes the three-field IM_IN form, whichever variant was parsed.
		StringBuffer outStr = new StringBuffer();
		outStr.append(TocMessage.IM_IN_CMD);
		outStr.append(":");
		outStr.append(username);
		outStr.append(":");

		if (autoReply) {
			outStr.append("T");
		} else {
			outStr.append("F");
		}

		outStr.append(":");
		outStr.append(message);

		return outStr.toString();
	}
}
