package com.pelnono.programs.binder.padhelpers;

/**
 * This exception is thrown when a network is attempted to be added when it exists
 */
public class NetworkExistsException
    extends Exception
{

    /**
     * This is the BSSID of the network that already exists.
     */
    private String bssid;

    public NetworkExistsException(String message, String bssid) {
        super(message);
        this.bssid = bssid;
    }

    public String getBSSID() {
        return bssid;
    }

}
