package com.pelnono.platform.util;

import java.util.Random;

/**
	Generate a random guid by
	using charaters 0-9, a-z and A-Z. The min. string length
	is specified as a parameter to the method.
*/
public class RandomStringGenerator {

	private final static int STRINGCHARS_LEN = 62;
	private final static char [] STRINGCHARS = new char[STRINGCHARS_LEN];
	private static Random rand = new Random();


	static	{
		int idx = 0;
	    for ( int i = '0'; i <= '9'; i++, idx++ )	{
	      STRINGCHARS[idx] = (char)i;
        }
		for ( int i = 'a'; i <= 'z'; i++, idx++ )	{
	      STRINGCHARS[idx] = (char)i;
        }
		for ( int i = 'A'; i <= 'Z'; i++, idx++ )	{
			STRINGCHARS[idx] = (char)i;
        }
	}	// put all the chars that are required in generating the guid in an array


	private RandomStringGenerator()		{	super();	}

	public static String generateRandomString( int MIN_GUID_LENGTH )	{

		char [] chars = new char[ MIN_GUID_LENGTH ];
		for ( int i = 0; i < MIN_GUID_LENGTH; i++ )	{
			int randInt = rand.nextInt(STRINGCHARS_LEN);
			chars[i] = STRINGCHARS[randInt];
		}
		return String.valueOf(chars);
	}
}
