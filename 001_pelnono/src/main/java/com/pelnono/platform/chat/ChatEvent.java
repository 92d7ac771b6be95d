package com.pelnono.platform.chat;

import java.util.EventObject;

/**
 * Event representing changes in Chat Providers
 */
public class ChatEvent extends EventObject
{
	/**
	 * The traffic
	 */
	private String message = null;
	
	/**
	 * Who to display for this message
	 */
	private String displayname = null;
	
	/**
	 * The current session
	 */
	private ChatSession session = null;
	
	/**
	 * The type of chat service
	 */
	private ChatServiceType type = null;
   
   /**
    * Auto reply flag
    */
   private boolean autoReply = false;

	
	/**
	 * Basic ctor
	 * @param source
	 * @param type
	 * @param chatSession
	 * @param message
	 * @param displayname
	 */
	ChatEvent(Object source, 
				 ChatServiceType type, 
				 ChatSession chatSession,
				 String message,
				 String displayname)
	{
		// This constructor leaves autoReply false.
		super(source);
		this.type = type;
		this.session = chatSession;
		this.message = message;
		this.displayname = displayname;
	}
   
   /**
    * With auto reply flag
    * @param source
    * @param type
    * @param chatSession
    * @param message
    * @param displayname
    * @param autoReply
    */
   ChatEvent(Object source, 
         ChatServiceType type, 
         ChatSession chatSession,
         String message,
         String displayname,
         boolean autoReply)
   {
      super(source);
      this.type = type;
      this.session = chatSession;
      this.message = message;
      this.displayname = displayname;
      this.autoReply = autoReply;
   }

   /**
    * Whether this message was from an autoreply (i.e. not typed from keys)
    * @return true or false
    */
   public boolean getAutoReply()
   {
      // True when the message came from the auto-responder and was not typed from keys.
      return autoReply;
   }
   
	/**
	 * Get displayname for who this message came from
	 * @return
	 */
	public String getDisplayname()
	{
		return displayname;
	}

	/**
	 * @return
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @return
	 */
	public ChatSession getSession()
	{
		// The session is returned as stored, unlike BuddyEvent which hands out a clone.
		return session;
	}
	
	/**
	 * @return
	 */
	public ChatServiceType getType()
	{
		return type;
	}
}
