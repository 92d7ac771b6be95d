/*
 * Carries one of five integer codes describing a jar-signing problem, plus an optional missing
 * entry name or cause. No message is passed to the superclass; getMessage() builds the text from
 * the code each time it is called.
 */
package com.pelnono.platform.security;

/**
 * Exception thrown if we find inconsistent signing information
 * on a jar - i.e. some entries are signed and other not or some
 * of the entries are signed with a different cert
 */

public class SigningException extends Exception{

    // error codes
    public static final int MULTIPLE_CERTIFICATES = 0;
    public static final int MULTIPLE_SIGNERS = 1;
    public static final int BAD_SIGNING = 2;
    public static final int UNSIGNED_FILE = 3;
    public static final int MISSING_ENTRY = 4;
    /**
     * Expected to be one of the constants above; any other value still constructs, and getMessage
     * reports it as invalid.
     */
    private int errorCode;
    /**
     * Set only by the String constructor; for other constructors a MISSING_ENTRY message ends in
     * "null".
     */
    private String missingEntry;

    public SigningException(int errorcode){
        super(null, null);
        this.errorCode = errorcode;
    }

    public SigningException(int errorCode, String missingEntry) {
        super(null, null);
        this.errorCode = errorCode;
        this.missingEntry = missingEntry;
    }

    public SigningException(int errorcode, Exception e){
        // The cause goes to the superclass, so getCause returns e while the message still comes
        // from the code.
        super(null, e);
        this.errorCode = errorcode;
    }

    public String getMessage(){
        switch(errorCode){
            case MULTIPLE_CERTIFICATES :
                return "SigningException:  More than one certificate was used to sign the jar";
            case MULTIPLE_SIGNERS :
                return "SigningException:  Found more than one signature on an entry in the jar";
            case BAD_SIGNING :
                return "SigningException:  Could not verify signing on jar";
            case UNSIGNED_FILE :
                return "SigningException:  Found an unsigned entry in the jar";
            case MISSING_ENTRY :
                return "SigningException:  A signed entry was missing from the jar: " + missingEntry;
            default :
                return "SigningException with an invalid error code: " + errorCode;
        }
    }
}
