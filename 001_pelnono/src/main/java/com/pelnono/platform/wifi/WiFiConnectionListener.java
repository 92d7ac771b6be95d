package com.pelnono.platform.wifi;

import java.util.EventListener;

/**
 * An event listener interface for receiving WiFi events.
 */
public interface WiFiConnectionListener extends EventListener {
    
    /**
     * Signals when scan results become available.
     */     
    public void scanResults(WiFiEvent wiFiEvent);

    /**
     * Signals a successful connection.
     */     
    public void connect(WiFiEvent wiFiEvent);

    /**
     * Signals a failed connection attempt.
     */     
    public void connectFailed(WiFiEvent wiFiEvent);

	/**
     * Signals a disconnection.
     */     
    public void disconnect(WiFiEvent wiFiEvent);
    
    /**
     * Signals a timeout.
     */     
    public void timeout(WiFiEvent wiFiEvent);

}
