package com.pelnono.platform.chat.toc;

/**
 * Signoff frame (type 1). It carries only the FLAP header given by the caller and has no data.
 */
class TocSignoffFrameMsg extends TocMessage {

	// *************************************************************
	// CONSTRUCTORS

	/**
	 * Create a no argument constructor that is private so that this object
	 * cannot be instantiated without first specifying a valid FLAP header (or
	 * any header attributes). This is another constructor overloading technique
	 * for forcing any deriving objects to define their own constructors
	 * correctly.
	 */
	private TocSignoffFrameMsg() {
	}

	/**
	 * Create a TocSignoffMsg with the header specified and no data (since there
	 * is no data for the signoff message)
	 * 
	 * @param header
	 *            The FlapHeader to include in this message.
	 * @exception
	 *            BadTocMessageException Thrown if there is an error in creating
	 *            this message.
	 */
	TocSignoffFrameMsg(FlapHeader header) throws BadTocMessageException {

		super();

		// The header is stored as given. If it is null, toString throws NullPointerException.
		this.header = header;
		type = SIGNOFF_FRAME;
	}

	// ************************************************************
	// PUBLIC INSTANCE METHODS

	/** Override Object.toString(). */
	public String toString() {

		// Only the header is printed, since this frame carries no data.
		StringBuffer outStr = new StringBuffer();

		// Add the header string representation to our output.
		outStr.append(header.toString());

		return (outStr.toString());
	}
}
