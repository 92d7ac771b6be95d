/*
 * Ties a room id and room name to a chat service type and passes invites, accepts, messages,
 * whispers and leaving on to the ChatManager singleton. Room messages and whispers are only sent
 * for the AOL type; for any other type they just log an error. Sessions are told apart by getKey,
 * which joins the room id with the service name.
 */
package com.pelnono.platform.chat;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChatRoomSession extends ChatSession{
    private static Log log = LogFactory.getLog("com.pelnono.platform.chat");
	private String roomId = null;

	private ChatRoomSession(){}
	
	/**
	 * The room name is stored as the ChatSession display name, which toString prints as the room
	 * name.
	 */
	ChatRoomSession(ChatServiceType type, String roomId, String roomName){
        super(type, roomName);
        
        this.roomId = roomId;
	}	

	/**
	 * The copy is rebuilt from the same type, room id and display name.
	 */
	public Object clone(){
		ChatRoomSession result = new ChatRoomSession(type, roomId, displayname);
		return result;
	}
	
	public String getRoomId(){
		return roomId;		
	}

	/**
	 * For example, room id "lobby" on AOL gives the key "lobbyAOL/TOC", so the same id on another
	 * service gets a different key.
	 */
	public String getKey(){
		return new String(new StringBuffer().append(roomId).append(type.getName()).toString());
	}

    public void acceptInvite() throws ServiceOfflineException {
        ChatManager.getInstance().acceptChatInvite(this);
    }

	public void close(){
        ChatManager.getInstance().leaveChatRoom(this);
	}

	public void sendInvite(BuddyInfo [] buddies, String message) throws ServiceOfflineException {
        ChatManager.getInstance().sendChatInvite(this, buddies, message);
	}

	/**
	 * Unlike ChatSession.sendMessage, this does not check isRunning here. For non-AOL types
	 * nothing is sent and no exception is thrown.
	 */
	public void sendMessage(String message, boolean auto) throws ServiceOfflineException {
        if (type == ChatServiceType.AOL) {
            ChatManager.getInstance().sendChatMessage(this, message);
        } else {
            log.error("Local chat not yet supported.");
        }
	}

	public void sendWhisper(BuddyInfo buddyInfo, String message) throws IOException, ServiceOfflineException {
        if (type == ChatServiceType.AOL) {
            ChatManager.getInstance().sendChatWhisper(this, buddyInfo, message);
        } else {
            log.error("Local chat not yet supported.");
        }
	}        

	public String toString(){
		StringBuffer result = new StringBuffer();
		
		result.append("ChatRoomSession - type: ");
		result.append(type.getName());
		result.append(" room id - ");
		result.append(roomId);
		result.append(" room name - ");
		result.append(displayname);

		return result.toString();
	}
}
