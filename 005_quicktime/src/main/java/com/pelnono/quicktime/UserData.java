package com.pelnono.quicktime;

/**
* 
*
* Is called UserData: the user data attached to a movie,
* such as its text metadata entries.
*
*/
public class UserData extends QTObject 
{
	/**
	 * Constants whose first byte is 0xa9 have the high bit set, so they are negative as Java ints;
	 * kGenre2 is positive.
	 */
	public static final int kAlbum = 0xa9616c62; // '©alb' in hex	
	public static final int kArtist = 0xa9415254; // '©ART' in hex 
	public static final int kAuthor = 0xa9617574; // '©aut' in hex
	public static final int kChapter = 0xa9636870; // '©chp' in hex 
	public static final int kComment = 0xa9636d74; // '©cmt' in hex
	public static final int kComposer = 0xa9636f6d; // '©com' in hex
	public static final int kCopyright = 0xa9637079; // '©cpy' in hex 
	public static final int kCreationDate = 0xa9646179; // '©day' in hex
	public static final int kDescription = 0xa9646573; // '©des' in hex 
	public static final int kDirector = 0xa9646972; // '©dir' in hex
	public static final int kDisclaimer = 0xa9646973; // '©dis' in hex
	public static final int kEncodedBy = 0xa9656e63; // '©enc' in hex 
	public static final int kFullName = 0xa96e616d; // '©nam' in hex
	public static final int kGenre = 0xa967656e; // '©gen' in hex 
	public static final int kHostComputer = 0xa9687374; // '©hst' in hex 
	public static final int kInformation = 0xa9696e66; // '©inf' in hex
	public static final int kKeywords = 0xa96b6579; // '©key' in hex
	public static final int kMake = 0xa96d616b; // '©mak' in hex
	public static final int kModel = 0xa96d6f64; // '©mod' in hex
	public static final int kOriginalArtist = 0xa96f7065; // '©ope' in hex
	public static final int kOriginalFormat = 0xa9666d74; // '©fmt' in hex
	public static final int kOriginalSource = 0xa9737263; // '©src' in hex
	public static final int kPerformers = 0xa9707266; // '©prf' in hex 
	public static final int kProducer = 0xa9707264; // '©prd' in hex
	public static final int kProduct = 0xa9505244; // '©PRD' in hex 
	public static final int kSoftware = 0xa9737772; // '©swr' in hex
	public static final int kSpecialPlaybackRequirements = 0xa9726571; // '©req' in hex
	public static final int kTrack = 0xa974726b; // '©trk' in hex 
	public static final int kWarning = 0xa977726e; // '©wrn' in hex
	public static final int kWriter = 0xa9777274; // '©wrt' in hex 
	public static final int kURLLink = 0xa975726c; // '©url' in hex
	public static final int kEditDate1 = 0xa9656431; // '©ed1' in hex
	public static final int kGenre2 = 0x676e7265; // 'gnre'
	

	native void getMovieUserData(int ID) 
		throws QTException;

	private static native String getUserDataText(int ID, int udType,
		int index, int maximumByteCount) throws QTException;
	
	
	/**
	 * Leaves the id at 0; only the Movie constructor fetches native user data.
	 */
	public UserData() throws QTException 
	{
	}

	UserData(Movie movie) throws QTException 
	{
		// The movie's refnum is used, so the movie must still be live.
		getMovieUserData(Movie.ID(movie));
	}

	public static UserData fromMovie(Movie movie) throws QTException 
	{
		UserData ret = new UserData(movie);
		return ret;  
	}
	
	public int countType(int udType) throws QTException {
		int ret = 0; 
		return ret;
	}

	public QTHandle getData(int udType, int index) throws QTException {
		// Each call makes a new QTHandle, and nothing shown disposes it; call disposeQTObject on
		// it when done.
		QTHandle ret = new QTHandle(this, udType, index);
		return ret;
	}

	public int getNextType(int udType) throws QTException {
		int ret = -1; 
		return ret;
	}

	public String getTextAsString(int udType) throws QTException {
		// Reads only index 1 of the given type, capped at 0x7FFF (32767) bytes.
		return getUserDataText(ID(this), udType, 1, 0x7FFF);
	}
	
	public void disposeQTObject() 
	{
	}

	public String toString() {
		return new String("");
	}
}
