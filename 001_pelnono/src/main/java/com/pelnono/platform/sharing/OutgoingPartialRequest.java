package com.pelnono.platform.sharing;

import java.util.Set;

/**
 * Represents a request for a package to be sent from the local user to remote 
 * buddy.  This kind of request is the same as a full package request except that 
 * only select pages and sections of the package are supposed to be returned.  
 */
public class OutgoingPartialRequest extends OutgoingRequest {
	// the section IDs that the package request is made for
    private Set sections;
    // the page IDs that the package request is made for
    private Set pages;
    
    /**
     * A null set for sections or pages means that level is not narrowed, as the getters describe.
     */
    public OutgoingPartialRequest(String buddyID, String requestID, boolean reciprocate,
    		String packageID, boolean optimize, boolean resend, boolean sync, boolean includeExternalFiles,
    		Set sections, Set pages) {
    	super(buddyID, requestID, reciprocate, packageID, optimize, resend, sync, includeExternalFiles);
    	// The sets are stored as given, not copied, so later changes by the caller show through
    	// the getters.
    	this.sections = sections;
    	this.pages = pages;
    }
    
    /**
     * Returns any section IDs for which a request is being made.
     * @return any section IDs (as ID strings) for which a request is being made, or null if
     * the whole package is being requested.
     */
    public Set getSections() {
    	return sections;
    }
    
    /**
     * Returns any page IDs for which a request is being made.
     * @return any page IDs (as ID strings) for which a request is being made, or null if
     * the whole section is being requested.
     */
    public Set getPages() {
    	return pages;
    }
}
