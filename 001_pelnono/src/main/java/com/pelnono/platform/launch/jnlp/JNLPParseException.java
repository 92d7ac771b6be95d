/*
 * Checked exception signalling that a launch descriptor could not be read or parsed; it carries
 * only a text message.
 */
package com.pelnono.platform.launch.jnlp;

public class JNLPParseException extends Exception
{
    ///////////////////////////////////////////////////////////////////////////////////
    //  CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////

    public JNLPParseException(String message)
    {
        super(message);
    }
}
