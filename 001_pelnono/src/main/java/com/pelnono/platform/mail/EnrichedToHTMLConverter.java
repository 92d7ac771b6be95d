package com.pelnono.platform.mail;

import com.pelnono.platform.util.StringUtils;

/**
 * Converts enriched text <code>(text/enriched)</code> to HTML. Based on
 * RFC 1896. At this time, some paragraph tags (such as x-rgb) are not handled
 * and elements like table and comment tags are ignored.
 */
public class EnrichedToHTMLConverter {

    public static String enrichedToHTML(String enrichedText) {

        StringBuffer buf = new StringBuffer();
        char c;
        String token = null;
        int paramct = 0;
        int nofill = 0;	// pre formatted

        // normalize line feeds
        enrichedText = StringUtils.replace(enrichedText, "\r\n", "\n");
        enrichedText = enrichedText.replace('\r', '\n');

        // parse for markup...
        char[] chars = enrichedText.toCharArray();
        for (int iter = 0; iter < chars.length; iter++) {

            c = chars[iter];

            // look for <...>, which tells us what markup tag to use
            if (c == '<') {
                c = (iter + 1 < chars.length) ? chars[++iter] : '<';
                if (c == '<') {
                    // <<character> removes the '<'
                    // convert to &lt;
                    buf.append("&lt;");
                }
                else {
                    // markup tag. assumes > (non-escaped) closes tag
                    int closeIndex = enrichedText.indexOf('>', iter);
                    if (closeIndex < 0) {
                        buf.append("&lt;");
                        iter--;
                        continue;
                    }
                    token = enrichedText.substring(iter, closeIndex);
                    token = token.toLowerCase();
                    // bump the iter
                    iter = closeIndex;

                    // once the param tag is found, everything between <param> and
                    // </param> has to pass through verbatim.
                    // anything between will be parsed as part of the <param> token.

                    // </param>
                    if (token.equals("/param")) {

                        paramct--;
                        buf.append("-->");

                    }
                    // "passthru" text inside params
                    else if (paramct > 0) {

                        buf.append("&lt;");
                        buf.append(token);
                        buf.append("&gt;");

                    }
                    else {
                        // markup start
                        buf.append('<');

                        // <nofill>
                        if (token.equals("nofill")) {
                            nofill++;
                            buf.append("pre");
                        }

                        // </nofill>
                        else if (token.equals("/nofill")) {
                            nofill--;
                            buf.append("/pre");
                        }

                        // <bold>
                        else if (token.equals("bold")) {
                            buf.append("b");
                        }

                        // </bold>
                        else if (token.equals("/bold")) {
                            buf.append("/b");
                        }

                        // <italic>
                        else if (token.equals("italic")) {
                            buf.append("i");
                        }

                        // </italic>
                        else if (token.equals("/italic")) {
                            buf.append("/i");
                        }

                        // <fixed>
                        else if (token.equals("fixed")) {
                            buf.append("tt");
                        }

                        // </fixed>
                        else if (token.equals("/fixed")) {
                            buf.append("/tt");
                        }

                        // <underline>
                        else if (token.equals("underline")) {
                            buf.append("u");
                        }

                        // </underline>
                        else if (token.equals("/underline")) {
                            buf.append("/u");
                        }

                        // <x-tad-bigger>
                        else if (token.equals("x-tad-bigger")) {
                            buf.append("font size=\"+1\"");
                        }

                        // </x-tad-bigger>
                        else if (token.equals("/x-tad-bigger")) {
                            buf.append("/font");
                        }

                        // <x-tad-smaller>
                        else if (token.equals("x-tad-smaller")) {
                            buf.append("font size=\"-1\"");
                        }

                        // </x-tad-smaller>
                        else if (token.equals("/x-tad-smaller")) {
                            buf.append("/font");
                        }

                        // <color>
                        // the param tag  should be first, then the param text,
                        // then the closing param tag
                        else if (token.equals("color")) {
                            String lookfor = "<param>";
                            int nextChar = iter + 1;
                            String paramStr = enrichedText.substring(nextChar, Math.min(nextChar + lookfor.length(), enrichedText.length()));

                            if (paramStr.equals(lookfor)) {
                                // find end of param
                                String newlookfor = "</param>";
                                int index = enrichedText.indexOf(newlookfor, nextChar + lookfor.length());
                                if (index > 0) {
                                    paramStr = enrichedText.substring(nextChar + lookfor.length(), index);

                                    // now, parse the param text
                                    String color = getColorFromParam(paramStr);

                                    buf.append("font color=\"");
                                    // escape quotes so the value cannot leave the attribute
                                    buf.append(StringUtils.replace(color, "\"", "&quot;"));
                                    buf.append("\"");

                                    iter = index + newlookfor.length() - 1;
                                }
                            }

                        }

                        // </color>
                        else if (token.equals("/color")) {
                            buf.append("/font");
                        }

                        // <fontfamily>
                        // format: <fontfamily><param>serif, fixed</param>
                        else if (token.equals("fontfamily")) {
                            String lookfor = "<param>";
                            int nextChar = iter + 1;
                            String paramStr = enrichedText.substring(nextChar, Math.min(nextChar + lookfor.length(), enrichedText.length()));

                            if (paramStr.equals(lookfor)) {
                                // find end of param
                                String newlookfor = "</param>";
                                int index = enrichedText.indexOf(newlookfor, nextChar + lookfor.length());
                                if (index > 0) {
                                    paramStr = enrichedText.substring(nextChar + lookfor.length(), index);

                                    // now, parse the param text
                                    // TODO: check that it can only specify one font

                                    buf.append("font face=\"");
                                    // escape quotes so the value cannot leave the attribute
                                    buf.append(StringUtils.replace(paramStr, "\"", "&quot;"));
                                    buf.append("\"");

                                    iter = index + newlookfor.length() - 1;
                                }
                            }

                        }

                        // </fontfamily>
                        else if (token.equals("/fontfamily")) {
                            buf.append("/font");
                        }

                        // <excerpt>
                        else if (token.equals("excerpt")) {
                            buf.append("blockquote");
                        }

                        // </excerpt>
                        else if (token.equals("/excerpt")) {
                            buf.append("/blockquote");
                        }

                        // <flushleft>
                        else if (token.equals("flushleft")) {
                            buf.append("div align=\"left\"");
                        }

                        // </flushleft>
                        else if (token.equals("/flushleft")) {
                            buf.append("/div");
                        }

                        // <flushright>
                        else if (token.equals("flushright")) {
                            buf.append("div align=\"right\"");
                        }

                        // </flushright>
                        else if (token.equals("/flushright")) {
                            buf.append("/div");
                        }

                        // <flushboth>
                        else if (token.equals("flushboth")) {
                            buf.append("div align=\"justify\"");
                        }

                        // </flushboth>
                        else if (token.equals("/flushboth")) {
                            buf.append("/div");
                        }

                        // <center>
                        else if (token.equals("center")) {
                            buf.append("div align=\"center\"");
                        }

                        // </center>
                        else if (token.equals("/center")) {
                            buf.append("/div");
                        }

                        // unknown/comment/table/etc
                        else {
                            // some kind of comment or something...
                            // <?tag> should be ignored.
                            // to deal with special comments like <!table> or <!comment>,
                            // pass them through inside an HTML comment as <!--?tag-->
                            buf.append("!--?");
                            buf.append(token);

                            //params: increase paramct
                            if (token.equals("param")) {
                                paramct++;
                                //we want it to look like <tag params> rather than <tagparams>
                                buf.append(' ');
                                // the comment is closed by </param>
                                continue;
                            }
                            buf.append("--");
                        }

                        // markup end
                        buf.append('>');

                    } // end markup parsing
                }
            }
            // convert gt's to html format
            else if (c == '>') {
                buf.append("&gt;");
            }
            // convert amps to html format
            else if (c == '&') {
                buf.append("&amp;");
            }
            // convert tab to html format
            else if (c == '\t') {
                buf.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            }
            // convert line feeds to line breaks 
            else {
                if (c == '\n') {
                    // looking for extra lines
                    if (nofill <= 0 && paramct <= 0) {
                        // look for more lines
                        boolean moreLines = false;
                        while (++iter < chars.length) {
                            if (chars[iter] == '\n') {
                                buf.append("<br>");
                                moreLines = true;
                            } else {
                                break;
                            }
                        }
                        if (!moreLines) {
                            c = ' ';
                        }
                        // go back an iter so we don't skip any characters
                        iter--;
                    }
                }
                buf.append(c);
            }
        }

        return buf.toString();
    } // end enrichedToHTML()


