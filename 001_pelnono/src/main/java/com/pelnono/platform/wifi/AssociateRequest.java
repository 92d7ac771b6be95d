package com.pelnono.platform.wifi;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ASSOCIATE command sent to wpa_supplicant to connect to an AccessPoint,
 * including open ones. The syntax of the command is:
 * 
 * <pre>
 * ASSOCIATE
 * seq
 * ssid
 * [APSCAN]
 * [security:key]
 * </pre>
 * 
 * <p>
 * seq is a six digit, zero-padded, client-selected sequence number that the
 * sender will use to associate the reply.
 * <p>
 * Hex keys are sent as they are, other keys are double-quoted.
 */
class AssociateRequest {
	/**
	 * The command that this class represents.
	 */
	private static final String COMMAND = "ASSOCIATE";

	/**
	 * The logger to use.
	 */
	private static final String LOG_NAME = "com.pelnono.platform.wifi";

	/**
	 * Used during logging to keep info associated with WiFi.
	 */
	private static Log log = LogFactory.getLog(LOG_NAME);

	/**
	 * The DatagramPacket containng the command.
	 */
	private DatagramPacket packet = null;

	/**
	 * The AccessPoint to associate.
	 */
	private AccessPoint ap = null;

	/**
	 * The client-selected sequence number that the sender will use to associate
	 * the reply, 0-999999.
	 */
	private int seqid = 0;

	/**
	 * Disable use of empty constructor to prevent inprecise creation.
	 */
	private AssociateRequest() {
		// no-op constructor.
		return;
	}

	/**
	 * Creates an associate message as DatagramPacket to be sent via the
	 * DatagramClient class.
	 * 
	 * @param ap
	 *            the AccessPoint to associate, including the assoiated key
	 * @param seqid
	 *            between 0 and 999,999
	 * @throws InvalidAccessPointException
	 *             if the AccessPoint doesn't have an ESSID
	 * @throws InvalidSequenceException
	 *             is the seqid is not between 0 and 999,999.
	 */
	AssociateRequest(AccessPoint ap, int seqid)
			throws InvalidAccessPointException, InvalidSequenceException {
		StringBuffer command = new StringBuffer();

		String bssid = ap.getBSSID();
		String essid = ap.getESSID();
		String key = ap.getKey();

		byte[] bytes = null;

		// format argument for message;
		int len = 0;

		this.ap = ap;
		this.seqid = seqid;

		// An empty or null ESSID is rejected.
		if (essid == null || essid.length() <= 0) {
			throw new InvalidAccessPointException("No ESSID");
		}

		if (bssid == null) {
			bssid = new String("");
		}

		// The upper bound keeps the zero-padded seqid at exactly six digits.
		if (seqid < 0 || seqid > 999999) {
			throw new InvalidSequenceException("SeqId must be between 0 and 999,999");
		}

		// Example, WPA2 passphrase on a broadcast ESSID:
		// "ASSOCIATE\n000042\nHome\n\nWPA2:\"secretpass\"". A hidden ESSID adds "\nAPSCAN" before
		// the security line. An open AP ends after "Home\n".
		command.append(AssociateRequest.COMMAND);
		command.append("\n");
		command.append(this.formattedSeqid());
		command.append("\n");
		command.append(essid);
		command.append("\n");
		if (!ap.getBroadcastESSID()) {
			command.append("\n");
			command.append("APSCAN");
		}
		if (ap.isWEP()) {
			// A WEP or WPA AP without a key throws NullPointerException here. The lengths tested
			// below follow the ones accepted in AccessPoint.checkKey.
			len = key.length();

			command.append("\n");
			if (ap.isSharedKeyAuth()) {
				command.append("WEPS:");
			} else {
				command.append("WEPO:");
			}

			// 10 or 26 hex digits are sent unquoted, the "0x" prefix is stripped from 12 or 28,
			// and other keys (5 or 13 ASCII characters) are double-quoted.
			if (len == 10 | len == 26) {
				command.append(key);
			} else {
				if (len == 12 | len == 28) // hex key with 0x prefix
				{
					command.append(key.substring(2));
				} else {
					command.append("\"" + key + "\"");
				}
			}
		} else {
			if (ap.isWPA()) {
				len = key.length();

				command.append("\n");
				if (ap.isWPA2()) {
					command.append("WPA2:");
				} else {
					command.append("WPA:");
				}

				// 64 hex digits are sent unquoted, the "0x" prefix is stripped from 66, and a
				// passphrase is double-quoted.
				if (len == 64) {
					command.append(key);
				} else {
					if (len == 66) // hex key with 0x prefix
					{
						command.append(key.substring(2));
					} else {
						command.append("\"" + key + "\"");
					}
				}
			}
		}

		try {
			// String.getBytes replaces characters that US-ASCII cannot encode with '?'.
			bytes = command.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			AssociateRequest.log.fatal("No ASCII encoding!!!", e);
			// Leaves packet null, so getPacket returns null.
			return; // no point to continue processing.
		}

		AssociateRequest.log.debug(this.toString());

		// No address here; the sender supplies it
		this.packet = new DatagramPacket(bytes, bytes.length);
	}

	/**
	 * The seqid zero-padded to six digits.
	 */
	private String formattedSeqid() {
		// Example: 42 becomes "000042". Six-digit values are unchanged.
		String seqStr = Integer.toString(this.seqid);
		String result;

		if (seqStr.length() < 6) {
			StringBuffer tmpBuffer = new StringBuffer();
			int len = seqStr.length();
			for (int i = 0; i < (6 - len); i++) {
				tmpBuffer.append("0");
			}
			result = tmpBuffer.toString() + seqStr;
		} else {
			result = seqStr;
		}

		return result;
	}

	/**
	 * The AccessPoint that is about to be associated.
	 */
	AccessPoint getAccessPoint() {
		return this.ap;
	}

	/**
	 * The command message.
	 */
	DatagramPacket getPacket() {
		return this.packet;
	}

	/**
	 * Textual String representation of packet.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("seqid: " + this.seqid);
		result.append(" ESSID: " + this.ap.getESSID());
		return result.toString();
	}
}
