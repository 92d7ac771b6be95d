package com.pelnono.quicktime;

/**
*
*  This class is a parent of a bunch of internal
*  QT stuff. It provides the grunt work for the handling
*  of the dereferencing of a MacOS memory handle.
*
*/
	
public class QTRefHandle extends QTObject 
{
	private static native void disposeRefHandle(int ID) throws QTException;

	/**
	 * getBytes and getSize declare no QTException, unlike dispose.
	 */
	private static native byte[] getBytes(int ID);

	private static native int getSize(int ID);

	QTRefHandle() {}

	public void disposeQTObject()
	{
		// A failed dispose is printed and swallowed, so callers never see it.
		try 
		{
			disposeRefHandle(ID(this));
		} 
		catch (QTException qte) 
		{
			System.out.println("QTRefHandle.disposeQTObject failed - " + qte);
		}
	}

	public byte[] getBytes() 
	{
		byte[] ret = getBytes(ID(this));
		return ret;
	}

	public int getSize() 
	{
		int ret = getSize(ID(this));
		return ret;
	}

	public String toString() 
	{
		return new String("QTRefHandle[refNum - " + ID(this) + "]");
	}
}
