package com.pelnono.platform.sharing;

import java.io.File;

/**
 * A request for package to be sent to us.
 */
public class IncomingRequest extends SharingRequest {
    /**
     * The constructor stores pepperFile as given, null included. Only setPepperFile rejects null.
     */
    private File pepperFile;
    private boolean quiet;

    public IncomingRequest(String buddyID, String requestID, boolean reciprocate,
		    File pepperFile, boolean quiet) {
	super(buddyID, requestID, reciprocate);
	this.pepperFile = pepperFile;
	this.quiet = quiet;
    }
    
    /**
     * Sets the file received.
     * @param pepperFile the file received.
     */
    public void setPepperFile(File pepperFile) {
	if (pepperFile == null) {
	    throw new IllegalArgumentException("pepperFile must not be null");
	}
	
	this.pepperFile = pepperFile;
    }
    
    /**
     * Returns the package received.
     * @return the package received.
     */
    public File getPepperFile() {
	return pepperFile;
    }    
    
    /**
     * Sets whether the request is quietly going to be accepted.
     * @param quiet true to quietly accept the request (don't show prompt), false to specifically
     * accept it (prompt user to accept it).
     */
    public void setQuiet(boolean quiet) {
    	this.quiet = quiet;
    }
    
    /**
     * Returns true if the request is being processed quietly.
     * @return true if the request is being handled quietly and no prompt to allow it appears.
     */
    public boolean isQuiet() {
    	// Only stored here; whether a prompt is shown depends on the code that reads this flag.
    	return quiet;
    }
}
