/*
 * Checked exception carrying no message or cause; callers must declare or catch it.
 */
package com.pelnono.platform.wifi;

public class PassphraseLengthException extends Exception {
	
	public PassphraseLengthException() { 
		super();   
	}
}
