/*
 * Callbacks through which a chat service reports its connection, sign-on, buddy, room and message
 * events to the code that handles them. Every method names the ChatServiceType the event concerns.
 */
package com.pelnono.platform.chat;

import java.util.ArrayList;

/**
 * Transfer of control back to entity processing messages.
 * Passed as data member to ChatProvider.
 *
 */
public interface ChatEventHandler
{	
	/**
	 * Add and remove each report a whole list of buddies at once, not a single buddy.
	 */
	public void notifyAddBuddy(ChatServiceType type, ArrayList list);
	
	/**
	 * The boolean covers both directions, so one call reports a buddy becoming available or
	 * unavailable.
	 */
	public void notifyBuddyAvail(ChatServiceType serviceType, BuddyInfo buddy, boolean avail);
	
	public void notifyChatFailed(ChatServiceType type, String reason);

	public void notifyChatInvite(ChatServiceType type,
					String id,
					String roomname,
					BuddyInfo buddy,
					String invite);

	/**
	 * fromSelf marks room messages echoed from our own account rather than sent by the given
	 * buddy.
	 */
	public void notifyChatMessage(ChatServiceType type,
								String id,
								String roomname,
								BuddyInfo buddy,
								boolean fromSelf,
								String message);

	public void notifyChatJoined(ChatServiceType type,
								String id,
								String roomname);

	public void notifyChatLeft(ChatServiceType type,
                        	String id,
										String roomname);

	/**
	 * isAdd chooses whether the buddies in the array joined or left the room.
	 */
	public void notifyChatUpdateBuddy(ChatServiceType type,
			                 String id,
							 String message,
		                 BuddyInfo[] list,
			              boolean isAdd);

	public void notifyConnectionLost(ChatServiceType type, String message);
	
	/**
	 * As with availability, the boolean reports both coming online and going offline.
	 */
	public void notifyBuddyOnline(ChatServiceType type, BuddyInfo buddy, boolean online);

	public void notifyRemoveBuddy(ChatServiceType type, ArrayList list);
	
	public void notifyDisplayname(ChatServiceType type, String displayname);

	public void notifyError(ChatServiceType type, final String message);
	
	public void notifyConnectAttempt(ChatServiceType type);
	
	public void notifyConnectFailed(ChatServiceType type);
	
	public void notifyConnectRetry(ChatServiceType type);
	
	public void notifySignedOff(ChatServiceType type);
	
	public void notifySignonFailed(ChatServiceType type, String reason);
	
	public void notifySignonOK(ChatServiceType type);
	
   /**
    * autoReply is the same flag ChatEvent exposes, marking text produced by an auto-responder
    * rather than typed.
    */
   public void processIncoming(ChatServiceType type,
								ChatSession sess,
								String message,
								final String from,
								final String fromDisplayname,
                        boolean autoReply);
}
