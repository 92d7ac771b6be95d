package com.pelnono.platform.launch;

import com.pelnono.platform.process.PepperProcess;

import java.util.EventObject;

/**
 * This object contains information for the LaunchListener when the 
 * launch events are fired.
 */

public class LaunchEvent extends EventObject {

		// Undefined reason for an abort.
		public static final int NOT_SPECIFIED = 0;
		/**
		 * Set only through the seven-argument abort constructor.
		 */
		public static final int KEEPER_UPGRADE_NEEDED = 1;
	
		/**
		 * Fields that the chosen constructor does not set keep "", and process stays null.
		 * Listeners see null here only if a caller passed null.
		 */
		private String packageID = "";
		private String packageName = "";
		private String packageType = "";
		private String packageVersion = "";
		private String requiredKeeperVersion = "";
		private PepperProcess process;
		private int reasonForAbort = NOT_SPECIFIED;
	/**
	 * Constructor used for the Launch Process
	 */   
	public LaunchEvent(Object src, String packageID, String packageName) {
		super(src);
		this.packageID = packageID;
		this.packageName = packageName;
	}
	
	/**
	 * Constructor that also carries the launched process.
	 */
	public LaunchEvent(Object src, String packageID, String packageName, PepperProcess process) {
		super(src);
		this.packageID = packageID;
		this.packageName = packageName;
		this.process = process;
	}
	
	/**
	 * This constructor is called when a package's launch was aborted
	 * for a reason other than throwing a LaunchException.
	 */
	public LaunchEvent(Object src, int reasonForAbort, String packageID, String packageName, String packageType, String packageVersion, String requiredKeeperVersion) {
		super(src);
		this.reasonForAbort = reasonForAbort;
		this.packageID = packageID;
		this.packageName = packageName;
		this.packageType = packageType;
		this.packageVersion = packageVersion;
		this.requiredKeeperVersion = requiredKeeperVersion;
	}	
		
	/**
	 * Null unless the event was built with the four-argument constructor.
	 */
	public PepperProcess getPepperProcess() {
		return process;	
	}	
	
	public String getPackageID() {
		return packageID;
	}

	public String getPackageName() {
		return packageName;	
	}	
	
	public String getPackageType() {
		return packageType;	
	}	
	
	public String getPackageVersion() {
		return packageVersion;	
	}	
	
	public String getRequiredKeeperVersion() {
		return requiredKeeperVersion;	
	}		
	
	// Return reason code for a launch abort
	public int getReasonForAbort() {
		return reasonForAbort;	
	}	
}
