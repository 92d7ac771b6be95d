package com.pelnono.platform.wifi;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ATTACH command, sent when a control interface client would like to
 * receive notifications from wpa_supplicant.
 */
class AttachRequest {

    /**
     * The command that this class represents.
     */
    private static final String COMMAND = "ATTACH";

    /**
     * The logger to use.
     */
    private static final String LOG_NAME = "com.pelnono.platform.wifi";

    /**
     * Used during logging to keep info associated with WiFi.
     */
    private static Log log = LogFactory.getLog(AttachRequest.LOG_NAME);

    /**
     * The DatagramPacket containng the command.
     */
    private DatagramPacket packet = null;

    /**
     * Creates an ATTACH message as a DatagramPacket to be sent via the
     * DatagramClient class.
     */
    AttachRequest() {
        // The packet holds just "ATTACH", with no terminator.
        byte[] bytes = null;

        try {
            bytes = AttachRequest.COMMAND.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            AttachRequest.log.fatal("No ASCII encoding!!!", e);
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
