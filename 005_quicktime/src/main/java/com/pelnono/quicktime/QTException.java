/*
 * Exception for native failures that carries either a numeric status code or a text reason.
 * checkError turns any nonzero status into an exception, so native results can be checked in one
 * line.
 */
package com.pelnono.quicktime;

/**
* QTException.java
*
* This class is for the interpretation of QTErrors.
*
*/
public class QTException extends Exception 
{
//// Constants -----------------------------------------------------------
private static final String ERROR_PREFIX = "Error code is - ";

//// Members -------------------------------------------------------------
int error = 0;

//// Constructors --------------------------------------------------------
public QTException(int error) 
{
	// The message is the prefix plus the code, so error 5 gives "Error code is - 5".
	super(ERROR_PREFIX + Integer.toString(error));
	this.error = error;
}

/**
 * A reason-only exception leaves error at 0, so errorCode() returns 0.
 */
public QTException(String reason)
{
	super(reason);
}

//// Static helper methods -----------------------------------------------
public static void checkError(int error) throws QTException 
{
	// Only 0 counts as success; any other value, negative or positive, throws.
	if (error != 0) throw new QTException(error);
}

//// Methods -------------------------------------------------------------
public int errorCode() 
{
	return error;
}

public String errorCodeToString() 
{
	return ERROR_PREFIX + Integer.toString(error);
}

/**
 * This formats a code without creating an exception.
 */
public static String errorCodeToString(int error) 
{
	return ERROR_PREFIX + Integer.toString(error);
}
}
