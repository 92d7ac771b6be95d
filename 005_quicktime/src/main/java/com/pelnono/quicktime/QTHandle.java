package com.pelnono.quicktime;

/**
*
* A QTHandle refers, through its refnum, to a native
* handle: a pointer to a pointer to a block of memory
* allocated by the native side.
*
* Instances can be obtained from movie user data.
*/

public class QTHandle extends QTRefHandle 
{
	private native void getHandleFromUserData(int ID, int udType, int index)
		throws QTException;

	QTHandle() {}

	QTHandle(UserData userData, int udType, int index) throws QTException 
	{
		// udType and index are passed straight to the native side without being checked.
		getHandleFromUserData(UserData.ID(userData), udType, index);
	}
	
	public String toString() 
	{
		return new String("QTHandle[refNum - " + ID(this) + "]");
	}
}
