package com.pelnono.platform.util;

import java.awt.Color;

public class ColorUtils {

	public static Color convertToColor(String colorString) {
		// The string must have at least two characters, because c1 is read before the format is
		// known.
		char[] buf = colorString.toCharArray();
		int pos = 0;
		int len = buf.length;
		int pos2 = pos + len;
		
		char c = buf[pos];
		char c1 = buf[pos+1];
		
		// Hex string
		if (c == '#') {
			int r = 0;
			int g = 0; 
			int b = 0;
			
			// Fewer than four characters cannot hold even "#rgb".
			if (pos2 - pos < 4) {
				// Format error - return black;
				return Color.black;
			}
			
			// Characters beyond "#rrggbb" are ignored.
			if (pos2 - pos >= 7) {
				r = (convertToInt(buf[pos+1]) << 4) + convertToInt(buf[pos+2]);
				g = (convertToInt(buf[pos+3]) << 4) + convertToInt(buf[pos+4]);
				b = (convertToInt(buf[pos+5]) << 4) + convertToInt(buf[pos+6]);
			}
			else if (pos2 - pos == 6) {
				r = (convertToInt(buf[pos+1]) << 4) + convertToInt(buf[pos+2]);
				g = (convertToInt(buf[pos+3]) << 4) + convertToInt(buf[pos+4]);
				// With six characters blue has only its high nibble: "#11223" gives blue 0x30 =
				// 48.
				b = (convertToInt(buf[pos+5]) << 4) + 0;
			}
			else if (pos2 - pos < 6) {
				// Four or five characters use the short form, where each digit is doubled: "#f80"
				// gives (255, 136, 0). Invalid hex digits count as 0.
				r = convertToInt(buf[pos+1]);
				g = convertToInt(buf[pos+2]);
				b = convertToInt(buf[pos+3]);
				r = (r << 4) + r;
				g = (g << 4) + g;
				b = (b << 4) + b;
			}
			
			return new Color(r, g, b);
		}
		else if ((c == 'r' || c == 'R') && (c1 == 'g' || c1 == 'G')) {
			// Skip "rgb(" and the closing ")"
			pos += 4;
			pos2--;
			int r = 0;
			boolean p = false;
			boolean skip = false;
			int idx = pos;
		
			// Digits after a '.' are dropped, so "12.7" gives 12. A '%' anywhere scales the value,
			// so "50%" gives 127. Components that are missing stay 0.
			for (; idx < pos2; idx++) {
				c = buf[idx];
				if (c == ',') {
					idx++;
					break;
				}
				if (c == '.') {
					skip = true;
					continue;
				}
				if (c == '%') {
					p = true;
					continue;
				}
				if (c >= '0' && c <= '9' && !skip) {
					r *= 10;
					r += (c - '0');
				}
			}
	
			if (p) {
				// Adjust percent value
				r = (255 * r) / 100;
			}
		
			if (r < 0) {
				// Out of range value
				r = 0;
			}
			else if (r > 255) {
				// Out of range value
				r = 255;
			}
	
			int g = 0;
			
			p = false;
			skip = false;

			for (; idx < pos2; idx++) {
				c = buf[idx];
				if (c == ',') {
					idx++;
					break;
				}
				if (c == '.') {
					skip = true;
					continue;
				}
				if (c == '%') {
					p = true;
					continue;
				}
				if (c >= '0' && c <= '9' && !skip) {
					g *= 10;
					g += (c - '0');
				}
			}
		
			if (p) {
				// Adjust percent value
				g = (255 * g) / 100;
			}
		
			if (g < 0) {
				// Out of range value
				g = 0;
			}
			else if (g > 255) {
				// Out of range value
				g = 255;
			}
	
			int b = 0;
			p = false;
			skip = false;
	
			for (; idx < pos2; idx++) {
				c = buf[idx];
				if (c == ',') {
					idx++;
					break;
				}
				if (c == '.') {
					skip = true;
					continue;
				}
				if (c == '%') {
					p = true;
					continue;
				}
				if (c >= '0' && c <= '9' && !skip) {
					b *= 10;
					b += (c - '0');
				}
			}
		
			if (p) {
				// Adjust percent value
				b = (255 * b) / 100;
			}
			if (b < 0) {
				// Out of range value
				b = 0;
			}
			else if (b > 255) {
				// Out of range value
				b = 255;
			}
		
			return new Color(r, g, b);
		}
		
		return Color.black;
	}
	
	/**
	 * Converts an ascii character to an integer.
	 * @param c The ascii character... either 0-9, a=A, b=B, c=C, d=D, e=E, f=F
	 * @return An integer equivalent of the hex value.
	 * 0 if it was none of the above.
	 */
	private static int convertToInt(char c) {
		// Returning 0 for a non-hex character turns malformed colors into darker values instead of
		// an error.
		if (c >= '0' && c <= '9') {
			return c - '0';
		}

		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 0x0A;
		}

		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 0x0A;
		}
		
		return 0;
	}
		
}
