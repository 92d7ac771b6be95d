package com.pelnono.platform.chat;

import java.io.IOException;

/**
 * Service specific functionality delivered by implementors of this class.
 */
public interface ChatProvider
{

	/**
	 * Add a buddy to buddy list for this service
	 * @param username String
	 * @param group String group name
	 * @throws IOException An error occurred
	 */
	public void addBuddy(String username,
						String group)
			throws IOException;

	/**
	 * 	Notification that we're done with this session, session can be removed
	 */
	public void close(String username);
	
	/**
	 * Retrieve any ChatRoomProvider objects currently managed by this provider
	 * @return ChatRoomProvider
	 */
	public ChatRoomProvider getChatRoomProvider();
	
	/**
	 * Get current displayname for this service
	 * @return String displayname
	 */
	public String getDisplayname();

	/**
	 * Get current username for this service
	 * @return String username
	 */
	public String getUsername();
	
	/**
	 * Initialize connection to remote server.
	 * @param serviceUsername The user name that this connection is for
	 * @param password The password needed to establish a connection for this provider
	 * @param displayname of the username
	 * @throws IOException An error occurred
	 */
	public void init(String serviceUsername,
			         String password,
	                 String displayname)
			throws IOException;

	/**
	* Return whether chat rooms are supported, allows us to easily not have to
	* check for null all the time.
	* @return whether room supported or not
	*/
  public boolean isChatRoomSupported();

	/**
	 * Whether this provider is ready to process requests
	 * @return boolean
	 */
	public boolean isRunning();

	/**
	 * Remove buddy from buddy list.
	 * @param username String of buddy
	 */
	public void removeBuddy(String username);

	/**
	 * Send specified buddy a message over connection
	 * @param username String the username to send msg to
	 * @param message String (of buddy)
	 * @param autoReply Boolean indicates whether we were using the auto-responder at the time the message was sent.
	 * @throws IOException An error occurred
	 */
	public void sendMessage(String username, String message, boolean autoReply)
			throws IOException;

	/**
	 * Set that our status is away
	 * @param msg the away message
	 * @throws IOException An error occurred
	*/              
	public void setAway(String msg)
			throws IOException;

	/**
	 * Initiate shutdown for this provider
	 */
	public void shutdown();
}
