/*
 * Keeps string pairs in one static table shared by every task instance, so a value set here can be
 * read later in the same run, for example by Blackboard2Prop.
 */
package com.pelnono.ant;

import java.util.Hashtable;

import org.apache.tools.ant.BuildException;

public class BlackboardValue extends SandTask {
	protected String key = null;
	public void setKey(String val) {
	   this.key = val;
	}
	
	protected String value = null;
	public void setValue(String val) {
	   this.value = val;
	}
	
	public void execute() throws BuildException {
			if (key == null || value == null)
				throw new BuildException("specify a key and a value");
			
			setValue(key, value);
	}
				
	
	
	private static Hashtable bvals = null;
	
	public static Hashtable getHashtable() {
		// Created on first use, so a read before any write finds an empty table and gets null.
		if (bvals == null)
			bvals = new Hashtable();
		return bvals;
	}
	
	
	public static void setValue(String key, String value) {
		key = key.intern();
		getHashtable().put(key, value);
	}

	public static String getValue(String key) {
		key = key.intern();
		return (String) getHashtable().get(key);
	}
	
}
