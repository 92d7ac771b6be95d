/*
 * Static entry point to the native QuickTime session. Class initialization loads the native
 * library, records in qtOK whether initIDs succeeded, and sets the flag constants. open() checks
 * qtOK before calling the native openQT. It must be called before the version queries and
 * enterMovies, as main shows by running the whole sequence through to playing a movie.
 */
package com.pelnono.quicktime;

/*-------------------------------------------------------
*   QuickTime Java Session
*
*---------------------------------------------------------
*/
public class QTSession 
{
	
/* Initialization flags and OS values */

public static int kInit3D,kInitVR,kMacOS,kMacOSX,kWin32;

/**
 * main opens this fixed absolute path; it goes on to OpenMovieFile.asRead even when exists()
 * reports false.
 */
private static final String TEST_MP3_PATH = "C:\\Money.mp3";

private static final String QTJ_DLL = "QTJNative";

/**
 * Set to true only in the static block and only when initIDs returns true, so a failed
 * initialization holds for the life of the class.
 */
private static boolean qtOK = false;

//------------------------------------------ Static 

static 
{
	// The library must load before initIDs, which is native. A load failure aborts class
	// initialization, and later uses of QTSession then fail with NoClassDefFoundError.
	System.loadLibrary(QTJ_DLL);
	if (initIDs()) qtOK = true;

	// The init flags and the OS values share bits: kInitVR and kMacOS are both 1, and kInit3D and
	// kWin32 are both 2. Each value has meaning only within its own group.
	kInit3D = 1 << 1;
	kInitVR = 1 << 0;
	kMacOS = 1 << 0;
	kMacOSX = 1 << 2;
	kWin32 = 1 << 1;
}

//------------------------------------------ Private methods

private static native int getVersion();

private static native boolean initIDs();

private static native void openQT() throws QTException;

//------------------------------------------ Public methods

public static void addActiveCanvas(Object canvas)
{

}

public static boolean canDoFullScreen()
{
	return false;
}

public static native void close();

/**
 * Gives the failure message before any native session call is made.
 */
static void checkQT() throws QTException 
{
	if (!qtOK) throw new QTException("Static initialization of QuickTime native library failed.");
}

public static native void enterMovies() throws QTException;

public static native void exitMovies();

public static int gestalt(int selector) throws QTException
{
	return 0;
}

public final static int getBugFixVersion()
{
	return 0;
}

public final static int getDeveloperVersion()
{
	return 0;
}

public static int getJavaVersion()
{
	return 0;
}

public static native int getMajorVersion();

public static native int getMinorVersion();

/**
 * Returns the raw value of the native getVersion call; the major and minor numbers come from
 * separate native calls.
 */
public static int getQTVersion()
{ 
	int version = getVersion();
	return version;
}
public static int getQTMajorVersion()
{
	return 0;
}

public static int getQTMinorVersion()
{
	return 0;
}

public static boolean hasSecurityRestrictions()
{
	return false;
}


public static void initialize(int flags) throws QTException
{

}

public static void initialize(int flags, Class callingClass) throws QTException
{

}

public static void initialize3D() throws QTException
{

}

public static void initializeVR() throws QTException
{

}

public static boolean is3DInitialized()
{
	return false;
}

public static boolean isClassSigned()
{
	return false;
}


public static boolean isCurrentOS(int osValue)
{
	return false;
}

public static boolean isInitialized()
{
	return false;
}
public static boolean isQD3DAvailable() throws QTException
{
	return false;
}

public static boolean isQTVRAvailable() throws QTException
{
	return false;
}

public static boolean isVRInitialized()
{
	return false;
}

/**
 * checkQT must come first, so that a failed library setup throws a QTException with a reason
 * instead of reaching openQT.
 */
public static void open() throws QTException
{
	checkQT();
	openQT();
}

public static void open(int flags) throws QTException
{

}

public static void open(int majorVersion, int minorVersion, int flags) throws QTException
{ 

}
public static void open(Class callingClass) throws QTException
{

}

public static void open(int flags, Class callingClass) throws QTException
{

}

public static void open(int majorVersion, int minorVersion, int flags, Class callingClass) 
throws QTException { 

}

public static void removeActiveCanvas(Object canvas)
{ 
}

public static void terminate()
{
}

public static void terminate3D()
{

}

public static Object terminationLock()
{
	Object ret = null;
	return ret;
}

public static void terminateVR()
{

}

/**
 * Runs the full sequence: open, version queries, enterMovies, open the file for reading, load the
 * movie, start tasking, then activate and start it. The first QTException stops the sequence and
 * is printed.
 */
public static void main(String args[])
{
	System.out.println("QTSession.main() called.");
	try 
	{
		open();
		System.out.println("QTSession.open() OK!!!");
		int ver = getQTVersion();
		System.out.println("QTSession.getVersion() -- " + ver);
		int major = getMajorVersion();
		System.out.println("QTSession.getMajorVersion() -- " + major);
		int minor = getMinorVersion();
		System.out.println("QTSession.getMinorVersion() -- " + minor);
 		enterMovies();
		System.out.println("QTSession.enterMovies() OK!!!");
		QTFile ff = new QTFile(TEST_MP3_PATH);
		if (ff.exists())
		{
			System.out.println("QTSession " + ff.getPath() + " exists!");
		}
		OpenMovieFile ofm = null;
		ofm = OpenMovieFile.asRead(ff);
		System.out.println("OpenMovieFile.asRead() OK, refNum is - " + OpenMovieFile.ID(ofm));
		Movie imInTheMovies = null;
		imInTheMovies = Movie.fromFile(ofm);
		// This replaces any running tasker with a new TaskThread that calls the native moviesTask
		// about every 300 ms, giving the movies processing time while they play.
		TaskAllMovies.addMovieAndStart();
		imInTheMovies.setActive(true);
		imInTheMovies.start();
		System.out.println("Movie.fromFile() OK, movie is - " + Movie.ID(imInTheMovies));
	} 
	catch (QTException qte) 
	{ 
		System.out.println("Native error - " + qte);
	}
}
}
