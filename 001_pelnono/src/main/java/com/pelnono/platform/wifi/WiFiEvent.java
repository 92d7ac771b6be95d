package com.pelnono.platform.wifi;

import java.util.EventObject;

/**
 * WiFiEvent class.
 *
 * It keeps information about WiFi network
 *
 * @see WiFiConnectionListener
 * @see WiFiControl
 */
public class WiFiEvent extends EventObject {

    /**
     * Set only for connect events; null for every other message.
     */
    private AccessPoint ap = null;
    private String message;
    /**
     * Set only for scanResults events.
     */
    private AccessPoint[] networks = null;

    /**
     * Constructor with no access point initialization.
     * Note: AccessPoint must be set with setAccessPoint().
     */
    public WiFiEvent(Object source) {
        // message stays null until setMessage. WiFiControl always sets it to CONNECTED,
        // DISCONNECTED, CONNECT_FAILED, RQSCAN or TIMEOUT.
        super(source);
    }

    /**
     * Constructor.
     */
    public WiFiEvent(Object source, AccessPoint ap) {
        super(source);
        this.ap = ap;
    }

    /**
     * Constructor.
     */
    public WiFiEvent(Object source, AccessPoint[] networks) {
        super(source);
        this.networks = networks;
    }

    /**
     * Get an AccessPoint.
     */
    public AccessPoint getAccessPoint() {
        return ap;
    }

    /**
     * Get the event message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get list of scanned AccessPoints
     */
    public AccessPoint[] getNetworks() {
        return networks;
    }

    /**
     * Set an AccessPoint.
     */
    public void setAccessPoint(AccessPoint ap) {
        this.ap = ap;
    }

    /**
     * Set the event message.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
