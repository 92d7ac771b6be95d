/*
 * Holds the header block of one local chat message: sender, auto-reply flag and body length. One
 * constructor parses header lines received from a peer and rejects anything other than the fixed
 * command line followed by Auto-Reply, Content-Length and Sender headers. The other constructor
 * builds a header for sending, and toString renders it as CRLF-terminated lines ending in a blank
 * line, which LocalService writes just before the body.
 */
package com.pelnono.platform.chat.local;

import java.util.ArrayList;
import java.util.StringTokenizer;

final class MessageInfo
{
    private static final String MESSAGE_COMMAND  = "Pepper Chat Message";
    private static final String AUTO_REPLY       = "Auto-Reply: ";
    private static final String VERSION          = "Version: ";
    private static final String COLON            = ":";
    private static final String FALSE            = "false";
    private static final String TRUE             = "true";

    private boolean autoReply = false;
    private String  sender = null;
    private int     length = 0;

    // We always create these explicitly
    private MessageInfo() { }

    /**
     * Headers that are missing keep their defaults: autoReply false, sender null and length 0, so
     * an empty list yields all three. A repeated header overwrites the earlier value, and an
     * Auto-Reply value other than "true" leaves the flag false.
     */
    MessageInfo(ArrayList messageHeaders)
    throws BadMessageException
    {
        String          headerLine = null;
        String          headerName = null;
        String          headerVal = null;
        int             colonIndex = -1;
        StringTokenizer tk = null;

        for(int i=0; i < messageHeaders.size(); i++)
        {
            headerLine = (String)messageHeaders.get(i);

            if (i == 0) // Message command
            {
                if (!headerLine.equals(MESSAGE_COMMAND))
                {
                    throw new BadMessageException(
                        "Invalid message command." + headerLine
                    );
                }
            }
            else // All the rest are message headers
            {
                tk = new StringTokenizer(headerLine, COLON);
                // The line must split on colons into exactly two tokens, so a value that contains
                // a colon, or a line with nothing after the colon, is rejected.
                if (tk.countTokens() != 2)
                {
                    throw new BadMessageException(
                        "Invalid message header, not enough tokens" + headerLine
                    );
                }

                // Appending ": " lets the name match constants that include the trailing space.
                // For example, "Sender: bob" gives the name "Sender: " and the value " bob", which
                // is trimmed to "bob".
                headerName = (tk.nextToken()) + COLON + " ";
                headerVal = tk.nextToken();

                if (headerName.equals(AUTO_REPLY))
                {
                    if (headerVal.trim().equals(TRUE))
                        autoReply = true;
                }
                else if (headerName.equals("Content-Length: "))
                {
                    try
                    {
                        this.length = Integer.parseInt(headerVal.trim());
                    }
                    catch(NumberFormatException e)
                    {
                        throw new BadMessageException(
                            "Invalid content-length header" + headerLine
                        );
                    }
                }
                else if (headerName.equals("Sender: "))
                    sender = headerVal.trim();
                else
                {
                    throw new BadMessageException(
                        "Invalid message header" + headerLine
                    );
                }
            }
        }
    }

    MessageInfo(
        int     length,
        String  sender,
        boolean autoReply)
    {
        this.length = length;
        this.sender = sender;
        this.autoReply = autoReply;
    }

    boolean getAutoReply()
    {
        return(autoReply);
    }

    int getLength()
    {
        return(length);
    }

    String getSender()
    {
        return(sender);
    }

    /**
     * With length 2, sender "me" and autoReply false this yields "Pepper Chat
     * Message\r\nAuto-Reply: false\r\nContent-Length: 2\r\nSender: me\r\n\r\n". The lines before
     * the blank one are accepted by the parsing constructor.
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append(MESSAGE_COMMAND);
        result.append("\r\n");
        result.append(AUTO_REPLY);
        if (autoReply)
            result.append(TRUE);
        else
            result.append(FALSE);
        result.append("\r\n");

        result.append("Content-Length: ");
        result.append(length);
        result.append("\r\n");

        result.append("Sender: ");
        result.append(sender);
        result.append("\r\n");

        result.append("\r\n");

        return(result.toString());
    }
}
