/*
 * Joins the entries that PPLDToFileset.getFileList returns for the PPLD file and envdir into one
 * space-separated string, and stores it in the named project property.
 */
package com.pelnono.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;

public class BuildManifestClasspath extends SandTask {

	protected File PPLDFile = null;
	public void setPPLDFile(File PPLDFile) {
		this.PPLDFile = PPLDFile;
	}
	
	protected File envdir = null;
	public void setEnvdir(File envdir) {
		this.envdir = envdir;
	}
	
	protected String propName = null;
	public void setPropName(String propName) {
		this.propName = propName;
	}

	public void execute() throws BuildException  {
		
		if (PPLDFile == null)
			throw new BuildException ("PPLDFile must be set");
		if (envdir == null)
			throw new BuildException ("envdir must be set");
		if (propName == null)
			throw new BuildException ("propName must be set");	

		ArrayList fileList;

			fileList = PPLDToFileset.getFileList(PPLDFile, envdir, getProject());

		// Each entry is followed by one space, so ["a.jar","b.jar"] gives "a.jar b.jar " with a
		// trailing space, and an empty list gives an empty string.
		String propString = "";
		Iterator iter = fileList.iterator();
		while (iter.hasNext()) {
			String entry = (String) iter.next();
			propString = propString+entry+" ";
		
		}
		
		getProject().setProperty(propName, propString);
		
	}

}
