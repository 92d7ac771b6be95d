package com.pelnono.platform.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception that is thrown from ServerInfo.validate() if
 * there is an error.  This class provides error codes 
 * to diagnose the error.
 * 
 */
public class ServerInfoValidationException extends MailException {

	public static final int UNKNOWN_ERROR = 0;
	public static final int INVALID_TYPE = 1;
	public static final int MISSING_HOST = 2;
	public static final int INVALID_HOST = 3;
	public static final int INVALID_PORT = 4;
	public static final int INVALID_AUTH = 5;
	public static final int MISSING_USER = 6;
	public static final int MISSING_PASS = 7;	
	
	/**
	 * Integer codes, kept in the order they were added.
	 */
	private List errors = new ArrayList();
	
	public void addError(int errorCode) {
		
		errors.add(new Integer(errorCode));
	}
	
	/**
	 * This returns the live list rather than a copy, so callers that change it change this
	 * exception's contents.
	 */
	public List getErrorCodes() {
		
		return errors;
	}
}
