package com.pelnono.quicktime;

/** 
* DataRef.java
* 
* A DataRef is a QTHandle; this class only adds
* a constructor which takes a String representing
* a URL.
*
*/
public final class DataRef extends QTHandle 
{
//// Private native methods ---------------------------------------------
private native void getDataRefFromURL(String url) throws QTException;

//// Public members ------------------------------------------------
// Constructor ---------------------------------------------------
public DataRef(String url) throws QTException
{
	// The object's refnum comes from this native call; if it throws, the constructor fails and no
	// DataRef is returned.
	getDataRefFromURL(url);
}

// Methods -------------------------------------------------------
public String toString()
{
	return new String("DataRef[refNum - " + ID(this) + "]");
}
}
