package com.pelnono.platform.chat.toc;

/**
 * This class represents a keepalive TOC 1.0 message;
 * 
 * The format of the data received is as follows: Not much... this is just the
 * keepalive message
 * 
 */
class TocKeepAliveMsg extends TocMessage {
	TocKeepAliveMsg() {
		type = TocMessage.KEEPALIVE;
		data = "\u0000"; // add null ascii character so will have positive
		// length...
		// frame type 5 is a keep alive frame
		header = new FlapHeader(FlapHeader.KEEPALIVE_FRAME, 0, (short) data.length());
	}

	/**
	 * This method returns the human readable representation of the message.
	 * 
	 * @return String the data portion of the message
	 */
	public String toString() {
		return header.toString();
	}
}
