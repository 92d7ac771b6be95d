package com.pelnono.platform.chat;

import java.io.IOException;

/**
 * Interface encapsulating a message that is sent over a
 * Chat Provider connection.
 */
public interface ChatMessage
{
	public ChatServiceType getServiceType();

	public void process() throws Exception;

	/**
	 * Any Exception may escape a send.
	 */
	public void send() throws Exception, IOException;

	public String toString();
}
