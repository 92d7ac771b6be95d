package com.pelnono.platform.util;

/**
 * Makes globally unique identifiers for package ids and directories, and for MIME Content-IDs:
 * 32 random letters and digits, safe in a file name, a package name and a Content-ID.
 */
public class GUIDGenerator {

    /** Length of a generated identifier */
    private static final int GUID_LENGTH = 32;

    private GUIDGenerator() {
        super();
    }

    /**
     * @return a new random identifier of letters and digits
     */
    public static String generateGUID() {
        return RandomStringGenerator.generateRandomString(GUID_LENGTH);
    }
}
