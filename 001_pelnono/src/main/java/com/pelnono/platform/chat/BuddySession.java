package com.pelnono.platform.chat;

/**
 * ChatSession subclass for a session with a single buddy.
 */
public class BuddySession extends ChatSession
{
	/**
	 * Username of buddy
	 */
	private String username = null;
	
	/**
	 * Cannot create an uninitialized instance
	 */
	private BuddySession()
	{}
	
	/**
	 * Basic ctor. Note that this is a package level access.
	 * @param type ChatServiceType
	 * @param username String username of the buddy
	 * @param displayname String displayed username of the buddy
	 */
	BuddySession(ChatServiceType type, String username, String displayname)
	{
		super(type, displayname);
		this.username = username;
	}
	
	public Object clone()
	{
		// The copy is built from type, username and displayname only.
		BuddySession result = new BuddySession(type, username, displayname);
		return result;
	}

	public void close()
	{
		// Only local sessions are closed through the ChatManager.
		if (type == ChatServiceType.LOCAL)
		{
			ChatManager.getInstance().close(this);
		}
	}

	/**
	 * Get username for this session
	 * @return String username
	 */
	public String getUsername()
	{
		return username;
	}
	
	public String getKey()
	{
		// The key is the username followed by the type name with no separator, e.g. "ann" and type
		// name "X" give "annX".
		return new String(new StringBuffer()
							.append(username)
							.append(type.getName())
							.toString());
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("BuddySession - type: ");
		result.append(type.getName());
		result.append(" username - ");
		result.append(username);
		result.append(" displayname - ");
		result.append(displayname);
		return result.toString();
	}
}
