/*
 * Turns byte counts into short localized strings such as 1.5 KB. setMessageCatalog must run first
 * to load the unit labels; until then the labels are null and print as the text null. formatBytes
 * picks the unit and divides, and a shared NumberFormat rounds the result to at most one decimal
 * place.
 */
package com.pelnono.platform.util;

import com.pelnono.platform.i18n.MessageCatalog;

import java.text.NumberFormat;

/**
 * Helper object for formatting numeric values
 */

public class NumberFormatter {

    public final static long BYTES = 1;
    public final static long KB_BYTES = 1024;
    public final static long MB_BYTES = 1024 * 1024;
    public final static long GB_BYTES = 1024 * 1024 * 1024;
    public final static long TB_BYTES = 1024L * 1024 * 1024 * 1024;
    private final static String BYTES_KEY = "Util.Bytes";
    private final static String KB_KEY = "Util.KB";
    private final static String MB_KEY = "Util.MB";
    private final static String GB_KEY = "Util.GB";

    public static String BYTES_STR;
    public static String KB_STR;
    public static String MB_STR;
    public static String GB_STR;

    private static NumberFormat format = NumberFormat.getInstance();

    static {
        format.setMaximumFractionDigits(1);
    }

    public static void setMessageCatalog(MessageCatalog catalog) {
        NumberFormatter.BYTES_STR = catalog.getString(BYTES_KEY);
        NumberFormatter.KB_STR = catalog.getString(KB_KEY);
        NumberFormatter.MB_STR = catalog.getString(MB_KEY);
        NumberFormatter.GB_STR = catalog.getString(GB_KEY);
    }

    public static String formatBytes(long numBytes) {
        return formatBytes(numBytes, GB_BYTES);
    }

    /**
     * Chooses the largest of bytes, KB, MB and GB that numBytes reaches, capped at maxUnit; a
     * maxUnit that matches none of those four constants sets no cap. Example: 5000000 with
     * KB_BYTES gives 4882.8 KB, shown as 4,882.8 in locales that group digits. Anything past GB,
     * including TB-sized values, stays in GB.
     */
    public static String formatBytes(long numBytes, long maxUnit) {
        String units = null;
        long divisor = 1;

        if (maxUnit == BYTES || numBytes < KB_BYTES) {
            units = BYTES_STR;
        }
        else if (maxUnit == KB_BYTES || numBytes < MB_BYTES) {
            units = KB_STR;
            divisor = KB_BYTES;
        }
        else if (maxUnit == MB_BYTES || numBytes < GB_BYTES) {
            units = MB_STR;
            divisor = MB_BYTES;
        }
        else {
            units = GB_STR;
            divisor = GB_BYTES;
        }
        String ret = format.format(((double)numBytes)/((double)divisor)) + " " + units;
        return ret;
    }

}
