package com.pelnono.platform.media;

/**
 * <code>MediaException</code> represents a media-related exception.
 * 
 */
public class MediaException extends Exception
{

    /**
     * Constructs a <code>MediaException</code>.
     */
    public MediaException()
    {
    }

    /**
     * Constructs a <code>MediaException</code> given an <code>Exception</code>.
     */
    public MediaException(Exception e)
    {
        // The given exception becomes the cause, and the message becomes the cause's toString().
        super(e);
    }

    /**
     * Constructs a <code>MediaException</code> given an exception message.
     * 
     * @param message
     *            String The exception message.
     */
    public MediaException(String message)
    {
        super(message);
    }
}
