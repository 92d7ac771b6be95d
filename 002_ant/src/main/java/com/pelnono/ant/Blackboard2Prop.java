/*
 * Copies a value stored earlier in BlackboardValue's shared static table into an Ant project
 * property for later tasks to read.
 */
package com.pelnono.ant;

import org.apache.tools.ant.BuildException;

public class Blackboard2Prop extends SandTask {

		protected String blackboardkey = null;
		public void setBlackboardkey(String val) {
		   this.blackboardkey = val;
		}
		
		protected String propertykey = null;
		public void setPropertykey(String val) {
		   this.propertykey = val;
		}
	
	public void execute() throws BuildException {
			if (blackboardkey == null || propertykey == null)
				throw new BuildException("specify a key and a value");

			String value = BlackboardValue.getValue(blackboardkey);
			// A key that was never stored leaves the property unset rather than setting it to an
			// empty string.
			if (value == null) {
				return;
            }
			
			getProject().setProperty(propertykey, value);
			
	}
			
}
