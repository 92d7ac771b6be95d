package com.pelnono.platform.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Buddy in all services, i.e. this is not a
 * particular ChatServiceType.  Instances of this class will
 * be used to contain distinct indices of buddy info
 * for each available ChatServiceType.
 * No reference to the underlying arrays is handed out.
 */
public final class BuddyInfo implements Cloneable, Comparable
{
	private static final String USERNAME_STR = " Username: ";
	private static final String BUDDY_INFO_STR = "BuddyInfo ( id = ";
	private static final String COLON_CR_STR = " ):\n";
	private static final String CR = "\n";
	private static final String GROUP_STR = " Group: ";
	private static final String LOGGED_ON_STR = "Logged on since: ";
	private static final String OFFLINE_STR = "offline ";
	private static final String ONLINE_STR = "online ";
	private static final String SPACE = " ";

	/**
	 * Flags indicating whether the buddy can be sent messages by us
	 */
	private boolean[] available;

	/**
	 * Indicates whether away status has been sent for this buddy
	 */
	private boolean[] awaySent;

	/**
	 * Indicates whether a connection is currently live
	 */
	private boolean[] online;

	/**
	 * Username used on different services
	 */
	private String[] usernames;

	/**
	 * Displayname used on different services
	 */
	private String[] displaynames;

	/**
	 * Group used on different services.
	 */
	private String[] groups;

	/**
	 * Logged in time
	 */
	private int loggedInTime[];

   /**
    * pageId
    */
   private String pageId;
   
	public BuddyInfo()
	{
		// All per-service arrays share this length. Each is indexed by ChatServiceType.getIndex(),
		// which must lie below it.
		int size = ChatServiceType.ALL_SERVICES.length;
		available = new boolean[size];
		awaySent = new boolean[size];
		online = new boolean[size];
		usernames = new String[size];
		displaynames = new String[size];
		groups = new String[size];
		loggedInTime = new int[size];
	}

	public Object clone()
	{
		// A new instance gets fresh arrays filled element by element, so the clone never shares
		// arrays with this object.
		BuddyInfo result = new BuddyInfo();
		for (int i = 0; i < usernames.length; i++)
		{
			result.available[i] = available[i];
			result.awaySent[i] = awaySent[i];
			result.online[i] = online[i];
			result.usernames[i] = usernames[i];
			result.displaynames[i] = displaynames[i];
			result.groups[i] = groups[i];
			result.loggedInTime[i] = loggedInTime[i];
		}
      result.pageId = pageId;
		return result;
	}

	/**
	 * Get whether away status has been sent for this buddy
	 * @param type ChatServiceType to get flag for
	 * @return boolean
	 */
	public boolean getAwaySent(ChatServiceType type)
	{
		// A null type throws NullPointerException; an index outside the arrays throws
		// ArrayIndexOutOfBoundsException. The same holds for every per-service accessor.
		return awaySent[type.getIndex()];
	}

	/**
	 * Get group for this buddy on this service
	 * @param type ChatServiceType to get group for
	 * @return String group name
	 */
	public String getGroup(ChatServiceType type)
	{
		return groups[type.getIndex()];
	}

   /**
    * Get id value for this Buddy
    * @return
    */
	public String getId()
	{
      return pageId;
	}

	/**
	 * Get list of ChatServiceTypes that this buddy is currently
	 * online for.
	 * @return List of ChatServiceType objects
	 */
	public List getOnlineServices()
	{
		List services = new ArrayList();
		// Services are returned in ALL_SERVICES order.
		for (int i = 0; i < ChatServiceType.ALL_SERVICES.length; i++)
		{
			if (online[ChatServiceType.ALL_SERVICES[i].getIndex()] == true)
			{
				services.add(ChatServiceType.ALL_SERVICES[i]);
			}
		}
		return services;
	}

	/**
	 * Get username for this buddy on this service
	 * @param type ChatServiceType to get username for
	 * @return String username
	 */
	public String getUsername(ChatServiceType type)
	{
		return usernames[type.getIndex()];
	}

	/**
	 * Get displayname for this buddy on this service
	 * @param type ChatServiceType to get displayname for
	 * @return String displayname
	 */
	public String getDisplayname(ChatServiceType type)
	{
		return displaynames[type.getIndex()];
	}

	/**
	 * Get availability for this buddy on this service
	 * @param type ChatServiceType to get availability for
	 * @return boolean indicating availability
	 */
	public boolean isAvailable(ChatServiceType type)
	{
		return available[type.getIndex()];
	}

