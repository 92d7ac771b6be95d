/*
 * Checked exception whose only usable constructor takes a message and is package-private.
 */
package com.pelnono.platform.chat;

public class BuddyExistsException extends Exception
{
	private BuddyExistsException()
	{}
	
	BuddyExistsException(String s)
	{
		super(s);
	}
}
