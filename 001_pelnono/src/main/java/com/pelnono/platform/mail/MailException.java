package com.pelnono.platform.mail;

import javax.mail.MessagingException;

// this class extends MessagingException to provide all the required throwable-ness and then
// provides additional constructors so MailException objects may be thrown with a message
public class MailException extends MessagingException {
    /**
     * Leaves the detail message null, as the MessagingException no-argument constructor does.
     */
    public MailException() {
        super();
    }

    public MailException(String message) {
        super(message);
    }
}
