/*
 * Bit 8 (256) is above the StdQTConstants bits 0–4, so it can be OR-ed with them.
 */
package com.pelnono.quicktime;

public class StdQTConstants4 
{
	public static final int newMovieAsyncOK = 1 << 8;
}
