/*
 * Calls the two converters' static methods directly on fixed strings and compares the whole
 * output.
 */
package com.pelnono.platform.mail;

import junit.framework.TestCase;

/**
 * The mail text converters that the mains EnrichedToHTMLConverter and HTMLToPlaintextConverter
 * run on standard input.
 */
public class MailTextConvertersTest extends TestCase
{
    public void testEnrichedTextBecomesHTML()
    {
        // The blank line between paragraphs becomes a single <br>, and the output is trimmed
        // before the comparison.
        assertEquals("Hello <b>bold</b> and <i>it</i><br>\n<div align=\"center\">mid</div>",
            EnrichedToHTMLConverter.enrichedToHTML(
                "Hello <bold>bold</bold> and <italic>it</italic>\n\n<center>mid</center>\n").trim());
    }

    public void testHTMLBecomesPlainTextWithQuotes()
    {
        // Lines end in \r\n, the blockquote's text gets a "> " prefix, and the escaped &lt;x&gt;
        // comes out as literal <x> text.
        assertEquals("Hello there\r\n> quoted & more\r\n\r\nend <x>",
            HTMLToPlaintextConverter.htmlToPlaintext("<p>Hello <b>there</b></p>"
                + "<blockquote>quoted &amp; more</blockquote><br>end &lt;x&gt;"));
    }
}