	/**
	 * Return flag indicate whether this buddy is online
	 * for any service.
	 * @return True if buddy is online
	 */
	public boolean isOnline()
	{
		for (int i = 0; i < ChatServiceType.ALL_SERVICES.length; i++)
		{
			if (online[ChatServiceType.ALL_SERVICES[i].getIndex()] == true)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Return flag indicate whether this buddy is online
	 * for the given service type
	 * @param type ChatServiceType to check
	 * @return True if buddy is online
	 */
	public boolean isOnline(ChatServiceType type)
	{
		return online[type.getIndex()];
	}

   /**
    * Create an id for this buddy
    * @param serviceType ChatServiceType
    * @param userName String username
    * @return String id
    */
   public static String makeBuddyId(ChatServiceType serviceType, String userName)
   {
      // The username is followed directly by the service type's string form, with no separator.
      return new StringBuffer()
                    .append(userName)
                    .append(serviceType)
                    .toString();
   }
   /**
    * Set availability for this buddy on this service
    * @param type ChatServiceType to set availability for
    * @param avail boolean
    */
   public void setAvailable(ChatServiceType type, boolean avail)
   {
      available[type.getIndex()] = avail;
   }

   /**
    * Set whether away status has been sent for this buddy
    * @param type ChatServiceType to set flag for
    * @param sent boolean		
    */
   public void setAwaySent(ChatServiceType type, boolean sent)
   {
      awaySent[type.getIndex()] = sent;
   }

	/**
	 * Set displayname for this buddy on this service
	 * @param type ChatServiceType to set displayname for
	 * @param displayname String
	 */
	public void setDisplayname(ChatServiceType type, String displayname)
	{
		displaynames[type.getIndex()] = displayname;
	}

	/**
	 * Set group for this buddy on this service
	 * @param type ChatServiceType to set group for
	 * @param group String group name
	 */
	public void setGroup(ChatServiceType type, String group)
	{
		groups[type.getIndex()] = group;
	}
   
	/**
	 * Set online status for this buddy on this service
	 * @param type ChatServiceType to set online status for
	 * @param isOnline boolean whether an active connection is online
	 */
	public void setOnline(ChatServiceType type, boolean isOnline)
	{
		online[type.getIndex()] = isOnline;
	}

   /**
    * Set id for this buddy
    * @param id
    */
	public void setId(String id)
	{
		pageId = id;
	}

	/**
	 * Set username for this buddy on given service
	 * @param type ChatServiceType
	 * @param username String
	 */
	public void setUsername(ChatServiceType type, String username)
	{
		usernames[type.getIndex()] = username;
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(BUDDY_INFO_STR);
		result.append(pageId);
		result.append(COLON_CR_STR);
		String username = null;
		String group = null;

		for (int i = 0; i < ChatServiceType.ALL_SERVICES.length; i++)
		{
			int index = ChatServiceType.ALL_SERVICES[i].getIndex();
			username = usernames[index];
			// Services with a null or empty username are left out. A null group prints as nothing
			// between the labels.
			if (username != null && username.length() > 0)
			{
				result.append(USERNAME_STR);
				result.append(username);
				result.append(GROUP_STR);
				group = groups[index];
            if (group != null)
            {
   				result.append(group);
            }
				result.append(SPACE);
				if (online[index] == true)
				{
					result.append(ONLINE_STR);
				}
				else
				{
					result.append(OFFLINE_STR);
				}
				result.append(LOGGED_ON_STR);
				result.append(loggedInTime[index]);
				result.append(CR);
			}
		}

		return result.toString();
	}
	
	/**
	 * Compare by username to another BuddyInfo object
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj)
	{
		if (obj == null || ! (obj instanceof BuddyInfo))
		{
			// nulls and other stuff at top.
			return 1;
		}
		String incomingUsername = null;
		String myUsername = null;
		for (int i = 0; i < ChatServiceType.ALL_SERVICES.length; i++)
		{
			incomingUsername = ((BuddyInfo)obj).getUsername(ChatServiceType.ALL_SERVICES[i]);
			myUsername = this.getUsername(ChatServiceType.ALL_SERVICES[i]);
			if (incomingUsername != null && myUsername != null)
			{
				return myUsername.compareTo(incomingUsername);
			}
		}
		return firstServiceWithUsername() - ((BuddyInfo)obj).firstServiceWithUsername();
	}

	private int firstServiceWithUsername()
	{
		for (int i = 0; i < ChatServiceType.ALL_SERVICES.length; i++)
		{
			if (getUsername(ChatServiceType.ALL_SERVICES[i]) != null)
			{
				return i;
			}
		}
		return ChatServiceType.ALL_SERVICES.length;
	}
}
