package com.pelnono.platform.chat.toc;

import com.pelnono.platform.util.AsciiHex;

/**
 * The heart of the TOC2 raw message is a FLAP header, which does
 * the following things:
 * <ul>
 * <li>lets the client and server know what kind of data they're expecting
 * <li>this will start with a *
 * <li>it has an 8-bit frame type
 * <li>an 16-bit sequence number
 * <li>an 16-bit or 2-byte length
 * </ul>
 */
final class FlapHeader {
    // a length constant for length validation
    static final int LEN = 6;

    // data frame constants
    static final byte SIGNON_FRAME = 0x01;
    /**
     * Valid frame types run from 0x01 to 0x05; both constructors reject anything outside that
     * range.
     */
    static final byte DATA_FRAME = 0x02;
    static final byte ERROR_FRAME = 0x03;
    static final byte SIGNOFF_FRAME = 0x04;
    static final byte KEEPALIVE_FRAME = 0x05;

    // toString component strings
    private static final String SIGNON_FRAME_STR = " (SIGNON_FRAME) ";
    private static final String DATA_FRAME_STR = " (DATA_FRAME) ";
    private static final String ERROR_FRAME_STR = " (ERROR_FRAME) ";
    private static final String SIGNOFF_FRAME_STR = " (SIGNOFF_FRAME) ";
    private static final String KEEPALIVE_FRAME_STR = " (KEEPALIVE_FRAME) ";
    private static final String SEQNUM_STR = " (seq num) ";
    private static final String SPACE = " ";
    private static final String TOC_START_CHAR = "*";
    private static final String LENGTH_STR = " (len = ";
    private static final String HEX_PREFIX = "0x";
    private static final String RIGHT_PAREN = ")";
    private static final String LEFT_BRACKET = "[";
    private static final String RIGHT_BRACKET = "]";

    /**
     * Layout: '*', frame type, sequence number high and low byte, data length high and low byte.
     * Each instance gets its own array, so setSeqNum never touches another header.
     */
    private byte[] header = {(byte) '*', 0, 0, 0, 0, 0 };

    // Exception messages
    private static final String BAD_TYPE = "messageType must be between 0x01 and 0x05.";
    private static final String BAD_SEQ = "seqNo must be no greater than 65,535.";
    private static final String BAD_LEN = "length must be no greater than 65,535.";

    // error messages
    private static final String BAD_HEADER_LEN = "TOC header must be 6 bytes long.";
    private static final String BAD_FIRST_BYTE = "TOC header must start with 0x2a.";
    private static final String BAD_FRAME_TYPE = "TOC frame type is invalid must be between 0x01 and 0x05.";

    // Not allowed constructor
    private FlapHeader() { }

    /**
     * The constructor keeps a message type, a sequence number, the length
     * of the message block, and makes a FLAP header out of these items.
     * Sequence numbers and lengths above 65,535 are rejected; each is
     * stored as two bytes.
     */
    FlapHeader(byte type, int seqnum, int length) throws IllegalArgumentException {
        // The type is checked first, so a call with several bad values reports the type.
        if ((type < SIGNON_FRAME) || (type > KEEPALIVE_FRAME)) {
            throw new IllegalArgumentException(BAD_TYPE);
        }
        else if (seqnum > 65535) {
            throw new IllegalArgumentException(BAD_SEQ);
        }
        else if (length > 65535) {
            throw new IllegalArgumentException(BAD_LEN);
        }

        header[1] = type;
        // Big-endian split: seqnum 2112 = 0x0840 gives bytes 0x08 and 0x40, and length 13 gives
        // 0x00 and 0x0D.
        header[2] = (byte) ((seqnum >> 8) & 0xFF);
        header[3] = (byte) (seqnum & 0xFF);
        header[4] = (byte) ((length >> 8) & 0xFF);
        header[5] = (byte) (length & 0xFF);
    }

    /**
     * This constructor creates a FLAP header from 6 bytes of input.
     * It's mostly used to create a header after receiving one from
     * the server via our input stream.
     */
    FlapHeader(byte[] header) throws BadFlapHeaderException {
        // Checked in order of length, start byte, then frame type; the first failure decides the
        // message.
        if (header.length != LEN) {
            throw new BadFlapHeaderException(BAD_HEADER_LEN);
        }
        else if (header[0] != (byte) '*') {
            throw new BadFlapHeaderException(BAD_FIRST_BYTE);
        }
        else if ((header[1] < SIGNON_FRAME) || (header[1] > KEEPALIVE_FRAME)) {
            throw new BadFlapHeaderException(BAD_FRAME_TYPE);
        }

        // The caller's array is kept, not copied, so later writes to that array change this
        // header.
        this.header = header;
    }

