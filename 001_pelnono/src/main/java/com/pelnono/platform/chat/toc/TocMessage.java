package com.pelnono.platform.chat.toc;

import com.pelnono.platform.chat.ChatMessage;
import com.pelnono.platform.chat.ChatServiceType;

import java.io.IOException;

/**
 * This class represents the base from which all the TOC message classes are
 * derived.
 */
class TocMessage implements ChatMessage {
	/**
	 * Each _CMD string is paired with an int code stored in type, and the codes shown are all
	 * distinct. Commands are matched by prefix, so a name that begins another depends on check
	 * order.
	 */
	static final String ADMIN_NICK_STATUS_CMD = "ADMIN_NICK_STATUS";
	static final int ADMIN_NICK_STATUS = 16;
	static final String ADMIN_PASSWD_STATUS_CMD =
		"ADMIN_PASSWD_STATUS";
	static final int ADMIN_PASSWD_STATUS = 17;

	/**
	 * CHAT_IN is a prefix of CHAT_IN_ENC, so a bare startsWith on CHAT_IN would also match
	 * encrypted chat lines.
	 */
	static final String CHAT_IN_CMD = "CHAT_IN";
	static final String CHAT_IN_ENC_CMD = "CHAT_IN_ENC";
	static final int CHAT_IN_ENC = 53;
	static final int CHAT_IN = 10;
	static final String CHAT_INVITE_CMD = "CHAT_INVITE";
	static final int CHAT_INVITE = 12;
	static final String CHAT_JOIN_CMD = "CHAT_JOIN";
	static final int CHAT_JOIN = 9;
	static final String CHAT_LEFT_CMD = "CHAT_LEFT";
	static final int CHAT_LEFT = 13;
	static final String CHAT_UPDATE_BUDDY_CMD =
		"CHAT_UPDATE_BUDDY";
	static final int CHAT_UPDATE_BUDDY = 11;
	/**
	 * CONFIG is a prefix of CONFIG2, so a startsWith test on CONFIG also accepts CONFIG2.
	 */
	static final String CONFIG2_CMD = "CONFIG2";
	static final int CONFIG2 = 51;
	static final String CONFIG_CMD = "CONFIG";
	static final int CONFIG = 3;
	static final String DIR_STATUS_CMD = "DIR_STATUS";
	static final int DIR_STATUS = 15;
	static final String ERROR_CMD = "ERROR";
	static final int ERROR = 7;
	static final String EVILED_CMD = "EVILED";
	static final int EVILED = 8;
	static final String GOTO_UTL_CMD = "GOTO_URL";
	static final int GOTO_UTL = 14;
	/**
	 * IM_IN is a prefix of both IM_IN2 and IM_IN_ENC2, but neither of those is a prefix of the
	 * other.
	 */
	static final String IM_IN2_CMD = "IM_IN2";
	static final String IM_IN_CMD = "IM_IN";
	static final String IM_IN_ENC2_CMD = "IM_IN_ENC2";
	static final int IM_IN = 5;
	/**
	 * No other code here uses -1. The factory never produces a keepalive from incoming data.
	 */
	static final int KEEPALIVE = -1;
	static final String NICK_CMD = "NICK";
	static final int NICK = 4;
	static final String PAUSE_CMD = "PAUSE";
	static final int PAUSE = 18;
	static final int SIGNOFF_FRAME = 1;
	static final int SIGNON_FRAME = 0;
	static final String SIGN_ON_CMD = "SIGN_ON";
	static final int SIGN_ON_REPLY = 2;

