package com.pelnono.platform.util;

public class AsciiHex {
	private static final String ASCII_ZERO = "0";
	
	/**
	 * Convert to the byte values that are equivalent to the string of hex characters
	 */
	public static byte[] convertHexStringToBytes(String hexString) {
		// Strip the 0x chunks out
		hexString = stripHex(hexString);
		
		int length = hexString.length();
		// Odd lengths round up: the first character alone fills the first byte. For example "abc"
		// gives {0x0a, 0xbc}.
		byte[] bytes = new byte[(length + 1) / 2];		

		int idx = 0;
		int byteIdx = 0;
		
		if (length % 2 == 1) {
			// Any character outside 0-9, a-f throws IllegalArgumentException; an empty string
			// yields an empty array.
			bytes[byteIdx++] = (byte) hexCharToInt(hexString.charAt(idx++));
		}
		
		while (idx < length) {
			bytes[byteIdx] = (byte) (hexCharToInt(hexString.charAt(idx++)) << 4);
			bytes[byteIdx++] |= (byte) hexCharToInt(hexString.charAt(idx++));
		}
		
		return bytes;
	}
	
	private static String stripHex(String hexString) {
		// Lowercase it.
		hexString = hexString.toLowerCase();
		
		int stringIdx = hexString.indexOf("0x");
		
		while (stringIdx != -1) {
			if (stringIdx == 0) {
				hexString = hexString.substring(stringIdx + 2);
			}
			else {
				hexString = hexString.substring(0, stringIdx) + hexString.substring(stringIdx + 2);
			}
			
			stringIdx = hexString.indexOf("0x");
		}
		
		return hexString;
	}
	
	/**
	 * Converts a hex character to its integer equivalent
	 *
	 * @param c The hex character, which must be 0-9, a-f, or A-F
	 */
	public static int hexCharToInt(char c) {
		// Ranges are ASCII codes for '0'-'9', 'A'-'F' and 'a'-'f'.
		if (c >= 0x30 && c <= 0x39) {
			return c - 0x30;
		}
		else if (c >= 0x41 && c <= 0x46) {
			return c - 0x41 + 0x0A;
		}
		else if (c >= 0x61 && c <= 0x66) {
			return c - 0x61 + 0x0A;
		}
		
		throw new IllegalArgumentException("Hexadecimal chracter is not legal: " + c);
	}

	
	/**
	 * Converts a two-character hex array to its integer equivalent.
	 *
	 * @param highNibble The high order nibble, which must be 0-9, a-f, or A-F
	 * @param lowNibble The low order nibble, which must be 0-9, a-f, or A-F
	 */
	public static int hexCharsToInt(char highNibble, char lowNibble) {
		int result = 0;
		
		result = hexCharToInt(lowNibble);
		// Example: ('F', 'f') gives 15 * 16 + 15 = 255.
		result += hexCharToInt(highNibble) * 16;
		
		return result;
	}
	
	/**
	 * Converts the byte into a string that represents the byte in hexadecimal.
	 */
	public static String toAsciiHex(int inByte) {
		byte[] in = new byte[1];
		// Only the low 8 bits are kept: 0x1FF prints as "ff".
		in[0] = (byte) inByte;
		
		return toAsciiHex(in);
	}
	
	/**
	 * Converts the bytes into a string that represents them in hexadecimal.
	 */
	public static String toAsciiHex(byte[] bytes) {
		StringBuffer result = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
			// "ffffffff".
			String hexChar = Integer.toHexString(bytes[i] & 0xFF);

			if (hexChar.length() == 1) {
				// Pads single digits so every byte takes two characters, e.g. 5 gives "05".
				result.append(ASCII_ZERO);
			}
			
			result.append(hexChar);
		}
		
		return result.toString();
	}

	/**
	 * Main method
	 */
	public static void main(String[] args) {
		byte[] bytes;
		
		String usageMessage = "Usage: [-h|-a] val\n" +
							"-h indicates that the val is a set of hex characters\n" +
							"-a indicates that the val is a an ascii string\n" +
							"val is an ascii string or a string of hex characters";		
	
		// 2 arguments expected
		if (args.length != 2) {
			System.out.println(usageMessage);
			System.exit(0);
		}
		
		if (args[0].equals("-h")) {
			bytes = convertHexStringToBytes(args[1]);
			
			for (int i = 0; i < bytes.length; i++) {
				System.out.println("byte: " + bytes[i]);
			}
		}
		else if (args[0].equals("-a")) {
			// Uses the platform default charset; bytes print as signed decimals.
			bytes = args[1].getBytes();

			for (int i = 0; i < bytes.length; i++) {
				System.out.println("byte: " + bytes[i]);
			}

		}
		else {
			System.out.println(usageMessage);
			System.exit(0);
		}

	}
	
}
