package com.pelnono.platform.sharing;

import com.pelnono.platform.chat.BuddySession;
import com.pelnono.platform.chat.ChatEvent;
import com.pelnono.platform.chat.ChatListener;
import com.pelnono.platform.chat.ChatSession;
import com.pelnono.platform.i18n.MessageCatalog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Listens for responses to sharing requests.  Scans incoming messages
 * to determine if we've received an affirmative response. 
 * */
public class SharingChatListener implements ChatListener {

	/** Sharing listener **/
	private SharingListener listener;

	/**
	 * Each catalog value is a comma-separated list of phrases.
	 */
	private static final String ACCEPT_STR_KEY = "Sharing.Chat.AcceptMessages";
	private static final String REJECT_STR_KEY = "Sharing.Chat.RejectMessages";

	/**
	 * Shared by every instance, and each constructor call adds the catalog's tokens to these
	 * lists.
	 */
	private static final List ACCEPT_STRS = new ArrayList();
	private static final List REJECT_STRS = new ArrayList();

	/** Stores pending requests, keyed by buddy id */
	private Hashtable requests = new Hashtable();

	/**
	 * Create a new chat listener
	 * */
	public SharingChatListener(SharingListener listener, MessageCatalog catalog) {
		this.listener = listener;
		String acceptList = catalog.getString(ACCEPT_STR_KEY);
		// StringTokenizer drops empty tokens but keeps spaces, so "yes,,sure" yields "yes" and
		// "sure".
		StringTokenizer toker = new StringTokenizer(acceptList, ",");
		while (toker.hasMoreTokens())
			ACCEPT_STRS.add(toker.nextToken());

		String rejectList = catalog.getString(REJECT_STR_KEY);
		toker = new StringTokenizer(rejectList, ",");
		while (toker.hasMoreTokens())
			REJECT_STRS.add(toker.nextToken());

	}

	/**
	 * Adds a request to the list of pending requests
	 * @param buddyID The buddy id
	 * @param requestID The request id
	 **/
	public void addRequest(String buddyID, String requestID) {
		if (buddyID == null)
			throw new IllegalArgumentException("buddyID must not be null");

		if (requestID == null)
			throw new IllegalArgumentException("requestID must not be null");
		
		// Only one request is pending per buddy, so a later call replaces the earlier request id.
		this.requests.put(buddyID, requestID);
	}

	/**
	 * Removes the pending request for the given buddy.
	 */
	public void removeRequest(String buddyID) {
		if (buddyID == null)
			throw new IllegalArgumentException("buddyID must not be null");
		this.requests.remove(buddyID);
	}

	/**
	 * Only inMessage acts on sharing replies; the other chat events are ignored.
	 */
	public void connectAttempt(ChatEvent chatEvent) {

	}

	public void connectRetry(ChatEvent chatEvent) {

	}

	public void connectFailed(ChatEvent chatEvent) {

	}

	public void connectionLost(ChatEvent chatEvent) {

	}

	public void displayName(ChatEvent chatEvent) {

	}

	public void errorReceived(ChatEvent chatEvent) {
		return;
	}

	/**
	 * When a response message is received, analyze the message to see if its an
	 * "accept" or "reject". An accept sends a positive response through the listener.
	 * 
	 * @see com.pelnono.platform.chat.ChatListener#inMessage(com.pelnono.platform.chat.ChatEvent)
	 */
	public void inMessage(ChatEvent chatEvent) {

		ChatSession session = chatEvent.getSession();

		// Only buddy sessions give a username to match against pending requests.
		if (!(session instanceof BuddySession))
			return;

		BuddySession buddySession = (BuddySession) session;

		String buddyID = buddySession.getUsername();

		if (buddyID == null)
			return;

		String requestID = null;

		// be sure we have a matching request
		requestID = (String) requests.remove(buddyID);

		// The request is taken out before the text is checked, so only the next message from that
		// buddy is examined, and one that matches nothing still uses it up.
		if (requestID == null)
			return;
		
		String msg = chatEvent.getMessage();

		// Tokens are matched by substring, as given, against the lowercased text, so "ok" matches
		// "OK, sure".
		msg = msg.toLowerCase();

		// look for an accept message

		boolean found = false;
		// Accept phrases are checked first, and the first hit sends one positive response with
		// code -1.
		for (int i = 0; i < ACCEPT_STRS.size(); i++) {
			String str = (String) ACCEPT_STRS.get(i);
			if (msg.indexOf(str) > -1) {
				listener.sendResponse(buddyID, requestID, true, -1);
				found = true;
				break;
			}
		}

		// if didn't find an accept message, look for a reject message

		if (!found) {
			for (int i = 0; i < REJECT_STRS.size(); i++) {
				String str = (String) REJECT_STRS.get(i);
				if (msg.indexOf(str) > -1) {
					found = true;
					break;
				}
			}
		}

		// If didn't find an accept message, don't do anything
	}

	public void outMessage(ChatEvent chatEvent) {

	}

	public void signedOff(ChatEvent chatEvent) {

	}

	public void signonFailed(ChatEvent chatEvent) {

	}

	public void signonOK(ChatEvent chatEvent) {

	}

}
