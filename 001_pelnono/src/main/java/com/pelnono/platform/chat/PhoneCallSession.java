/*
 * A buddy session that also holds a call id, so that closing it can end the matching VoIP call as
 * well.
 */
package com.pelnono.platform.chat;

import com.pelnono.platform.voip.VoipManager;

/**
 * Holds and retrieves the state of an active phone call.
 */ 
public class PhoneCallSession extends BuddySession{
	
	private int callId = 0;

	PhoneCallSession(ChatServiceType type, String username,
					 String displayname,
					 int callId){
		super(type, username, displayname);
		this.callId = callId;		
	}

	public Object clone(){
		PhoneCallSession result = new PhoneCallSession(type,
				getUsername(), getDisplayname(), callId);
		
		return result;
	}

	/**
	 * Closes the chat session.
	 **/
	public void close(){
		// Close does nothing unless the type supports phone; of the defined service types, only
		// SIP sets that flag.
		if (type.supportsPhone()){
			ChatManager.getInstance().close(this);
			VoipManager.getInstance().getProvider().shutdownCall(callId);
		}
	}

	public int getCallId(){
		return callId;
	}

	/**
	 * Adds " callId - " and the id to the parent's text, for example " callId - 7".
	 */
	public String toString(){
		String result = new StringBuffer().append(super.toString()).
				append(" callId - ").append(callId).toString();
		
		return result;
	}
}
