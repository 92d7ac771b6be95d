package com.pelnono.quicktime;

/** 
* ExtremesCallBack.java
*
* This class represents a callback which is hit at
* the playback extremes - one for when the movie
* starts and one for when it ends.
*
*/
public class ExtremesCallBack extends CallBack
{
//// Constants ------------------------------------------------------------
public static final int kTriggerAtStart = 1;
/**
 * Distinct bits, so both triggers can be requested together as 1 | 2 = 3.
 */
public static final int kTriggerAtStop = 2;

//// Public members -------------------------------------------------------
public int flags = 0;

//// Constructor ----------------------------------------------------------
public ExtremesCallBack(int timeBaseID, int flag) throws QTException 
{
	// Both fields are assigned before newCallBack so the native call sees the time base.
	flags = flag;
	timeBase = timeBaseID;
	newCallBack(timeBase, kCallBackAtExtremes);
}

//// Methods --------------------------------------------------------------
public void callMeWhen() throws QTException 
{
	// Scale and both parameters are always 0 here; only the trigger flags vary.
	callMeWhen(ID(this), 0, flags, 0, 0);
}

public void execute()
{

}

public String toString() 
{
	return new String("ExtremesCallback - " + ID(this));
}
}
