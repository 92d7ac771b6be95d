package com.pelnono.ant;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;

/**
 * base class for tasks that contains common methods used in subclasses
 */
public class SandTask extends Task {
    public static final String FILE_REQPROJ = "requiredprojects.html";
    public static final String FILE_REQPROJBAK = "requiredprojects.bak";
    public static final String FILE_INDEX = "index.html";
    public static final String FILE_STRUCTNODESUM = "structnodesum.html";
    public static final String VAR_HOMEDIR= "PEPPER_HOME";
    
//  **************************************************
//   getSandHome()
//  **************************************************

    /**
     * gets the sand home directory, without a trailing slash
     */

    public String getSandHome() {
	// Only one trailing forward slash is removed. The property must be set, since its value is
	// used directly.
	String	home = getProject().getProperty(VAR_HOMEDIR);
	if (home.endsWith("/")) {
	    home = home.substring(0, home.length()-1);
	}
	return home;
    }
    
    
//  **************************************************
//   getCurrentSandDir()
//  **************************************************
   
    /**
     * Gets the sand directory, which is relative to the 
     * sand home directory, given by the "PEPPER_HOME" property.
     * The current sand directory is the directory from which
     * the build script was called.  This is different
     * from the getSandDir() method, which pulls the value
     * directly from a parameter passed to the build script.
     *
     * @return the sand directory that the current buildfile belongs to
     */ 

    public String getCurrentSandDir() throws BuildException {
        File currdir = getProject().getBaseDir();

        // make sure we have a canonical directory 
        try {
            // The canonical form resolves ".." and links, so the prefix cut below lines up with
            // the sand home path.
            currdir = currdir.getCanonicalFile();
        }
        catch (IOException e) {
            throw new BuildException("Couldn't retrieve current directory as default" + e);
        }

        // take off the sand part
        String retval = currdir.toString();
        // Requires the canonical base dir to start with the sand home plus one separator. Example:
        // home /h and base dir /h/apps/foo/build give apps/foo/build, then apps/foo.
        retval = retval.substring(getSandHome().length()+1);

        // drop the last path component
        int index = retval.lastIndexOf(File.separator);
        // With no separator left, the single component is kept as is.
        if ( index != -1 ) {
            retval = retval.substring(0, index );
        }

        // change the format back to front-ward slashes
        retval = fileBack2Front(retval);
        
        return retval;
    }

    
//  **************************************************
//   fileBack2Front()
//  **************************************************

    
    public static String fileBack2Front(String fileName) {
	return fileName.replace('\\', '/');
    }

// **************************************************
//  isSubProject()
// **************************************************
    /**
     * Looks at the directory name and makes sure it's not one of:
     * 
     * env, src, docs, build, CVS, resources, data, templates,
     * webapp, test, dist
     * 
     * @param projname
     * @return true if the name is not one of the above
     */
    public static boolean isSubProject(String projname){
        // Exact, case-sensitive match, so "Docs" or "cvs" count as subprojects.
        if (projname.equals("env")||
                projname.equals("src")||
                projname.equals("docs")||
                projname.equals("build")||
                projname.equals("CVS")||
                projname.equals("resources")||
                projname.equals("data")||
                projname.equals("templates")||
                projname.equals("webapp")||
                projname.equals("test")||
                projname.equals("dist")){
            return false;
        }
        return true;
    }
    
// **************************************************
// protected and private methods
// **************************************************
    
//  **************************************************
//   copyDir()
//  **************************************************
    /**
     * Utility method to copy a directory
     *
     * @param   fromDir
     * @param   toDir
     */
    protected void copyDir(File fromDir, File toDir)
	throws BuildException
    {
	FileSet fs = new FileSet();

	fs.setDir(fromDir);
	// The pattern has no wildcard, so it names only a CVS entry directly under fromDir.
	fs.setExcludes("CVS");

	copyFileSet(fs, toDir);
    }

//  **************************************************
//   copyFileSet()
//  **************************************************

    protected void copyFileSet(FileSet fs, File toDir) throws BuildException {
	Copy copy = (Copy)getProject().createTask("copy");

	if (copy == null) {
	    throw new BuildException("Unable to create Copy task");
	}
	
	copy.addFileset(fs);
	// Empty directories are recreated and the tree layout is kept.
	copy.setIncludeEmptyDirs(true);
	copy.setFlatten(false);
	// Without overwrite, Copy skips a target that is not older than its source. Preserving
	// timestamps keeps reruns from copying the same file again.
	copy.setOverwrite(false);
	copy.setPreserveLastModified(true);
	copy.setTodir(toDir);
	copy.setVerbose(false);
	copy.execute();
    }

}
