/*
 * Listener notified with a LoginEvent on login and on logout.
 */
package com.pelnono.platform.program;

import java.util.EventListener;

public interface LoginListener extends EventListener {

    void loggedIn(LoginEvent le);

    void loggedOut(LoginEvent le);
}
