package com.pelnono.platform.mail;

import com.pelnono.platform.util.StringUtils;

/**
 * Converts HTML to plain text.
 */
public class HTMLToPlaintextConverter {

	/* Text to use for line delimiter */
	private static final String CRLF = "\r\n";

	private static final String QUOTE = "> ";


	public static String htmlToPlaintext(String htmlText) {

		StringBuffer buf = new StringBuffer();
		char c;
		String token = null;
		int quoteLevel = 0;
		int preLevel = 0;
		boolean strippingSpace = true;

	    // normalize line feeds
	    htmlText = StringUtils.replace(htmlText, "\r\n", "\n");
	    htmlText = htmlText.replace('\r', '\n');

		// parse for markup
		char[] chars = htmlText.toCharArray();
		for (int iter = 0; iter < chars.length; iter++) {

			c = chars[iter];

			// look for <...>, which tells us what markup tag
			if (c == '<' && htmlText.indexOf('>', iter) >= 0) {
				// markup tag. assumes non-escaped ">" closes the tag
				int closeIndex = htmlText.indexOf('>', iter);
				token = htmlText.substring(iter + 1, closeIndex);
				token = token.toLowerCase();
				// bump the iter
				iter = closeIndex;

				if (token.equals("blockquote")) {
					quoteLevel++;
					emitLineBreak(buf, quoteLevel);
				}
				else if (token.equals("/blockquote")) {
					quoteLevel--;
					buf.append(CRLF);
				}
				// line breaks
				else if (token.equals("br")) {
					emitLineBreak(buf, quoteLevel);
				}
				// pre
				else if (token.equals("pre")) {
					preLevel++;
				}
				// /pre
				else if (token.equals("/pre")) {
					preLevel--;
				}
				else if (token.equals("div")) {
					emitLineBreak(buf, quoteLevel);
				}
				else if (token.equals("/div")) {
					emitLineBreak(buf, quoteLevel);
				}
			}
			else if (c == '&' && isEntityAt(htmlText, iter)) {
				// convert special character codes into their plain text equivalent
				c = chars[++iter];
				int closeIndex = htmlText.indexOf(';', iter);
				token = htmlText.substring(iter, closeIndex);
				// bump the iter
				iter = closeIndex;

				if (token.equals("gt")) {
					buf.append('>');
				}
				else if (token.equals("lt")) {
					buf.append('<');
				}
				else if (token.equals("nbsp")) {
					buf.append(' ');
				}
				else if (token.equals("amp")) {
					buf.append("&");
				}
				else if (token.equals("quot")) {
					buf.append('\"');
				}
				else if (token.equals("apos")) {
					buf.append('\'');
				}
			}
			// reset space stripping at line breaks
			else if (c == '\n' && !(preLevel > 0)) {
				if (buf.length() > 0 && !Character.isWhitespace(buf.charAt(buf.length() - 1))) {
					buf.append(' ');
				}
				strippingSpace = true;
			}
			// strip extra whitespace unless in pre
			else if (c == ' ' && !(preLevel > 0) && strippingSpace) {
				while (++iter < chars.length) {
					c = chars[iter];
					if (c != ' ') {
						break;
					}
				}
				// go back an iter so we don't skip any characters
				iter--;
				// add a space if we haven't stripped any yet
				if (strippingSpace == false) {
					buf.append(c);
				}

				strippingSpace = false;
			}

			else {
				buf.append(c);
				strippingSpace = false;
			}

		}

		return buf.toString();
	}


	private static boolean isEntityAt(String text, int ampIndex) {
		int closeIndex = text.indexOf(';', ampIndex + 1);
		if (closeIndex <= ampIndex + 1) {
			return false;
		}
		for (int i = ampIndex + 1; i < closeIndex; i++) {
			char ch = text.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '#') {
				return false;
			}
		}
		return true;
	}


	/**
	 * Emit a line break and add quotes depending on the current quote level.
	 * 
	 * @param buf
	 * @param quoteLevel
	 */
	private static void emitLineBreak(StringBuffer buf, int quoteLevel) {
		buf.append(CRLF);
		for (int i = 0; i < quoteLevel; i++) {
			buf.append(QUOTE);
		}
	}


	/*
	 * Test converter
	 */
	public static void main(String[] args) throws Exception {
		StringBuffer buf = new StringBuffer();
		int c;
		while ((c = System.in.read()) != -1) {
			buf.append((char) c);
		}
		System.out.println(htmlToPlaintext(buf.toString()));
	}

}
