package com.pelnono.platform.sharing;

/**
 * Represents a request for a package to be sent from the local user to remote 
 * buddy.
 */
public class OutgoingRequest extends SharingRequest {
    /**
     * This class is a holder: apart from setPackageID, nothing here checks or combines the flags.
     */
    private String packageID;
    private boolean optimize;
    private boolean resend;
    private boolean sync;
    private boolean includeExternalFiles;
    
    /**
     * Creates a request with the given IDs and direction.
     * @param buddyID the buddy ID of the remote entity.
     * @param requestID the request ID.
     * @param reciprocate whether the receiving user is allowed to send the package
     * or pepper file back.
     * @param packageID the ID of the package requested.
     * @param optimize whether to send the package in optimized form.
     * @param resend whether to, in the case of the buddy previously having been sent
	 * the package, to resend a newer version of the package we have. If buddy hasn't been
	 * sent the package previously, then this parameter is ignored.
     */
    public OutgoingRequest(String buddyID, String requestID, boolean reciprocate,
		    String packageID, boolean optimize, boolean resend, boolean sync, 
            boolean includeExternalFiles) {
    	// The constructor accepts a null packageID; only setPackageID enforces non-null.
    	super(buddyID, requestID, reciprocate);
    	
    	this.packageID = packageID;
    	this.optimize = optimize;
    	this.resend = resend;
    	this.sync = sync;
        // sync and includeExternalFiles are stored as given, with no check against the other
        // flags.
        this.includeExternalFiles = includeExternalFiles;
    }
    
    /**
     * Sets the ID of the requested package.
     * @param packageID the ID of the requested package.
     */
    public void setPackageID(String packageID) {
    	// Rejects null before assigning, so a failed call leaves the old ID in place.
    	if (packageID == null) {
    	    throw new IllegalArgumentException("packageID must not be null");
    	}
    	
	this.packageID = packageID;
    }
    
    /**
     * Returns the ID of the requested package.
     * @return the ID of the requested package.
     */
    public String getPackageID() {
    	return packageID;
    }
    
    /**
     * Sets whether the package is to be reoptimized before being sent.
     * @param optimize true to optimize before sending, false to send raw.
     */
    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }
    
    /**
     * Returns true if the package is to be reoptimized before being sent.
     * @return true if the package is to be reoptimized before being sent.
     */
    public boolean isOptimize() {
        return optimize;
    }
    
    /**
     * Sets whether to resend a newer version of a package that the remote buddy has
     * previously been sent.
     * @param resend whether to resend a newer version of a package that the remote 
     * buddy has previously been sent.
     */
    public void setResend(boolean resend) {
   		this.resend = resend;
    }
    
    /**
     * Returns whether to resend a newer version of a package that the remote buddy has
     * previously been sent.
     * @return whether to resend a newer version of a package that the remote buddy has
     * previously been sent.
     */
    public boolean isResend() {
    	return resend;
    }
    
    /** 
     * Sets whether to synchronize contents with the remote buddy.
     * @param sync whether to synchronize contents with the remote buddy.
     */
    public void setSync(boolean sync) {
        this.sync = sync;
    }
    
    /**
     * Returns whether contents should be synced with the remote buddy.
     * @return whether contents should be synced with the remote buddy.
     */
    public boolean isSync() {
        return sync;
    }

    /**
     * Sets whether external files should be included
     * @param includeExternalFiles whether external files should be included
     */
    public void setIncludeExternalFiles(boolean includeExternalFiles) {
        this.includeExternalFiles = includeExternalFiles;
    }
    
    /**
     * Returns whether external files should be included
     * @return whether external files should be included
     */
    public boolean isIncludeExternalFiles() {
        return includeExternalFiles;
    }    
}
