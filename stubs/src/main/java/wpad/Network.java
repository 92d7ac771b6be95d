/*
 * Part of the stand-in for wpad, the pad's Wi-Fi daemon (see WpadDaemon): one network of the
 * stand-in's networks file, and whether an ASSOCIATE request's security line fits it.
 */
package wpad;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A network the stand-in daemon "sees": one line <code>ESSID|BSSID|channel|signal|security|key</code>.
 */
class Network
{
    final String essid;
    final String bssid;
    final int channel;
    final int signal;
    /**
     * open, wep, wpa or wpa2.
     */
    final String security;
    final String key;

    /**
     * @param line one line of the networks file
     * @throws IllegalArgumentException naming the line when a field is missing or wrong
     */
    Network(String line)
    {
        String[] fields = line.split("\\|", 6);
        if (fields.length < 5) {
            throw new IllegalArgumentException(line);
        }
        essid = fields[0].trim();
        bssid = fields[1].trim().toUpperCase();
        String sec = fields[4].trim().toLowerCase();
        security = (sec.equals("none") || sec.length() == 0) ? "open" : sec;
        key = fields.length > 5 ? fields[5].trim() : "";
        try {
            channel = Integer.parseInt(fields[2].trim());
            signal = Math.max(0, Math.min(100, Integer.parseInt(fields[3].trim())));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(line);
        }
        if (!(security.equals("open") || security.equals("wep") || security.equals("wpa")
            || security.equals("wpa2"))) {
            throw new IllegalArgumentException(line);
        }
    }

    /**
     * The channel's centre frequency in MHz (2.4 GHz band).
     */
    int frequency()
    {
        return channel == 14 ? 2484 : 2407 + 5 * channel;
    }

    /**
     * The scan line's flags; WiFiControl reads the security from how they start.
     */
    String flags()
    {
        if (security.equals("wep")) {
            return "WEP";
        } else if (security.equals("wpa")) {
            return "WPA-PSK-TKIP";
        } else if (security.equals("wpa2")) {
            return "WPA2-PSK-CCMP";
        }
        return "OPEN";
    }

    /**
     * The type= of ASSOCIATED and STATUS.
     */
    String type()
    {
        if (security.equals("wep")) {
            return "WEP";
        } else if (security.startsWith("wpa")) {
            return security.toUpperCase() + "-PSK";
        }
        return "OPEN";
    }

    /**
     * Whether an ASSOCIATE request's security line (null when it sent none) fits this network:
     * none for an open network, WEPO:/WEPS: and the same key for WEP, WPA:/WPA2: and the same
     * passphrase or pre-shared key for WPA.
     */
    boolean accepts(String keyLine)
    {
        if (security.equals("open")) {
            return keyLine == null;
        }
        if (keyLine == null || keyLine.indexOf(':') < 0) {
            return false;
        }
        String kind = keyLine.substring(0, keyLine.indexOf(':'));
        String sent = keyLine.substring(keyLine.indexOf(':') + 1);
        // The platform quotes a key given as characters and sends hex digits bare.
        boolean quoted = sent.length() >= 2 && sent.startsWith("\"") && sent.endsWith("\"");
        byte[] sentBytes = quoted ? ascii(sent.substring(1, sent.length() - 1)) : hex(sent);
        boolean fileHex = key.startsWith("0x") || (isHex(key)
            && (security.equals("wep") ? key.length() == 10 || key.length() == 26 : key.length() == 64));
        byte[] fileBytes = fileHex ? hex(key.startsWith("0x") ? key.substring(2) : key) : ascii(key);
        if (sentBytes == null || fileBytes == null) {
            return false;
        }
        if (security.equals("wep")) {
            return (kind.equals("WEPO") || kind.equals("WEPS")) && Arrays.equals(sentBytes, fileBytes);
        }
        if (!kind.startsWith("WPA")) {
            return false;
        }
        byte[] sentPsk = quoted ? psk(sentBytes) : sentBytes;
        byte[] filePsk = fileHex ? fileBytes : psk(fileBytes);
        return sentPsk != null && Arrays.equals(sentPsk, filePsk);
    }

    /**
     * The WPA pre-shared key of a passphrase: PBKDF2-SHA1, the ESSID as salt, 4096 rounds, 256 bits.
     */
    private byte[] psk(byte[] passphrase)
    {
        try {
            PBEKeySpec spec = new PBEKeySpec(new String(passphrase, "US-ASCII").toCharArray(),
                ascii(essid), 4096, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            return null;
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    private static boolean isHex(String text)
    {
        return text.length() % 2 == 0 && text.matches("[0-9a-fA-F]+");
    }

    private static byte[] hex(String text)
    {
        if (!isHex(text)) {
            return null;
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] ascii(String text)
    {
        try {
            return text.getBytes("US-ASCII");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
