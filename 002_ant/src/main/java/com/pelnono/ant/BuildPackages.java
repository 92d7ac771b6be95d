/*
 * Runs one target once for each directory the fileset matches, each time through a new antcall
 * that passes the directory as a parameter.
 */
package com.pelnono.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.CallTarget;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.FileSet;

public class BuildPackages extends SandTask {
	
	protected FileSet files = null;
	public void addFileset(FileSet files) {
		this.files  = files;
	}
	
	protected String property = "";
	public void setProperty(String prop) {
		this.property = prop;
	}
	
	protected String target = "";
	public void setTarget(String target) {
		this.target = target;
	}
	
	public void execute() throws BuildException {
		
		if (files == null)
			throw new BuildException("No fileset specified");
		if (property == null)
			throw new BuildException("No property specified");
		if (target == null)
			throw new BuildException("No target specified");
			project.getTargets();
			
			DirectoryScanner ds = files.getDirectoryScanner(getProject());
			// Only directories are used, and their names are relative to the fileset's base
			// directory, so with base src a matched src/foo/bar arrives as foo/bar.
			String[] srcFiles = ds.getIncludedDirectories();
			for (int i = 0; i < srcFiles.length; i++) {
				// A fresh antcall for each directory keeps each call's parameter separate, and the
				// null check covers createTask returning no task.
				CallTarget call = (CallTarget) getProject().createTask("antcall");
				if (call == null)
					throw new BuildException ("Unable to create CallTarget task");
				Property prop = null;
				prop = call.createParam();
				prop.setName(property);
				prop.setValue(srcFiles[i]);
				call.setTarget(target);
				call.execute();
			}

		}
}
