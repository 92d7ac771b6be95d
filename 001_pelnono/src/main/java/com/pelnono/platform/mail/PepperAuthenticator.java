package com.pelnono.platform.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Hands the user name and password of a mail account's server to JavaMail
 * when the server asks for authentication.
 */
public class PepperAuthenticator extends Authenticator {

    private String username;
    private String password;

    /**
     * @param username the user name on the mail server
     * @param password the (plain, not roasted) password
     */
    public PepperAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * @return the user name and password given to the constructor
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
