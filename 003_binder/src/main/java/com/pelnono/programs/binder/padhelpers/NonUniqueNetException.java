package com.pelnono.programs.binder.padhelpers;

/**
 * <p>Signals that a saved network is not unique.
 */
  
public class NonUniqueNetException extends Exception {

	/**
	 * <p>@param message a textual description of the exception
	 */
	public NonUniqueNetException(String message) {
		// The message is kept as given and returned by getMessage.
		super(message);
	}
}
