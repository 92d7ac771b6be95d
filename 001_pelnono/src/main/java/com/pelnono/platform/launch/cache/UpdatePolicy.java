package com.pelnono.platform.launch.cache;

/**
 * This is the interface to implement
 * so that an update can be triggered
 * to take place (implementation can 
 * look at timestamp change, version change,
 * etc)
 */

public interface UpdatePolicy {
	
	/**
	 * 
	 * @return boolean true if an update should occur
	 * false means updates will not take place 
	 * against the <code>Resource</code>
	 * specified
	 */
	public boolean isUpdateDue(Resource resource);
}
