package com.pelnono.platform.wifi;

import com.pelnono.platform.util.AsciiHex;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents the configuration settings and connection state of an IEEE
 * 802.11-compliant wireless Access Point.
 * <p>
 * Specific attributes are:
 * <p>
 * - ESSID (SSID) name
 * <p>
 * - Broadcast ESSID (default is true)
 * <p>
 * - Security as applicable: - WEP - 40/104bit Open/Shared - WPA - WPA (types
 * PSK or unknown) - WPA2 (types PSK or unknown)
 * <p>
 * - WEP keys
 * <p>
 * - WPA keys
 * <p>
 * - Ad-hoc
 * <p>
 * - Net Parameters
 */
public class AccessPoint {
    /**
     * Used during logging to keep info associated with WiFi.
     */
    private static Log log = LogFactory.getLog("com.pelnono.platform.wifi");

    /**
     * Not logically associated with any access point.
     */
    public static final int DISCONNECTED = 0;

    /**
     * Scanning for networks.
     */
    public static final int SCANNING = 1;

    /**
     * Association in progress.
     */
    public static final int ASSOCIATING = 2;

    /**
     * Succesfully IEEE associated.
     */
    public static final int ASSOCIATED = 3;

    /**
     * WPA 4-way-handshake is in progress.
     */
    public static final int WPA_4WAY_HANDSHAKE = 4;

    /**
     * Group key handshake is in progress.
     */
    public static final int WPA_GROUP_HANDSHAKE = 5;

    /**
     * MAC address of the AP.
     */
    private String bssid = null;

    /**
     * Network name of the AP.
     */
    private String essid = null;

    /**
     * WEP or WPA key, or null.
     */
    private String key = null;

    /**
     * Time when AP was last connected successfully.
     */
    private long lastConnect = 0;

    /**
     * Connection information for manual configuration for this Adapter
     */
    private NetParams netParams = null;

    /**
     * Ad-Hoc (Independent Basic Service Set).
     */
    private boolean adhoc = false;

    /**
     * SSID is broadcast/not broadcast to probes.
     */
    private boolean broadcastEssid = true;

    /**
     * True if access point modified since read, false otherwise.
     */
    private boolean modified = false;

    /**
     * Whether the AP supports shared key authentication.
     */
    private boolean sharedKeyAuth = false;

    /**
     * Whether WEP is configured for this Adapter.
     */
    private boolean wep = false;

    /**
     * If a scan has found this AP then this is the signal strength, otherwise
     * -1.
     */
    private int signalStrength = -1;

    /**
     * WiFi Protected Access enabled (see setWPA) or disabled.
     */
    private boolean wpa = false;

    /**
     * WiFi Protected Access version (WPA1) or (WPA2)
     */
    private boolean wpa2 = false;

    AccessPoint() {
    }

    /**
     * Creates a neutral AccessPoint required by some classes to initialize and
     * set more individual fields and values.
     * 
     * @param essid
     *            as per 802.11
     * @throws BadESSIDException
     *             if the essid is not a valid ESSID or null.
     */
    public AccessPoint(String essid) throws BadESSIDException {
        // Null is rejected before any other check, so the later length and byte tests never see
        // null.
        if (essid == null) {
            throw new BadESSIDException("ESSID must be non-null.");
        }
        // The 32-character limit is counted before trimming, so leading and trailing spaces count
        // toward it even though they are removed below.
        if (essid.length() > 32) {
            throw new BadESSIDException(
                    "ESSID cannot be longer than 32 characters.");
        }
        // Non-ASCII characters encode to bytes of 128 or more, which are negative as Java bytes.
        // The "< 32" test therefore rejects them too.
        byte[] bytes = essid.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // Accepted bytes are printable ASCII 32 to 126, except 96 (the backquote).
            if (bytes[i] < 32 || bytes[i] > 126 || bytes[i] == 96) {
                throw new BadESSIDException(
                        "ESSID can only uses the chars a-zA-Z0-9 and space.");
            }
        }

