/*
 * Copies one project property's value under a second name, and both names are required.
 */
package com.pelnono.ant;

import org.apache.tools.ant.BuildException;

public class CopyProperty extends SandTask {
	
	protected String sourceprop = null;
	public void setSourceprop(String sourceprop) {
		this.sourceprop = sourceprop;
	}
	
	protected String destprop = null;
	public void setDestprop(String destprop) {
		this.destprop = destprop;
	}

	public void execute() throws BuildException {
		
	
		if (sourceprop == null) 
			throw new BuildException ("sourceprop not specified");
		if (destprop == null)
			throw new BuildException ("destprop string not specified");
		
		String sourceVal = getProject().getProperty(sourceprop);
		// An unset source leaves the destination untouched instead of setting it to null or to an
		// empty string.
		if (sourceVal == null)
			return;
		getProject().setProperty(destprop, sourceVal);
		
	}
		
}
