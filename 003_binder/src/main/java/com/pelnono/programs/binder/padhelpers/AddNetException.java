/*
 * Checked exception that carries only a message string.
 */
package com.pelnono.programs.binder.padhelpers;

public class AddNetException extends Exception {
    public AddNetException(String msg) {
        super(msg);
    }

}