	static final String TOC2_LOGIN_CMD = "toc2_login";
	static final int TOC2_LOGIN = 48;
	static final String TOC2_NEW_BUDDIES_CMD = "toc2_new_buddies";
	static final int TOC2_NEW_BUDDIES = 49;
	static final String TOC2_REMOVE_BUDDY_CMD = "toc2_remove_buddy";
	static final int TOC2_REMOVE_BUDDY = 50;
	static final int TOC_ADD_BUDDY = 22;
	static final String TOC_ADD_BUDDY_CMD = "toc_add_buddy";
	static final String TOC_ADD_DENY_CMD = "toc_add_deny";
	static final int TOC_ADD_DENY = 27;
	static final String TOC_ADD_PERMIT_CMD = "toc_add_permit";
	static final int TOC_ADD_PERMIT = 26;
	static final String TOC_CHANGE_PASSWD_CMD =
		"toc_change_passwd";
	static final int TOC_CHANGE_PASSWD = 47;
	static final String TOC_CHAT_ACCEPT_CMD = "toc_chat_accept";
	static final int TOC_CHAT_ACCEPT = 34;
	static final String TOC_CHAT_EVIL_CMD = "toc_chat_evil";
	static final int TOC_CHAT_EVIL = 31;
	static final String TOC_CHAT_INVITE_CMD = "toc_chat_invite";
	static final int TOC_CHAT_INVITE = 32;
	static final String TOC_CHAT_JOIN_CMD = "toc_chat_join";
	static final int TOC_CHAT_JOIN = 28;
	static final String TOC_CHAT_LEAVE_CMD = "toc_chat_leave";
	static final int TOC_CHAT_LEAVE = 33;
	static final String TOC_CHAT_SEND_CMD = "toc_chat_send";
	static final int TOC_CHAT_SEND = 29;
	static final String TOC_CHAT_WHISPER_CMD =
		"toc_chat_whisper";
	static final int TOC_CHAT_WHISPER = 30;
	/**
	 * Every client command shown begins with this prefix except the toc2_ ones.
	 */
	static final String TOC_CLIENT_PREFIX = "toc_";
	static final String TOC_DIR_SEARCH_CMD = "toc_dir_search";
	static final int TOC_DIR_SEARCH = 40;
	static final String TOC_EVIL_CMD = "toc_evil";
	static final int TOC_EVIL = 25;
	static final String TOC_FORMAT_NICKNAME_CMD =
		"toc_format_nickname";
	static final int TOC_FORMAT_NICKNAME = 46;
	static final String TOC_GET_DIR_CMD = "toc_get_dir";
	static final int TOC_GET_DIR = 38;
	static final String TOC_GET_INFO_CMD = "toc_get_info";
	static final int TOC_GET_INFO = 35;
	static final String TOC_INIT_DONE_CMD = "toc_init_done";
	static final int TOC_INIT_DONE = 20;
	static final String TOC_REMOVE_BUDDY_CMD =
		"toc_remove_buddy";
	static final int TOC_REMOVE_BUDDY = 23;
	static final String TOC_RVOUS_ACCEPT_CMD =
		"toc_rvous_accept";
	static final int TOC_RVOUS_ACCEPT = 44;
	static final String TOC_RVOUS_CANCEL_CMD =
		"toc_rvous_cancel";
	static final int TOC_RVOUS_CANCEL = 45;
	static final String TOC_RVOUS_PROPOSE_CMD =
		"toc_rvous_propose";
	static final int TOC_RVOUS_PROPOSE = 43;
	static final String TOC_SEND_IM_CMD = "toc_send_im";
	static final int TOC_SEND_IM = 21;
	static final String TOC_SET_AWAY_CMD = "toc_set_away";
	static final int TOC_SET_AWAY = 37;
	static final String TOC_SET_CAPS_CMD = "toc_set_caps";
	static final int TOC_SET_CAPS = 42;
	static final String TOC_SET_CONFIG_CMD = "toc_set_config";
	static final int TOC_SET_CONFIG = 24;
	static final String TOC_SET_DIR_CMD = "toc_set_dir";
	static final int TOC_SET_DIR = 39;
	static final String TOC_SET_IDLE_CMD = "toc_set_idle";
	static final int TOC_SET_IDLE = 41;
	static final String TOC_SET_INFO_CMD = "toc_set_info";
	static final int TOC_SET_INFO = 36;
	static final String TOC_SIGNON_CMD = "toc_signon";
	static final int TOC_SIGNON = 19;
	/**
	 * UPDATE_BUDDY is a prefix of UPDATE_BUDDY2.
	 */
	static final String UPDATE_BUDDY2_CMD = "UPDATE_BUDDY2";
	static final int UPDATE_BUDDY2 = 52;
	static final String UPDATE_BUDDY_CMD = "UPDATE_BUDDY";
	static final int UPDATE_BUDDY = 6;

