package com.pelnono.platform.wifi;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A notification from wpa_supplicant that a connection (at 802.11 layer) has
 * been established.
 * <p>
 * <pre>
 * ASSOCIATED
 * seqid=000001
 * bssid=XX:XX:XX:XX:XX:XX
 * essid=MyNetwork
 * type=WPA2-PSK
 * </pre>
 *
 */
class Associated {

    /**
     * The logger to use.
     */
    private static final String LOG_NAME = "com.pelnono.platform.wifi";

    /**
     * Used during logging to keep info associated with WiFi.
     */
    private static Log log = LogFactory.getLog(Associated.LOG_NAME);

    /**
     * Number of tokens in ASSOCATED message.
     */
    private static final int NUM_TOKENS = 5;

    /**
     * The network ID of the association.
     */
    private String essid = null;

    /**
     * MAC (Media Access Control) address of the AP.
     */
    private String bssid = null;

    /**
     * Security type select for the connection.
     */
    private String security = null;

    /**
     * The ID the client selected in the request, used to correlate the
     * response with it.
     */
    private int seqid = -1;

    /**
     * Not used.
     */
    private Associated() {
        // NO-OP
        return;
    }

    /**
     * Constructs the data contained in a message from wpa_supplicant.
     * 
     * @param command
     *            the ASSOCIATED message sent from wpa_supplicant.
     */
    Associated(String command) throws InvalidMessageException {
        AccessPoint ap = null;
        StringTokenizer tk = new StringTokenizer(command, "\n");
        String token = null;
        String tmp = null;
        int numTokens = tk.countTokens();

        // Exactly five lines are required. StringTokenizer drops empty lines, so blank lines and a
        // trailing newline are not counted.
        if (numTokens != Associated.NUM_TOKENS) {
            throw new InvalidMessageException(
                    "Invalid ASSOCIATED msg format; wrong token count; " + command);
        }

        // The first line (the ASSOCIATED header) is skipped without checking it.
        token = tk.nextToken();
        token = tk.nextToken();

        // line 2
        tmp = Associated.parseValue("seqid", token);
        try {
            this.seqid = Integer.parseInt(tmp);
        } catch (NumberFormatException e) {
            throw new InvalidMessageException(
                    "Invalid ASSOCIATED message received; invalid seqid;" + command);
        }

        // line 3
        token = tk.nextToken();
        tmp = Associated.parseValue("bssid", token);
        // 00:0a:79:67:b0:58 --> 00:0A:79:67:B0:58
        this.bssid = tmp.toUpperCase();

        // line 4
        token = tk.nextToken();
        this.essid = Associated.parseValue("essid", token);

        // line 5
        token = tk.nextToken();
        this.security = Associated.parseValue("type", token);
    }

    /**
     * Returns the BSSID part of the ASSOCIATED message, e.g. "00:0A:79:67:B0:58".
     * 
     * @return the value, or null if not available.
     */
    String getBSSID() {
        String result = null;
        if (this.bssid != null) {
            result = this.bssid.trim();
        }
        return result;
    }

    /**
     * Returns the ESSID part of the ASSOCIATED message.
     * 
     * @return the value, or null if not available.
     */
    String getESSID() {
        String result = null;
        if (this.essid != null) {
            result = this.essid.trim();
        }
        return result;
    }

    /**
     * Returns the textual security type part of the ASSOCIATED message, e.g.
     * "WPA2-PSK".
     * 
     * @return the value, or null if not available.
     */
    String getSecurity() {
        String result = null;
        if (this.security != null) {
            result = this.security.trim();
        }
        return result;
    }

    /**
     * Returns the seqid that the ASSOCIATED response is correlated with the
     * ASSOCIATE request by.
     * 
     * @return the seqid
     */
    int getSeqid() {
        return this.seqid;
    }

    /*
     * Parses the value from a field=value line of the ASSOCIATED message.
     */
    private static String parseValue(String fieldName, String buffer) throws InvalidMessageException {
        String result = null;
        // Splits at the first '=', so "essid=a=b" yields "a=b". "essid=" yields an empty value.
        int len = buffer.indexOf('=');
        if (len == -1) {
            throw new InvalidMessageException("No '=' in " + fieldName + " of ASSOCIATED message;" + buffer);
        } else {
            result = buffer.substring(len + 1);
        }
        Associated.log.debug("parseValue for " + fieldName + " returns - " + result);
        return result;
    }
}
