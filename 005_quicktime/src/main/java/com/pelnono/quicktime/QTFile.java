package com.pelnono.quicktime;

import java.io.File;

/**
* QTFile.java
* 
* This class represents the java.io.File portion of
* our player/framework. It represents above all a
* file to play.
*
* It will, given a path, convert it to the cross-platform
* FSSpec-equivalent structure - a byte array.
*/

public class QTFile extends java.io.File 
{
//------------------------------------- Constants

	private static final String QTJ_DLL = "QTJNative";

	/**
	 * Permissions are single bits (1024, 256, 512), so they combine with OR; read plus write is
	 * 768.
	 */
	public static final int kDeletePermission = 1024;
	public static final int kReadPermission = 256;
	public static final int kWritePermission = 512;
		
	
//------------------------------------- Native methods
	static {System.loadLibrary(QTJ_DLL);}
	private static native byte[] nativePathToFSSpec(String pathName,
		boolean create, int permission) throws QTException;

//------------------------------------- Constructors	
	public QTFile(File file) 
	{
		// The path is made absolute here, so a later change of working directory does not move it.
		super(file.getAbsolutePath());
	}

	public QTFile(String pathToSetupStructures) 
	{
		super(pathToSetupStructures);
	}
	
	
	public byte[] getFSSpec(boolean create, int permission)
		throws QTException 
	{
		// Relative paths are resolved against the current working directory.
		return nativePathToFSSpec(getAbsolutePath(), create, permission);
	}
}
