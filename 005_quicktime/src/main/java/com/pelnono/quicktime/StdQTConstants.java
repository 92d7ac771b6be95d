/*
 * Single-bit flags for loading movies, combined by OR: newMovieActive | newMovieDontAutoAlternates
 * = 1 | 8 = 9.
 */
package com.pelnono.quicktime;

public class StdQTConstants 
{
	public static final int newMovieActive = 1 << 0;
	
	public static final int newMovieDontAskUnresolvedDataRefs = 1 << 2;
	
	public static final int newMovieDontAutoAlternates = 1 << 3;
	
	public static final int newMovieDontResolveDataRefs = 1 << 1;
	
	public static final int newMovieDontUpdateForeBackPointers = 1 << 4;
}