	static final String INVALID_MESSAGE =
		"Incorrect number of message fields - ";

	/**
	 * The data portion of the message. This is the part that is not part of the
	 * Flap protocol header.
	 */
	String data;

	/**
	 * The Flap header
	 */
	FlapHeader header;

	/**
	 * The type of this message
	 */
	int type;

	/**
	 * This method returns the message as bytes: the 6 byte Flap header
	 * followed by the data portion.
	 * 
	 * @return byte[] the bytes of the message
	 */
	byte[] getBytes() {
		// Only the first 6 header bytes are copied, so the header must supply at least that many.
		byte[] headerBytes = header.getBytes();
		// String.getBytes() uses the platform default charset, so for non-ASCII text the byte
		// count can exceed data.length().
		byte[] dataBytes = data.getBytes();
		// For toc_init_done plus its NUL terminator, 14 data bytes give a 20-byte array.
		byte[] outBytes = new byte[FlapHeader.LEN + dataBytes.length];
		int i;
		for (i = 0; i < FlapHeader.LEN; i++) {
			outBytes[i] = headerBytes[i];
		}

		for (i = 0; i < dataBytes.length; i++) {
			outBytes[i + FlapHeader.LEN] = dataBytes[i];
		}

		return outBytes;
	}

	/**
	 * This method returns the data portion of the message.
	 * 
	 * @return String the data portion of the message
	 */
	String getData() {
		return data;
	}

	/**
	 * This method returns the Flap header for this message;
	 * 
	 * @return FlapHeader the Flap header for this message
	 */
	FlapHeader getHeader() {
		return header;
	}

	/**
	 * This method returns the type of this message;
	 * 
	 * @return int the type of this message
	 */
	int getType() {
		return type;
	}

	@Override
	public ChatServiceType getServiceType() {
		// Every TOC message reports the AOL service type.
		return ChatServiceType.AOL;
	}

	/**
	 * Subclasses override process() and send() as needed. Here both do nothing.
	 */
	@Override
	public void process() throws Exception {
		// defaults to no operation
	}

	/**
	 * @see com.pelnono.platform.chat.ChatMessage#send()
	 */
	@Override
	public void send() throws Exception, IOException {
		// defaults to no operation
	}

	/**
	 * This method returns the human readable representation of the message.
	 * 
	 * @return String the header and the data portion of the message
	 */
	@Override
	public String toString() {
		StringBuffer outStr = new StringBuffer();

		// A null header throws NullPointerException, while a null data field prints as "null".
		outStr.append(header.toString());
		outStr.append(" ");
		outStr.append(data);

		return outStr.toString();
	}

	/**
	 * This methods sets the data portion of the message;
	 * 
	 * @param data
	 *            the data to set into this message
	 */
	void setData(String data) {
		this.data = data;
	}

	/**
	 * This method sets the header for the message.
	 * 
	 * @param header
	 *            the Flap header to set into this message
	 */
	void setHeader(FlapHeader header) {
		this.header = header;
	}

	/**
	 * This method sets the sequence number into the header for this message.
	 * 
	 * @param seqnum
	 *            the sequence number to set into this message's Flap header
	 */
	void setSeqNum(short seqnum) {
		// The header must already be set; a null header throws NullPointerException.
		header.setSeqNum(seqnum);
	}
}
