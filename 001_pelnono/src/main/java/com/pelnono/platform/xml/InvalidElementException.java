/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package com.pelnono.platform.xml;

public class InvalidElementException extends Exception {
    public InvalidElementException(String msg) {
        super(msg);
    }
}
