package com.pelnono.platform.chat.toc;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns an incoming Flap frame into the matching TocMessage subclass. It has only static members.
 */
class TocMessageFactory {

	/**
	 * Logs under the shared chat category, not under this class's name.
	 */
	private static Log log = LogFactory.getLog("com.pelnono.platform.chat");

	/**
	 * This method is responsible for parsing the header and message type from
	 * an incoming message and dispatching the parsing of the data to a class
	 * based on the type of message it is;
	 * 
	 * @param header
	 *            the Flap header
	 * @param data
	 *            the data portion of the message
	 * @return a class derived from TocMessage based on the type of message
	 *         received from the server
	 * @exception BadTocMessageException
	 *                thrown if the data portion of the message is not properly
	 *                formatted
	 */
	static TocMessage parse(FlapHeader header, String data) throws BadTocMessageException {
		// The result stays null for PAUSE, unsupported or ignored commands, unmatched data, and
		// frame types other than 1, 2 and 4. Callers must allow for a null result.
		TocMessage result = null;

		// frame types: 1 sign on, 2 data, 4 sign off
		if (header.getFrameType() == FlapHeader.DATA_FRAME) {
			// We have a data type message..
			// parse based on type of message
			if (data.startsWith(TocMessage.PAUSE_CMD)) {
				// PAUSE is acted on here directly and yields no message object.
				log.debug("PAUSE command received.");
				TocService.getInstance().handlePause();
			} else if (data.startsWith(TocMessage.SIGN_ON_CMD)) {
				result = new TocSignonReplyMsg(header, data);
			} else if (data.startsWith(TocMessage.CONFIG_CMD)) {
				// This also matches CONFIG2 lines, since CONFIG is their prefix.
				result = new TocConfigMsg(header, data);
			} else if (data.startsWith(TocMessage.NICK_CMD)) {
				result = new TocNickMsg(header, data);
			} else if (data.startsWith(TocMessage.IM_IN_CMD)) {
				// This also catches IM_IN2 and IM_IN_ENC2. TocImInMsg tells them apart by their
				// own prefixes.
				result = new TocImInMsg(header, data);
			} else if (data.startsWith(TocMessage.UPDATE_BUDDY_CMD)) {
				// This also catches UPDATE_BUDDY2 lines.
				result = new TocUpdateBuddyMsg(header, data);
			} else if (data.startsWith(TocMessage.ERROR_CMD)) {
				result = new TocErrorMsg(header, data);
			} else if (data.startsWith(TocMessage.EVILED_CMD)) {
				log.error("EVIL command received... UNSUPPORTED!");
			} else if (data.startsWith(TocMessage.CHAT_JOIN_CMD)) {
				result = new ChatJoinMsg(header, data);
			} else if (data.startsWith(TocMessage.CHAT_IN_CMD + ":")) {
				// The trailing colon keeps CHAT_IN_ENC lines out of this branch, so they reach
				// ChatInEncMsg below.
				result = new ChatInMsg(header, data);
			} else if (data.startsWith(TocMessage.CHAT_IN_ENC_CMD)) {
				result = new ChatInEncMsg(header, data);
			} else if (data.startsWith(TocMessage.CHAT_UPDATE_BUDDY_CMD)) {
				result = new ChatUpdateBuddyMsg(header, data);
			} else if (data.startsWith(TocMessage.CHAT_INVITE_CMD)) {
				result = new ChatInviteMsg(header, data);
			} else if (data.startsWith(TocMessage.CHAT_LEFT_CMD)) {
				result = new ChatLeftMsg(header, data);
			} else if (data.startsWith(TocMessage.GOTO_UTL_CMD)) {
				log.error("GOTO_UTL command received... UNSUPPORTED!");
			} else if (data.startsWith(TocMessage.DIR_STATUS_CMD)) {
				log.error("DIR_STATUS command received... UNSUPPORTED!");
			} else if (data.startsWith(TocMessage.ADMIN_NICK_STATUS_CMD)) {
				log.error("ADMIN_NICK_STATUS command received... UNSUPPORTED!");
			} else if (data.startsWith(TocMessage.ADMIN_PASSWD_STATUS_CMD)) {
				log.error("ADMIN_PASSWD command received... UNSUPPORTED!");
			} else if (data.startsWith(TocMessage.TOC_SIGNON_CMD)) {
				result = new TocSignonMsg(header, data);
			} else if (data.startsWith(TocMessage.TOC_INIT_DONE_CMD)) {
				result = new TocInitDoneMsg(header, data);
			} else if (data.startsWith(TocMessage.TOC_SEND_IM_CMD)) {
				// not handled
			} else if (data.startsWith(TocMessage.TOC_ADD_BUDDY_CMD)) {
				// not handled
			} else if (data.startsWith(TocMessage.TOC_REMOVE_BUDDY_CMD)) {
				// not handled
			} else if (data.startsWith(TocMessage.TOC_SET_CONFIG_CMD)) {
				// not handled
			} else if (data.startsWith(TocMessage.TOC_EVIL_CMD)) {
				// not handled
			} else if (data.startsWith(TocMessage.TOC_ADD_PERMIT_CMD)) {
				result = new TocAddPermitMsg(header, data);
			} else if (data.startsWith(TocMessage.TOC_ADD_DENY_CMD)) {
				result = new TocAddDenyMsg(header, data);
			} else if (data.startsWith(TocMessage.TOC_CHAT_JOIN_CMD)
					|| data.startsWith(TocMessage.TOC_CHAT_SEND_CMD)
					|| data.startsWith(TocMessage.TOC_CHAT_WHISPER_CMD)
					|| data.startsWith(TocMessage.TOC_CHAT_EVIL_CMD)
					|| data.startsWith(TocMessage.TOC_CHAT_INVITE_CMD)
					|| data.startsWith(TocMessage.TOC_CHAT_LEAVE_CMD)
					|| data.startsWith(TocMessage.TOC_CHAT_ACCEPT_CMD)
					|| data.startsWith(TocMessage.TOC_GET_INFO_CMD)
					|| data.startsWith(TocMessage.TOC_SET_INFO_CMD)
					|| data.startsWith(TocMessage.TOC_SET_AWAY_CMD)
					|| data.startsWith(TocMessage.TOC_GET_DIR_CMD)
					|| data.startsWith(TocMessage.TOC_SET_DIR_CMD)
					|| data.startsWith(TocMessage.TOC_DIR_SEARCH_CMD)
					|| data.startsWith(TocMessage.TOC_SET_IDLE_CMD)
					|| data.startsWith(TocMessage.TOC_SET_CAPS_CMD)
					|| data.startsWith(TocMessage.TOC_RVOUS_PROPOSE_CMD)
					|| data.startsWith(TocMessage.TOC_RVOUS_ACCEPT_CMD)
					|| data.startsWith(TocMessage.TOC_RVOUS_CANCEL_CMD)
					|| data.startsWith(TocMessage.TOC_FORMAT_NICKNAME_CMD)
					|| data.startsWith(TocMessage.TOC_CHANGE_PASSWD_CMD)) {
				// client commands are ignored
			}
		} else if (header.getFrameType() == FlapHeader.SIGNON_FRAME) {
			result = new TocSignonFrameMsg(header, data);
		} else if (header.getFrameType() == FlapHeader.SIGNOFF_FRAME) {
			// A sign-off frame is built from the header alone; its data is not passed on.
			result = new TocSignoffFrameMsg(header);
		}

		return result;
	}
}