    /**
     * Get the color from the RGB params
     */
    protected static String getColorFromParam(String param) {

        int comma = param.indexOf(",");
        int lastcomma = 0;
        if (comma > -1) {
            String redStr = param.substring(lastcomma, comma);
            lastcomma = comma + 1;
            comma = param.indexOf(",", lastcomma);
            if (comma < 0) {
                comma = param.length();
            }
            String greenStr = param.substring(lastcomma, comma);
            String blueStr = param.substring(Math.min(comma + 1, param.length()));

            // TODO: do conversion of dec values to hex?
            StringBuffer buf = new StringBuffer("#");
            buf.append(redStr.substring(0, Math.min(2, redStr.length())));
            buf.append(greenStr.substring(0, Math.min(2, greenStr.length())));
            buf.append(blueStr.substring(0, Math.min(2, blueStr.length())));
            return buf.toString();
        }
        else if (param.toLowerCase().equals("cyan")) {
            return "aqua";
        }
        else if (param.toLowerCase().equals("magenta")) {
            return "fuchsia";
        }
        else {
            return param;
        }

    } // end getColorFromParam


    /*
    * Test converter
       */
    public static void main(String[] args) throws Exception {
        StringBuffer buf = new StringBuffer();
        int c;
        while ((c = System.in.read()) != -1) {
            buf.append((char) c);
        }
        System.out.println(enrichedToHTML(buf.toString()));
    }

} // end EnrichedToHTMLConverter
