package com.pelnono.platform.program;

/**
 * @input boolean whether load was successful
 * 
 */
public interface LoadCompleteListener {
	/**
	 * Receives true when the load succeeded, false otherwise.
	 */
	void loadComplete(boolean status);
}
