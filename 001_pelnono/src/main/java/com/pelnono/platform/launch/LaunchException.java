/*
 * Checked exception for a launch failure that carries the package name and ID, both empty until
 * set, plus an optional root cause held apart from Exception's own cause.
 */
package com.pelnono.platform.launch;

public class LaunchException extends Exception {

	private String packageName = "";
	private String packageID = "";
	private Throwable rootCause;

	public LaunchException(String message) {
		super(message);
	}	
	
	public void setRootCause(Throwable rc) {
		rootCause = rc;
	}

	public Throwable getRootCause() {
		return rootCause;
	}
	
	public void setPackageName(String pn) {
		packageName = pn;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageID(String newPackageID) {
		packageID = newPackageID;
	}

	public String getPackageID() {
		return packageID;
	}	
}
