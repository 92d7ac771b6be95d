/*
 * Signals a .pepper file whose version string is not supported.
 */
package com.pelnono.platform.sharing;

public class UnsupportedFormatException extends SharingException {
    UnsupportedFormatException(String version) {
    	super("Unsupported .pepper file version: " + version);
    }
}
