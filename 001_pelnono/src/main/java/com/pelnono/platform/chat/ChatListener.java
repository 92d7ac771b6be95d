/*
 * Listener interface for chat-service events. Each callback receives a ChatEvent carrying the
 * service type, session, message, sender display name and auto-reply flag.
 */
package com.pelnono.platform.chat;

import java.util.EventListener;

/**
 * Listener interface for changes happening to Chat objects
 */
public interface ChatListener extends EventListener
{
	
	public void connectAttempt(ChatEvent ev);
	
	public void connectFailed(ChatEvent ev);
	
	public void connectRetry(ChatEvent ev);
	
	public void connectionLost(ChatEvent ev);
	
	public void displayName(ChatEvent ev);
	
	public void errorReceived(ChatEvent ev);
	
	public void inMessage(ChatEvent ev);
	
	public void outMessage(ChatEvent ev);
	
	public void signedOff(ChatEvent ev);
	
	public void signonFailed(ChatEvent ev);
	
	
	public void signonOK(ChatEvent ev); 	

}
