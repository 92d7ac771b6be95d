/*
 * Checked exception carrying a message about invalid page or section data.
 */
package com.pelnono.platform.page;

public class InvalidPageException extends Exception {

	InvalidPageException(String msg) {
		super(msg);
	}
	
}
