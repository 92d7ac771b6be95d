/*
 * Event carrying only its source; it is passed to LoginListener callbacks.
 */
package com.pelnono.platform.program;

import java.util.EventObject;

public class LoginEvent extends EventObject {

    
    public LoginEvent(Object source) {
        super(source);
    }

}
