package com.pelnono.platform.chat;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * Event representing an interaction with a buddy object
 */
public class BuddyEvent extends EventObject
{
   private ChatSession session = null;
   
	private ChatServiceType type = null;
	
   private ArrayList buddyList = null;

	private BuddyInfo buddy = null;
	
	/**
	 * For when a single buddy or a list of buddies is involved
	 * @param source
	 * @param buddy
	 */
	BuddyEvent(Object source, 
              ChatServiceType type,
              ChatSession session, 
		        BuddyInfo buddy,
              ArrayList buddyList)
	{
		super(source);
      this.type = type;
      this.session = session;
		// If both are given, the single buddy wins and the list is dropped, so at most one of the
		// two is set.
		if (buddy != null)
		{
			this.buddy = buddy;
		}
		else if (buddyList != null)
      {
         this.buddyList = buddyList;
      }
	}

	/**
	 * Get buddy for this event, can be null;
	 * @return BuddyInfo
	 */
	public BuddyInfo getBuddy()
	{
		if (this.buddy != null)
		{
			// Callers get copies, so listeners cannot alter the event. ArrayList.clone() is
			// shallow, so list elements are shared.
			return (BuddyInfo)buddy.clone();
		}
		return null;
	}
	
   /**
    * Get buddy list for this event
    * @return ArrayList
    */
   public ArrayList getBuddyList()
   {
      if (this.buddyList != null)
      {
         return (ArrayList)buddyList.clone();
      }
      return null;
   }
   
   /**
    * Get session for this event
    * @return ChatSession
    */
   public ChatSession getSession()
   {
      // A null session stays null; otherwise a clone is returned.
      if (session == null)
      {
         return null;
      }
      return (ChatSession)session.clone();     
   }

   /**
    * Get type for this event
    * @return
    */
   public ChatServiceType getType()
   {
      return type;
   }
}
