/*
 * Ant task that makes a directory's presence match the exists attribute. When exists is true,
 * which is the default, a missing directory is created; when it is false, an existing one is
 * removed with a nested Delete task. The directory attribute must be set before execute runs, or
 * the task fails.
 */
package com.pelnono.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Delete;

/**
 * If the directory should exist and is not found, create it.
 * If it should not exist and is found, delete it.
 */
public class VerifyDir extends SandTask {
// ****************************************
//   " exists" attribute
// ****************************************
    protected boolean exists = true;
    
    public void setExists(boolean bval) {
        exists = bval;
    }
    
// ****************************************
//   " directory " attribute
// ****************************************

    protected File  directory = null;
    
    public void setDirectory(File dir) {
        directory = dir;
    }
//  ****************************************
//  execute()
// ****************************************
    
    public void execute() throws BuildException {
        if ( directory == null ) {
            throw new BuildException("directory must be specified");
        }
    
        if ( exists ) {
            if ( ! directory.exists() ) {
                directory.mkdir();
            }
        }
        else if ( directory.exists() ) {
            Delete del = (Delete)getProject().createTask("delete");
	        if (del == null) {
	            throw new BuildException("Unable to create Delete task");
	        }
	        del.setDir(directory);
	        // With includeEmptyDirs set, Delete removes the emptied directories, the given one
	        // included, and not just the files inside them.
	        del.setIncludeEmptyDirs(true);
	        del.execute();
        }
    }
}
