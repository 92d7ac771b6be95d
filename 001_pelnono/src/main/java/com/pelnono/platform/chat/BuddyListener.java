/*
 * Listener interface for buddy-list changes. Each string constant equals the name of one callback
 * method below, e.g. UNAVAILABLE is "unAvailable".
 */
package com.pelnono.platform.chat;

import java.util.EventListener;

/**
 * Listener interface for changes happening to Buddy list objects
 */
public interface BuddyListener extends EventListener
{
	public static final String ADD_BUDDY = "addBuddy";
	
	public static final String AVAILABLE = "available";
	
	public static final String OFFLINE = "offline";
	
	public static final String ONLINE = "online";
	
   public static final String TYPING_ON = "typingOn";

   public static final String TYPING_OFF = "typingOff";

	public static final String REMOVE_BUDDY = "removeBuddy";
	
	public static final String UNAVAILABLE = "unAvailable";

	public void addBuddy(BuddyEvent ev);

	public void available(BuddyEvent ev);

	public void offline(BuddyEvent ev);

	public void online(BuddyEvent ev);
	
   /**
    * This is the only callback with no matching name constant above.
    */
   public void buddyStatusChange(BuddyEvent ev);

	public void removeBuddy(BuddyEvent ev);
	
   public void typingOff(BuddyEvent ev);

	public void typingOn(BuddyEvent ev);
	
	public void unAvailable(BuddyEvent ev);
}
