package com.pelnono.platform.chat.toc;

/**
 * This class represents a toc_init_done TOC 1.0 message;
 * 
 * The format of the data received is as follows:
 * 
 * toc_init_done
 */
class TocInitDoneMsg extends TocMessage {
	/**
	 * The zero parameter constructor. Used to send the message to initialize
	 * the connection.
	 */
	TocInitDoneMsg() {
		type = TocMessage.TOC_INIT_DONE;
		data = makeData();
		// frame type 2 is a data frame
		header = new FlapHeader(FlapHeader.DATA_FRAME, 0 /* don't care about seqnum */,
				(short) data.length());
	}

	/**
	 * Constructor that inits the object based on the parameters passed to it.
	 * Used to parse incoming messages.
	 * 
	 * @param header
	 *            the Flap header that was just read
	 * @param data
	 *            the remainder of the message
	 */
	TocInitDoneMsg(FlapHeader header, String data) {
		this.header = header;
		this.data = data;
		type = TocMessage.TOC_INIT_DONE;
	}

	/**
	 * This method constructs the data portion of the message;
	 * 
	 * @return String the data portion of the message
	 */
	private String makeData() {
		StringBuffer outStr = new StringBuffer();
		outStr.append(TocMessage.TOC_INIT_DONE_CMD);
		outStr.append("\u0000");

		return outStr.toString();
	}
}
