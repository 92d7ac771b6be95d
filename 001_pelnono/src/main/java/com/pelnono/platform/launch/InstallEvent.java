/*
 * An event carrying the package list file of an install and, optionally, the list of installed
 * packages; packagesInstalled tells whether that list has any entries.
 */
package com.pelnono.platform.launch;

import java.io.File;
import java.util.EventObject;
import java.util.List;

/**
 * Event fired by the installers
 */
public class InstallEvent extends EventObject {
	private List installedPackageList;
	private File pkglistFile;

	/**
	 * Leaves installedPackageList null, so packagesInstalled returns false.
	 */
	public InstallEvent(Object source, File packagelistFile) {
		super(source);
		this.pkglistFile = packagelistFile;
	}

	public InstallEvent(Object source, File packagelistFile, List installedPackageList) {
		super(source);
		this.pkglistFile = packagelistFile;
		this.installedPackageList = installedPackageList;
	}

	public File getPackageListFile() {
		return pkglistFile;
	}
	public List getInstalledPackageList(){
		return installedPackageList;
	}
	
	// return true if packages installed
	public boolean packagesInstalled(){
		// False for a null or empty list; true for one or more entries.
		if(installedPackageList!=null && installedPackageList.size()>0)
			return true;
		else
			return false;
	}	

}
