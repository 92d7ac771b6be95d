package com.pelnono.quicktime;

/** 
* Here is what happens when we instantiate this class:
*
* 1. Constructor is declared private, so we don't get 
* any default stuff.
*
* 2. The static asRead() method converts the QTFile to
* its FSSpec-equivalent byte array and calls the private
* native method openMovieFile(), which opens the file
* and sets the ID of this object.
*
*/

public class OpenMovieFile extends QTObject 
{
/* read permission */
private static final int kReadPerm = 1; 

//// Private members -------------------------------------------------
private QTFile qtFile = null;
/**
 * Stored at construction and passed to openMovieFile, so it must be set before the file is opened.
 */
private int permissions = 0;

//// Private methods -------------------------------------------------
private native void closeMovieFile(int openMovieFileInstance) 
	throws QTException;

private native void openMovieFile(byte[] fs, int permissions)
	throws QTException;

//// Constructor -----------------------------------------------------
private OpenMovieFile(QTFile qtFile, int permissions) throws QTException 
{
	// The constructor only stores fields; the file is not open until asRead calls openMovieFile.
	this.qtFile = qtFile;
	this.permissions = permissions;
}

//// Methods ---------------------------------------------------------
public void disposeQTObject() 
{
	// A failed close is printed and swallowed, so callers never see it.
	try 
	{
		closeMovieFile(ID(this));
	} 
	catch (QTException qte) 
	{
		System.out.println("OpenMovieFile.disposeQTObject() failed - " 
			+ qte);
	}
}

/**
 * Two different permission encodings are used here: QTFile.kReadPermission (256) for the path
 * conversion and kReadPerm (1) for the open. If either native call throws, the half-built result
 * is dropped and the exception propagates.
 */
public static OpenMovieFile asRead(QTFile qtFile) throws QTException
{
	OpenMovieFile result = new OpenMovieFile(qtFile, kReadPerm);
	result.openMovieFile(qtFile.getFSSpec(true, QTFile.kReadPermission), 
		result.permissions);
	return result;
}

public static OpenMovieFile asWrite(QTFile qtFile) throws QTException
{
	OpenMovieFile result = null;
	return result;
}

public String toString() 
{
	return new String("OpenMovieFile[refNum - " + ID(this) + "]");
}
}
