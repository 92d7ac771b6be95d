package com.pelnono.platform.wifi;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents the DISCONNECT message sent to wpa_supplicant, which
 * disconnects from the currently associated AP.
 */
class DisconnectRequest {
    /**
     * The command that this class represents.
     */
    private static final String COMMAND = "DISCONNECT";

    /**
     * The logger to use.
     */
    private static final String LOG_NAME = "com.pelnono.platform.wifi";

    /**
     * Used during logging to keep info associated with WiFi.
     */
    private static Log log = LogFactory.getLog(DisconnectRequest.LOG_NAME);

    /**
     * The DatagramPacket containng the command.
     */
    private DatagramPacket packet = null;

    /**
     * The packet holds just "DISCONNECT"; no sequence number or arguments.
     */
    DisconnectRequest() {
        byte[] bytes = null;

        try {
            bytes = DisconnectRequest.COMMAND.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            DisconnectRequest.log.fatal("No ASCII encoding!!!", e);
            // Leaves packet null, so getPacket returns null.
            return; // no point to continue processing.
        }

        // No address here; the sender supplies it
        this.packet = new DatagramPacket(bytes, bytes.length);
    }

    /**
     * The command message.
     */
    DatagramPacket getPacket() {
        return this.packet;
    }
}
