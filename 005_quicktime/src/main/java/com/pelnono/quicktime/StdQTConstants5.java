/*
 * Load-state levels returned by Movie.getLoadState: larger values mean more loaded, and -1 means
 * an error.
 */
package com.pelnono.quicktime;

public class StdQTConstants5 
{
	public static final int kMovieLoadStateComplete = 100000;
	
	public static final int kMovieLoadStateError = -1;
	
	public static final int kMovieLoadStateLoading = 1000;
	
	public static final int kMovieLoadStatePlayable = 10000;
	
	public static final int kMovieLoadStatePlaythroughOK = 20000;
}