    /**
     * This method provides package access to the header.
     * The default protection level should at least make a
     * crude attempt at limiting access.
     */
    byte[] getBytes() {
        // Returns the backing array, so changes made by setSeqNum show up in arrays already handed
        // out.
        return header;
    }

    /**
     * This method simply returns the header frame type.
     *
     * @return An integer - values of 1-5 inclusive. See constants earlier.
     */
    byte getFrameType() {
        return header[1];
    }

    /**
     * A method for getting the length out of the header.
     *
     * @return the length of the data block, as an <code>int</code>.
     */
    int getLength() {
        // Java bytes are signed, so each one is masked: bytes 0x80 and 0x00 give 32768, not a
        // negative value.
        return (((header[4] << 8) & 0xFF00) + (header[5] & 0xFF));
    }

    /**
     * Builds the raw bytes of a header without creating a header object.
     * The arguments are not validated.
     *
     * @return a 6 byte representation of the flap header.
     */
    static byte[] makeHeader(byte messageType, int seqnum, int length) throws IllegalArgumentException {
        // No range checks here; only the low 16 bits of seqnum and length are kept, so 65536
        // encodes as 0x0000.
        byte[] flapHeader = {(byte) '*', 0, 0, 0, 0, 0 };

        flapHeader[1] = messageType;
        flapHeader[2] = (byte) ((seqnum >> 8) & 0xFF);
        flapHeader[3] = (byte) (seqnum & 0xFF);
        flapHeader[4] = (byte) ((length >> 8) & 0xFF);
        flapHeader[5] = (byte) (length & 0xFF);

        return flapHeader;
    }

    /**
     * This method is needed only because a message can be fully
     * formed before getting sent. Thus, we might know all fields
     * of the header except the sequence number. This does provide
     * for trouble if a message is formed, the sequence number is set,
     * and then more data is appended. Careful.
     *
     * @param seqnum the sequence number to be set.
     */
    void setSeqNum(int seqnum) throws IllegalArgumentException {
        // Only bytes 2 and 3 change; the frame type and length bytes are left as they are.
        if (seqnum > 65535) {
            throw new IllegalArgumentException(BAD_SEQ);
        }
        header[2] = (byte) ((seqnum >> 8) & 0xFF);
        header[3] = (byte) (seqnum & 0xFF);
    }

    /**
     * Output of form -
     * [* 0x04 (SIGNOFF_FRAME) 0x0017 (seq num) 0x0000 (len = 0)]
     *
     * @return a string debugging representation of a flap packet.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();

        byte[] seqnum = new byte[2];
        byte[] length = new byte[2];

        // fill the byte arrays of seq num and length
        seqnum[0] = header[2];
        seqnum[1] = header[3];
        length[0] = header[4];
        length[1] = header[5];

        // start building the string
        result.append(LEFT_BRACKET);
        result.append(TOC_START_CHAR);
        result.append(SPACE);
        result.append(HEX_PREFIX);
        result.append(AsciiHex.toAsciiHex(header[1]));
        // A frame type outside 0x01 to 0x05 gets no label.
        if (header[1] == SIGNON_FRAME) {
            result.append(SIGNON_FRAME_STR);
        }
        else if (header[1] == DATA_FRAME) {
            result.append(DATA_FRAME_STR);
        }
        else if (header[1] == ERROR_FRAME) {
            result.append(ERROR_FRAME_STR);
        }
        else if (header[1] == SIGNOFF_FRAME) {
            result.append(SIGNOFF_FRAME_STR);
        }
        else if (header[1] == KEEPALIVE_FRAME) {
            result.append(KEEPALIVE_FRAME_STR);
        }
        result.append(HEX_PREFIX);
        result.append(AsciiHex.toAsciiHex(seqnum));
        result.append(SEQNUM_STR);
        result.append(HEX_PREFIX);
        result.append(AsciiHex.toAsciiHex(length));
        result.append(LENGTH_STR);
        // Uses the same masking as getLength, so the decimal length printed matches the header
        // bytes.
        int len = ((0xFF & length[0]) << 8) + (0xFF & length[1]);
        result.append(len);
        result.append(RIGHT_PAREN);
        result.append(RIGHT_BRACKET);

        return result.toString();
    }
}