        // Trimming happens only after validation, so a stored ESSID can be shorter than the one
        // checked.
        this.essid = essid.trim();
    }

    /**
     * Creates an AccessPoint containing key supplied during construction.
     * 
     * @param essid
     *            as per 802.11
     * @param key
     *            the WEP or WPA key, cannot be null
     * @param wpa
     *            set to true for WPA or false of WEP
     * @throws BadESSIDException
     *             if the ESSID is invalid
     * @throws KeyLengthException
     *             if the key is the wrong length
     * @throws KeyHexException
     *             if the key not hex when with the correct length
     */
    public AccessPoint(String essid, String key, boolean wpa)
            throws BadESSIDException, KeyLengthException, KeyHexException {
        this(essid);

        // A null key throws NullPointerException here, before any flag is set.
        String trimmedKey = key.trim();

        // The security flag has to be set before checkKey, because checkKey picks the WEP or WPA
        // length rules from these fields.
        if (wpa) {
            this.wpa = wpa;
        } else {
            this.wep = true;
        }
        // The key is assigned only after it passes validation.
        this.checkKey(trimmedKey);

        this.essid = essid.trim();
        this.key = trimmedKey;
    }

    /**
     * Validates the supplied key.
     * 
     * @param key
     *            the key to validate, cannot be null
     * @throws KeyLengthException
     *             if the key is in correct length
     * @throws KeyHexException
     *             if the key not hex (when with the correct length?)
     */
    private void checkKey(String key) throws KeyLengthException, KeyHexException {
        byte[] hexKey = null;
        int len = key.length();

        // WEP accepts 5 or 13 ASCII characters (40 or 104 bits, e.g. 13 x 8 = 104). It also
        // accepts 10 or 26 hex digits (e.g. 26 x 4 = 104) or those plus a "0x" prefix.
        if (wep) {
            // 12 and 28 are hex keys with a 0x prefix
            if (len != 10 && len != 12 && len != 26 && len != 28) {
                if (len != 5 && len != 13) {
                    throw new KeyLengthException("Inavlid key length: " + key);
                }
            } else {
                // A 12- or 28-character key is a hex key only when it starts with "0x". Any other
                // key of that length is rejected as a length error.
                if ((len == 12 || len == 28) && (!key.startsWith("0x"))) {
                    throw new KeyLengthException("Inavlid key length: " + key);
                }
                try {
                    // The conversion result is discarded; the call only tests that the key is hex.
                    AsciiHex.convertHexStringToBytes(key);
                } catch (IllegalArgumentException e) {
                    throw new KeyHexException("Invalid key hex chars: " + key);
                }
            }
        } else {
            // If neither WEP nor WPA is set, any key length passes.
            if (wpa) {
                // WPA accepts 8 to 63 characters as a passphrase without further checks. It also
                // accepts 64 hex digits, or 66 characters with a "0x" prefix, and both of those
                // must be hex.
                if (len < 8) {
                    throw new KeyLengthException("Invalid key length: " + key);
                } else if (len > 64 && !(len == 66 && key.startsWith("0x"))) {
                    // 66 is a 64-digit hex key with a 0x prefix
                    throw new KeyLengthException("Invalid key length: " + key);
                } else if (len == 64 || len == 66) {
                    try {
                        AsciiHex.convertHexStringToBytes(key);
                    } catch (IllegalArgumentException e) {
                        throw new KeyHexException(
                                "Invalid key hex chars - " + key);
                    }
                }
            }
        }

        return;
    }

    /**
     * For system use only
     */
    public void clearKey() {
        // Drops the key without setting the modified flag.
        key = null;
    }

    /**
     * Resets the key, last connect time, net parameters, ad-hoc and shared key
     * settings and clears the modified flag.
     */
    public void resetSettings() {
        // Keeps ESSID, BSSID, security flags, broadcast flag and signal strength. It clears the
        // modified flag rather than setting it.
        this.key = null;
        lastConnect = 0;
        this.netParams = null;
        this.adhoc = false;
        this.sharedKeyAuth = false;
        modified = false;
    }

    /**
     * Resets the modified flag, e.g. after the AccessPoint has been
     * persisted.
     */
    public void clearModified() {
        modified = false;
    }

    /*
     * static method to create an AccessPoint created from a ASSOCIATED response
     * from wpa_supplicant.
     */
    static AccessPoint fromAssociated(Associated assoc) {
        // Returns null if the ESSID fails validation or the security type is not recognised.
        AccessPoint ap = null;
        String essid = assoc.getESSID();
        String bssid = assoc.getBSSID();
        String security = assoc.getSecurity();

        try {
            ap = new AccessPoint(essid);
            // setBSSID and the setters in parseSecurity all set modified, so clearModified has to
            // run last for the new AP to read as unmodified.
            ap.setBSSID(bssid.toUpperCase());
            try // an unknown security type yields null
            {
                AccessPoint.parseSecurity(ap, security);
                ap.clearModified();
            } catch (Exception e) {
                AccessPoint.log.error(e);
                // Discards the partly built AP so no AP with incomplete security flags is
                // returned.
                ap = null;
            }
        } catch (BadESSIDException e) {
            AccessPoint.log
                    .error("Invalid ESSID received in ASSOCIATED from wpa_supplicant - "
                            + essid);
        }

        return ap;
    }

    /*
     * Creates an AccessPoint object from a tab-separated scan result line
     * received from wpa_supplicant.
     */
    static AccessPoint fromScanBuffer(String buffer) {
        // Expects tab-separated fields: BSSID, frequency, signal strength, flags and an optional
        // ESSID. Returns null for an empty buffer, too few fields, a bad ESSID or an unknown
        // security type.
        AccessPoint ap = null;
        String essid = null;
        String bssid = null;
        String type = null;
        String tmp = null;
        int signalStrength = -1;

        if (buffer.length() > 0) {
            // StringTokenizer skips empty tokens, so consecutive tabs collapse, and an empty field
            // shifts the fields after it.
            StringTokenizer tk = new StringTokenizer(buffer, "\t");
            String token = null;

            int numTokens = tk.countTokens();

            if (numTokens < 4) {
                AccessPoint.log
                        .error("Invalid formattyed RQSCAN received; number of network tokens is: "
                                + numTokens + "; instead of minimum of 4");
                return ap;
            }

            bssid = tk.nextToken();
            // frequency, ignored
            tmp = tk.nextToken();
            // signal strength
            tmp = tk.nextToken();
            type = tk.nextToken();

            // Only exactly five tokens yield an ESSID. Four tokens, or more than five, give an
            // empty ESSID.
            if (numTokens == 5) {
                essid = tk.nextToken();
            } else {
                essid = new String("");
            }

            try {
                // An unparsable signal strength is only logged, and the AP keeps -1 ("not
                // detected").
                signalStrength = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                AccessPoint.log.error("Invalid signal strength: " + tmp
                        + " received for " + essid);
            }

            try {
                // An empty ESSID passes the constructor's checks.
                ap = new AccessPoint(essid);
            } catch (BadESSIDException e) {
                AccessPoint.log
                        .error("Invalid ESSID received in SCANRQ from wpa_supplicant - "
                                + essid);
                return null;
            }
            try {
                AccessPoint.parseSecurity(ap, type);
            } catch (Exception e) {
                AccessPoint.log.error(e);
                return null;
            }

            // These setters run after parseSecurity and set the modified flag, which is cleared
            // below.
            ap.setBSSID(bssid.toUpperCase());
            ap.setSignalStrength(signalStrength);
        }

        if (ap != null) {
            // freshly parsed, so not modified
            ap.clearModified();
        }

        return ap;
    }

    /**
     * Is the AP an ad-hoc (IBSS)?
     * 
     * @return true if the ssid belongs to an ad-hoc (IBSS) network, false
     *         otherwise
     */
    public boolean getAdhoc() {
        return adhoc;
    }

    /**
     * Whether the AP broadcasts its ESSID.
     */
    public boolean getBroadcastESSID() {
        return broadcastEssid;
    }

    /**
     * The MAC address of an AP
     */
    public String getBSSID() {
        return bssid;
    }

    /**
     * The network name of the AP.
     */
    public String getESSID() {
        return essid;
    }

    /**
     * Returns the unique id as ESSID-security.
     */
    public String getId() {
        // Example: ESSID "Home" with WPA and WPA2 set gives "Home-wpa2". The same name with other
        // security gives a different id, and ad-hoc does not affect it.
        return essid + "-" + this.securityToString();
    }

    /**
     * Returns the key a network is saved under while its BSSID is unknown: its ESSID, trimmed.
     */
    public String getOldId() {
        return essid;
    }

    /**
     * The WiFi key (wep or wpa).
     */
    public String getKey() {
        return key;
    }

    /**
     * The time and date when AP could be successfully connected to.
     */
    public long getLastConnect() {
        return lastConnect;
    }

    /**
     * The manually set network parameters of this AP, or null.
     */
    public NetParams getNetParams() {
        return netParams;
    }

    /**
     * Returns the AP signal strength or -1 if this AP was not found during
     * the last scan.
     * 
     * @return the signal strength or -1 for not detected
     */
    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * Are there pending changes since last store.
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Is the AccessPoint an unencrypted AccessPoint?
     * 
     * @return true if the ssid belongs to an open network, false otherwise
     */
    public boolean isOpen() {
        return (!wep && !wpa && !wpa2);
    }

    /**
     * Is the AccessPoint using encryption whick supports shared key
     * authentication.
     * 
     * @return true if the AccessPoint uses shared key authentication, false
     *         otherwise
     */
    public boolean isSharedKeyAuth() {
        return sharedKeyAuth;
    }

    /**
     * Is the AP using WEP?
     * 
     * @return true if the ssid belongs to a WEP network, false otherwise
     */
    public boolean isWEP() {
        return wep;
    }

    /**
     * Is the AP using WPA.
     * 
     * @return true if the ssid belongs to a WPA network, false otherwise
     */
    public boolean isWPA() {
        return wpa;
    }

    /**
     * Is the AP using WPA2.
     * 
     * @return true if the ssid belongs to a WPA2 network, false otherwise
     */
    public boolean isWPA2() {
        return wpa2;
    }

    /*
     * Sets the security flags of ap from a wpa_supplicant security string.
     */
    static void parseSecurity(AccessPoint ap, String security) throws Exception {
        // Only turns flags on, never off, so it expects an AP with no security flags already set.
        // A null security string throws NullPointerException.
        boolean adhoc = false;
        boolean wep = false;
        boolean wpa = false;
        boolean wpa2 = false;

        // WPA2 must be tested before WPA, because "WPA2..." also starts with "WPA" and would
        // otherwise be read as WPA1.
        if (security.startsWith("WPA2")) {
            wpa = true;
            wpa2 = true;
        } else if (security.startsWith("WPA")) {
            wpa = true;
        } else if (security.startsWith("WEP")) {
            wep = true;
        } else if (security.equals("IBSS")) {
            adhoc = true;
        } else if (!security.startsWith("OPEN")) {
            throw new Exception("Invalid security type: " + security);
        }

        // WPA2 sets both wpa and wpa2, which securityToString needs in order to report "wpa2". WEP
        // is still false here, so setWPA and setWPA2 cannot throw.
        if (wpa) {
            ap.setWPA(true);
            if (wpa2) {
                ap.setWPA2(true);
            }
        } else {
            if (wep) {
                ap.setWEP(true);
            }
        }
        if (adhoc) {
            ap.setAdhoc(true);
        }
        return;
    }

    /*
     * Translates the state enumberation from wpa_supplicant to the local
     * idea...
     */
    static int parseState(String command) {
        // Returns -1, which matches none of the state constants, for an unknown state string.
        if (command.equals("DISCONNECTED")) {
            return DISCONNECTED;
        } else if (command.equals("SCANNING")) {
            return SCANNING;
        } else if (command.equals("ASSOCIATING")) {
            return ASSOCIATING;
        } else if (command.equals("ASSOCIATED")) {
            return ASSOCIATED;
        } else if (command.equals("WPA_4WAY_HANDSHAKE")) {
            return WPA_4WAY_HANDSHAKE;
        } else if (command.equals("WPA_GROUP_HANDSHAKE")) {
            return WPA_GROUP_HANDSHAKE;
        } else if (command.equals("COMPLETED")) {
            return ASSOCIATED;
        } else {
            return -1;
        }
    }

    /**
     * The security type as a lower case String:
     * "wep", "wpa", "wpa2" or "open".
     */
    public String securityToString() {
        // WEP is tested first. WPA2 is reported only when wpa is also set, so wpa2 alone yields
        // "open".
        String result = null;

        if (wep) {
            result = "wep";
        } else if (wpa) {
            if (wpa2) {
                result = "wpa2";
            } else {
                result = "wpa";
            }
        } else {
            result = "open";
        }
        return result;
    }

    /**
     * Sets whether the AP is [ad hoc|operating in a Basic Service Set].
     */
    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
        modified = true;
    }

    /**
     * Sets whether the AP broadcasts the ESSID. When false, the AP is
     * associated using APSCAN.
     * 
     * @param broadcastEssid
     *            true for broadcasting and false otherwise
     */
    public void setBroadcastESSID(boolean broadcastEssid) {
        this.broadcastEssid = broadcastEssid;
        modified = true;
    }

    /**
     * Set the (MAC) address (BSSID) of the AP.
     * 
     * @param bssid
     *            the MAC address, e.g. 00:0A:79:67:B0:58
     */
    public void setBSSID(String bssid) throws IllegalArgumentException {
        // The value is stored as given, with no format check.
        this.bssid = bssid;
        modified = true;
    }

    /**
     * Set the network ESSID (SSID) name of the AP.
     * 
     * @param essid
     *            the network name, cannot be null
     */
    public void setESSID(String essid) throws IllegalArgumentException {
        // A null ESSID throws NullPointerException from trim. The constructor's length and
        // character checks are not applied here.
        this.essid = essid.trim();
        modified = true;
    }

    /**
     * Sets the WiFi key.
     * 
     * @param key
     *            see AccessPoint class description for details
     * @throws KeyLengthException
     *             when the supplied key length is not one of:
     *             <p>
     *             - WEP:
     *             <ul>
     *             <li>5 or 13 Ascii characters
     *             <li>10 or 26 digit Hex
     *             <li>12 or 28 digit Hex with 0x prefix
     *             </ul>
     *             <p>
     *             - WPA:
     *             <ul>
     *             <li>8-63 characters
     *             <li>64 digit hex
     *             <li>66 digit hex with 0x prefix
     *             </ul>
     * @throws KeyHexException
     *             when the supplied Hex key has a length of one of the Hex
     *             sizes but contains other chars than A-F+0-9
     */
    public void setKey(String key) throws KeyLengthException, KeyHexException {
        // checkKey uses the current WEP/WPA flags, so the security type must be set before the
        // key. Changing it later does not revalidate an existing key.
        String trimmedKey = key.trim();

        // this will throw a KeyLengthException of not of the right size
        this.checkKey(trimmedKey);

        // Reached only after validation, so on an exception the old key and modified flag stay
        // unchanged.
        this.key = trimmedKey;
        modified = true;
        return;
    }

    /**
     * Sets the time of the last successful connection.
     */
    public void setLastConnect(long lastConnect) {
        // Does not set the modified flag.
        this.lastConnect = lastConnect;
    }

    /**
     * Sets the manual network parameters for this AP.
     * 
     * @param netParams
     *            may be null
     */
    public void setNetParams(NetParams netParams) {
        this.netParams = netParams;
        modified = true;
    }

    /**
     * Sets the signal strength.
     */
    public void setSignalStrength(int signalStrength) {
        // Does not set the modified flag.
        this.signalStrength = signalStrength;
    }

    /**
     * Sets whether the AccessPoint's WEP encryption uses shared key
     * authentication (Shared Key), otherwise (Open Key).
     * 
     * @param sharedKeyAuth
     *            the auth option to use for WEP
     * @throws IllegalArgumentException
     *             if sharedKeyAuth is set while WPA is configured
     */
    public void setSharedKeyAuth(boolean sharedKeyAuth) {
        // Only enabling shared key auth together with WPA is rejected. Shared key auth without WEP
        // is allowed.
        if (wpa && sharedKeyAuth) {
            throw new IllegalArgumentException(
                    "Both WPA and sharedKeyAuth cannot be set");
        }

        this.sharedKeyAuth = sharedKeyAuth;
        modified = true;
    }

    /**
     * Sets whether the AccessPoint uses WEP encryption.
     * 
     * @param wep
     *            true to enable WEP, false to disable
     * @throws IllegalArgumentException
     *             if both WEP and WPA would be configured
     */
    public void setWEP(boolean wep) {
        // Only the wpa flag is checked. To switch from WPA to WEP, clear WPA first.
        if (wpa && wep) {
            throw new IllegalArgumentException(
                    "Both WEP and WPA cannot be set");
        }

        this.wep = wep;
        modified = true;
    }

    /**
     * Sets whether the AccessPoint uses WPA encryption.
     * 
     * @param wpa
     *            true to enable WPA, false to disable
     * @throws IllegalArgumentException
     *             if both WEP and WPA would be configured
     */
    public void setWPA(boolean wpa) throws IllegalArgumentException {
        // To switch from WEP to WPA, clear WEP first, or this throws.
        if (wep && wpa) {
            throw new IllegalArgumentException(
                    "Both WEP and WPA cannot be set");
        }

        this.wpa = wpa;
        modified = true;
    }

    /**
     * Sets whether the AccessPoint uses WPA2 encryption.
     * 
     * @param wpa2
     *            true to enable WPA2, false to disable
     * @throws IllegalArgumentException
     *             if both WEP and WPA2 would be configured
     */
    public void setWPA2(boolean wpa2) throws IllegalArgumentException {
        // Does not set wpa. Without wpa, securityToString reports "open" and AssociateRequest
        // sends no WPA line.
        if (wep && wpa2) {
            throw new IllegalArgumentException(
                    "Both WEP and WPA2 cannot be set");
        }

        this.wpa2 = wpa2;
        modified = true;
    }

    /**
     * Converts an AccessPoint to a textual String.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        if (essid != null) {
            buffer.append(" ESSID: " + essid);
        }
        if (bssid != null) {
            buffer.append(" BSSID: " + bssid);
        }

        // The setters keep WEP exclusive of WPA and WPA2, so testing WPA first gives the same type
        // as securityToString.
        if (wpa) {
            buffer.append(" WPA");
            if (wpa2) {
                buffer.append("2");
            }
        } else if (wep) {
            buffer.append(" WEP");
            if (sharedKeyAuth) {
                buffer.append(" Shared Key");
            } else {
                buffer.append(" Open Key"); // this is the default
            }
        } else {
            buffer.append(" Open");
        }

        if (key != null && key.length() > 0) {
            buffer.append(" key: " + key);
        }

        return buffer.toString();
    }
}
