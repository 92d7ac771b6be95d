package com.pelnono.platform.chat;

/**
 * Holds result of outgoing control message.
 */
public class ControlResult {
    private String message = null;
    private boolean notifyListeners = true;

    public ControlResult(String message, boolean notify){
        this.message = message;
        this.notifyListeners = notify;
    }

    /**
     * Gets the message.
     *
     * @return String the message.
     */
    public String getMessage(){
        return message;
    }

    /**
     * Indicates if listeners should be notified of the
     * outgoing control message.  Notifications should
     * be made if the message should be sent to the
     * control message sender.
     *
     * @return boolean true if listeners should be notified
     */
    public boolean getNotifyListeners(){
        return notifyListeners;
    }
}
