/*
 * Base class for native time-base callbacks. A subclass constructor stores the time base in
 * timeBase and calls newCallBack with that time base and one of the kCallBackAt* type codes. Its
 * callMeWhen() override then passes its own scale, flags and parameters to the native callMeWhen.
 * disposeQTObject frees the native callback through the refnum kept by QTObject.
 */
package com.pelnono.quicktime;

/**
*  CallBack.java
*  
*
* This class represents a callback.
*
*/
public abstract class CallBack extends QTObject 
{
/* Constants for TimeBase NewCallBack */
static final int kCallBackAtTime = 1;
static final int kCallBackAtRate = 2;
static final int kCallBackAtTimeJump = 3;
static final int kCallBackAtExtremes = 4;
static final int kCallBackAtTimeBaseDisposed = 5;
/* extra options */
static final int kCallBackAtInterrupt = 1 << 15;
static final int kCallBackAtDeferredTask = 1 << 14;

// Native methods ------------------------------------------
native int newCallBack(int timeBaseID, int type) throws QTException;
static native void cancelCallBack(int refNum) throws QTException;
static native void disposeCallBack(int refNum) throws QTException;
native void callMeWhen(int ID, int scale, int flags, int param1, int param2)
	throws QTException;

// Members -------------------------------------------------
int 		timeBase = 0;
public int 	timeWhenCalledMsecs;
public float rateWhenCalled;

// Methods -------------------------------------------------
public abstract void callMeWhen() throws QTException;

/**
 * Failures are printed, not thrown, because QTObject declares disposeQTObject without a checked
 * exception.
 */
public void disposeQTObject()
{
	try
	{
		disposeCallBack(ID(this));
	}
	catch (QTException qte)
	{
		System.out.println("CallBack.disposeQTObject failed - " + qte);
	}
}

public abstract void execute();

public final void cancel()
{
}

public final void cancelAndCleanup()
{
	
}

public final int getTimeBase()
{
	return timeBase;
}

public final int getType()
{
	return 0;
}

public String toString()
{
	return new String("CallBack[refNum - " + ID(this) + "]");
}
}
