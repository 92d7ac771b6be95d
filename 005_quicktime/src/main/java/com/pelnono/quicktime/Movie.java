/*
 * Wraps a native movie whose refnum is held by QTObject. Callers get a Movie through fromDataRef
 * or fromFile; these run a package-private constructor that hands the refnum of a DataRef or of an
 * already opened OpenMovieFile to a native loader. Almost every public method then forwards
 * ID(this) to a static native method of the same name and returns its result unchanged.
 * QTSession.main shows the order of calls: open an OpenMovieFile, build the Movie from it, start
 * the tasking thread, then call setActive(true) and start().
 */
package com.pelnono.quicktime;

//-----------------------------------------------
//
//
// This class contains very little; most of the
// QuickTime movie API is not implemented here.
//
//
// Methods not yet implemented include
// convertStringToTime(), the getChapter* methods,
//  flatten(), get/setKeysEnabled(),
//  getSelectionDuration(), getSelectionTime(),
//  getSoundVolume() and many more.
//
//-----------------------------------------------

public class Movie extends QTObject 
{
//---------------------------------------- Private members and methods

	private String bitRate = null;
	private String sampleRate = null;
	private String channelMode = null;
			
	private static native void disposeMovie(int ID) throws QTException;

	private static native int getDuration(int ID) throws QTException;

	private static native int getLoadState(int ID) throws QTException;

	private static native void getSoundDescription(int ID) throws QTException;

	private static native int getTime(int ID) throws QTException;

	private static native int getTimeBase(int ID) throws QTException;

	private static native int getTimeScale(int ID) throws QTException;

	private static native int maxLoadedTime(int ID) throws QTException;

	private static native void prePreroll(int ID, int time, float rate) throws QTException;

	private static native void preroll(int ID, int time, float rate) throws QTException;

	private native byte[] newMovieFromDataRef(int ID, int flags) throws QTException;

	private native byte[] newMovieFromFile(int refNum, int ID) throws QTException;
	
	private static native void setActive(int ID, boolean active) throws QTException;

	private static native void start(int ID) throws QTException;

	private static native void stop(int ID) throws QTException;

	private static native void task(int ID, int count) throws QTException;
	
	/**
	 * This constructor is private, so code outside the package can only get a Movie through the
	 * static factories, each of which loads a native movie.
	 */
	private Movie() {}

//---------------------------------------- Constructors	
	Movie(DataRef dataRef, int flags) throws QTException 
	{
		// The flags are passed to the native loader unchanged, for example newMovieActive |
		// newMovieDontResolveDataRefs = 1 | 2 = 3.
		newMovieFromDataRef(ID(dataRef), flags); 
	}

	Movie(OpenMovieFile movieFile) throws QTException 
	{
		// The OpenMovieFile must already be open, as OpenMovieFile.asRead leaves it; the loader's
		// second argument is always 0 here.
		newMovieFromFile(ID(movieFile), 0); 
	}
	
//---------------------------------------- Public methods

	public void disposeQTObject() 
	{
		// A failure is printed because the overridden QTObject method declares no checked
		// exception.
		try 
		{
			disposeMovie(ID(this));
		} 
		catch (QTException qte) 
		{
			System.out.println("Movie.disposeQTObject() failed - " + qte);
		}
	}

	public static Movie fromDataRef(DataRef dataRef, int flags)
		 throws QTException 
	{
		 Movie result = new Movie(dataRef, flags);
		 return result;
	}
	 
	public static Movie fromFile(OpenMovieFile ofm)
		 throws QTException
	{ 
		Movie result = new Movie(ofm);
		return result;
	}
	 
	public static Movie fromFile(OpenMovieFile ofm, int flags,
						 Object movieInfo)
	{ 
	 Movie result = null;
	 return result;
	}
	
	public String getBitRate() throws QTException
	{
		return bitRate;
	}

	public String getChannelMode() throws QTException 
	{
		return channelMode;
	}

	public int getDuration() throws QTException 
	{
		int result = getDuration(ID(this));
		return result;
	}

	/**
	 * The StdQTConstants5 load states rise with progress, so a test such as state >=
	 * kMovieLoadStatePlayable (10000) also accepts PlaythroughOK (20000) and Complete (100000),
	 * while an error gives -1.
	 */
	public int getLoadState() throws QTException 
	{
		int result = getLoadState(ID(this));
		return result;
	}

	public String getSampleRate() throws QTException 
	{
		return sampleRate;
	}
	
	public void getSoundDescription() throws QTException 
	{
		getSoundDescription(ID(this));	
	}

	public int getTime() throws QTException 
	{
		int result = getTime(ID(this));
		return result;
	}
	
	public int getTimeBase() throws QTException 
	{
		int result = getTimeBase(ID(this));
		return result;
	}

	/**
	 * Movie times are counted in units of this scale: a getTime() of 1800 with a scale of 600 is 3
	 * seconds.
	 */
	public int getTimeScale() throws QTException 
	{
		int result = getTimeScale(ID(this));
		return result;
	}
	
	/**
	 * Each call builds a new UserData wrapper from this movie's refnum.
	 */
	public UserData getUserData() throws QTException 
	{
		UserData result = new UserData(this);
		return result;  
	}
	
	/**
	 * The result is in the same time units as getDuration, so comparing the two shows how much of
	 * the movie has loaded.
	 */
	public int maxLoadedTimeInMovie() throws QTException 
	{
		int result = maxLoadedTime(ID(this));
		return result;
	}
	
	/**
	 * Takes the start time in movie time units and the intended playback rate, both passed
	 * unchanged to the native call.
	 */
	public void prePreroll(int time, float rate) throws QTException 
	{
		prePreroll(ID(this), time, rate);	
	}
	
	public void preroll(int time, float rate) throws QTException {
		preroll(ID(this), time, rate);	
	}
	
	public void setActive(boolean active) throws QTException 
	{
		setActive(ID(this), active);	
	}

	public void start() throws QTException 
	{
		start(ID(this));	
	}

	public void stop() throws QTException 
	{
		stop(ID(this));	
	}
	
	/**
	 * This processes only this movie; TaskThread instead calls the global native moviesTask every
	 * 300 ms.
	 */
	public void task(int time) throws QTException 
	{
		task(ID(this), time);	
	}

	public String toString() 
	{
		return new String("Movie[refNum - " + ID(this) + "]");
	}
}
