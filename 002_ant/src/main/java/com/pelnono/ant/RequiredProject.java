/*
 * Runs one step for a required project of the current build, picked by the ReqProjectMode
 * property: compile, clean, docs or skins, with compile used when the property is unset or empty.
 * The required project is named by a sand directory relative to the PEPPER_HOME root. It defaults
 * to the sand directory of the running buildfile, and its absolute path and short name are derived
 * from it. Compile and clean run the required project's build/build.xml through a nested Ant task.
 * They record a per-directory "done" marker through BlackboardValue, so a directory already marked
 * is not built or cleaned again. Compile then copies the required project's env files into the
 * current project, and docs adds a link to the required project in the local
 * requiredprojects.html.
 */
package com.pelnono.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.types.FileSet;

/**
 * This class builds the required projects for the current project
 * and also copies the files in the given project's env/ directory.
 * 
 * It also contains other utility methods used in this 
 * and other task classes.
 *
 */

public class RequiredProject extends SandTask {
    
    /**
     * Name of the project property whose value picks the step; execute reads it again on each
     * call.
     */
    public final static String PROP_MODE = "ReqProjectMode";
    
// **************************************************
//  mode constants
// **************************************************

    public final static String MODE_COMPILE = "compile";
    public final static String MODE_CLEAN = "clean";
    public final static String MODE_DOCS = "docs";
    public final static String MODE_SKINS = "skins";

// **************************************************
//  property constants
// **************************************************
    
    public final static String RELEASE_MODE = "release";
    
//  **************************************************
//   sandDir property 
//  **************************************************
    
    protected String sandDir = null;
    
    /**
     * directory relative to sand home directory 
     *
     * @param dir
     */
    public void setSandDir(String dir) {
        // Expected with forward slashes, since getProjectName splits on '/' and getProjectDir
        // converts them for the platform; once set, getSandDir no longer falls back to the current
        // sand dir.
        sandDir = dir;
    }
    
// **************************************************
//   release property
// **************************************************    
    
    protected boolean release = false;
    
    /**
     * Only a value equal to "true", ignoring case, turns the flag on; null, "false" or anything
     * else leaves it as it was, so nothing here ever turns it back off.
     */
    public void setRelease(String value) {
        if ( value == null ) return;
        
        if ( value.equalsIgnoreCase("true") ) {
            release = true;
        }
    }
    
// **************************************************
// execute()
// **************************************************    
    
    public void execute() throws BuildException {
        
        // check if release flag has been set
        setRelease(getProject().getProperty(RELEASE_MODE));
        
        // check if mode has been set
        String mode = getProject().getProperty(PROP_MODE);

        // if not set, default to compile
        if ( mode != null && !mode.equals("") ) {

            // do compile
            if ( mode.equalsIgnoreCase(MODE_COMPILE) ) {
       
                doCompile();
            }

            // do clean
            else if ( mode.equalsIgnoreCase(MODE_CLEAN) ) {
       
                doClean();
            }

            // do docs
            else if ( mode.equalsIgnoreCase(MODE_DOCS) ) {
        
                doDocs();
            }
            // do skins
            else if ( mode.equalsIgnoreCase(MODE_SKINS) ) {
        
                doSkins();
            }

            // unknown mode case
            else {
                // Modes are matched ignoring case, and any other non-empty value stops the build.
                throw new BuildException
                    ("Unknown mode case: " + mode);
            }
        }

        else {
            mode = MODE_COMPILE;
            doCompile();
        }

    }

//  **************************************************
//   getSandDir()
//  **************************************************

    /**
     * Gets the sand directory, which is relative to the 
     * sand home directory, given by the "PEPPER_HOME" property.
     * If none was set, the current sand directory is used.
     *
     * @return the sand directory that this buildfile belongs to
     */ 

    public String getSandDir() throws BuildException {
        // The first call without an explicit sandDir stores the current sand directory in the
        // field, so the project dir, project name and markers all use that cached value
        // afterwards.
        if ( sandDir == null ) {
            sandDir = getCurrentSandDir();
        }
        return sandDir;
    }
    
//  **************************************************
//   fileFront2Back()
//  **************************************************

    /**
     * translates front slashes into back slashes when the
     * system file separator is a back slash
     *
     * @return the file name with system separators
     */
    
    public static String fileFront2Back(String stdFileName) {
        // Where the separator is a backslash, every forward slash is replaced, e.g.
        // "/h/programs/foo" becomes "\h\programs\foo"; elsewhere the name is returned unchanged.
        if (File.separator.equals("\\")) {
            return stdFileName.replace('/', '\\');
        }
        else {
            return stdFileName;
        }
    }

//  **************************************************
//   getProjectDir()
//  **************************************************
    
    protected String getProjectDir() {
        String	basedir;
        
        // getSandHome strips a trailing slash, so with PEPPER_HOME "/h/" and sand dir
        // "programs/foo" this gives "/h/programs/foo" rather than a doubled separator.
        basedir = getSandHome() + File.separator + getSandDir();

        // need to find backslashes and return directory
        // with backslashes
        basedir = fileFront2Back(basedir);
        return basedir;
    }

//    **************************************************
//     getCurrentProjectDir()
//    **************************************************

    protected String getCurrentProjectDir() {
        String	basedir;

        // Same as getProjectDir but for the running buildfile's sand directory, recomputed from
        // the base directory on each call instead of read from the sandDir field; doCompile hands
        // it to copyEnvFiles to decide how files are copied.
        basedir = getSandHome() + File.separator + getCurrentSandDir();

        // need to find backslashes and return directory
        // with backslashes
        basedir = fileFront2Back(basedir);
        return basedir;
    }

//    **************************************************
//     getProjectName()
//    **************************************************

    protected String getProjectName() {
        String projname = getSandDir();
        // Keeps only the text after the last forward slash, e.g. "programs/foo" gives "foo"; a
        // sand dir without a slash is returned whole, and backslashes are not split on.
        int index = projname.lastIndexOf("/");
        if ( index != -1 ) {
            projname = projname.substring( index + 1 );
        }
        return projname;
    }
    
//    **************************************************
//     doCompile()
//    **************************************************
    
    protected void doCompile() throws BuildException {
        String basedir = getProjectDir();
        String projname = getProjectName();
        String projdir = getSandDir();
        // The key joins sand dir and step, e.g. "programs/foo.compile", so compile and clean are
        // tracked separately for each required project.
        String markerKey = projdir + ".compile";
        String marker = BlackboardValue.getValue(markerKey);
        String curprojdir = getCurrentProjectDir();
        // Only the exact value "done" counts; in that case the build is skipped, but the env copy
        // below still runs.
        if ( marker != null && marker.equals("done") ) {
          System.out.println("already built " + projdir);  
        } else {
            String builddir = basedir + File.separator + "build";
            // Sand dirs containing "thirdparty" are never built; with noplatform set only dirs
            // containing "programs" are built, otherwise every dir is built unless norecurse is
            // set.
            if ( projdir.indexOf("thirdparty") == -1 ) {
                if (getProject().getProperty("noplatform") != null) {
                    if (projdir.indexOf("programs") >= 0) {
                        System.out.println("calling build for " + projdir);
                        buildProject(builddir);
                    } else {
                        System.out.println("skipping " + projdir);
                    }
                } else // check for recursive build 
                if ( getProject().getProperty("norecurse") == null ) {
                    System.out.println("calling build for " + projdir);
                    buildProject(builddir);
                }
            } 
            // Written whether the build ran, was skipped or was left out by norecurse, so a later
            // compile for the same sand dir prints "already built"; only an exception thrown by
            // buildProject keeps it unset.
            BlackboardValue.setValue(markerKey, "done");
            if ( projdir.indexOf("thirdparty") == -1 ) {
                System.out.println("build of required project " 
                        + projdir + " completed.");
            }
        }
        
        // The copy source is chosen on every compile call, including calls where the marker said
        // the project was already built.
        File reqenvdir = new File(basedir + File.separator + "env");
        
        // In release mode the required project's release directory replaces env as the source, but
        // only when it exists; otherwise env is used as in a normal build.
        if ( release ) {
            // prefer the release directory if it exists
            File releasedir = new File(basedir + File.separator + "release");
            if ( releasedir.exists() ) {
                reqenvdir = releasedir;
            }
        }
        
        copyEnvFiles(curprojdir, reqenvdir, projname, basedir);
    }
    
//  **************************************************
//   buildProject()
//  **************************************************
    
    protected void buildProject( String builddir ) throws BuildException {
        // Each call creates a fresh nested Ant task; no target is set, so build.xml in builddir
        // runs its default target, and a null task ends the build with a BuildException.
        Ant	ant = (Ant)getProject().createTask("ant");

        if (ant == null) {
            throw new BuildException("Unable to create Ant task");
        }
        ant.setDir(new File(builddir));
        ant.setAntfile("build.xml");
        ant.execute();
    }
    
//  **************************************************
//   doClean()
//  **************************************************
    
    protected void doClean() throws BuildException {
        String projdir = getSandDir();
        // Uses its own ".clean" marker, separate from the compile marker, so having compiled a
        // project does not stop it from being cleaned.
        String markerKey = projdir + ".clean";
        String marker = BlackboardValue.getValue(markerKey);
        if ( marker != null && marker.equals("done") ) {
          System.out.println("already cleaned " + projdir);  
        } else {
            // Third-party sand dirs are marked done without any cleaning.
            if ( projdir.indexOf("thirdparty") != -1 )  {
                System.out.println("skipping cleanup of " + getSandDir());
                BlackboardValue.setValue(markerKey, "done");
                return;
            }
            // With local.only set, only dirs containing "samples" are cleaned and marked, and
            // others are left alone and unmarked; without it, a dir is cleaned when noplatform is
            // unset or the dir contains "programs" or "packages", which is what the combined
            // condition reduces to.
            if (getProject().getProperty("local.only") != null) {
                if (projdir.indexOf("samples") >= 0) {
                    cleanProject(getProjectDir() 
                        + File.separator + "build");
                    BlackboardValue.setValue(markerKey, "done");
                    return;
                }
            } else 
                if (getProject().getProperty("noplatform")==null ||
                       (getProject().getProperty("noplatform") != null
                        && projdir.indexOf("programs") >= 0)
                    || projdir.indexOf("packages") >=0) {
                // The marker is set only after cleanProject returns, so a clean that throws is not
                // recorded as done.
                cleanProject(getProjectDir() + File.separator + "build");
                BlackboardValue.setValue(markerKey, "done");
            }
        }
    }
    
//  **************************************************
//   cleanProject()
//  **************************************************
    
    protected void cleanProject( String builddir ) throws BuildException { 
        System.out.println("cleaning up " + getSandDir());
        // Runs the deepclean target of the required project's build/build.xml; as in buildProject,
        // a null task ends the build.
        Ant	ant = (Ant)getProject().createTask("ant");

        if (ant == null) {
            throw new BuildException("Unable to create Ant task");
        }
        ant.setDir(new File(builddir));
        ant.setAntfile("build.xml");
        ant.setTarget("deepclean");
        ant.execute();
    }
    
//    **************************************************
//     doSkins()
//    **************************************************

    protected void doSkins() throws BuildException {
        System.out.println("Making skins for " + getSandDir());
        // Unlike compile and clean, skins keeps no marker, so each call runs the skins target
        // again.
        Ant	ant = (Ant)getProject().createTask("ant");

        if (ant == null) {
            throw new BuildException("Unable to create Ant task");
        }
        ant.setDir(new File(getProjectDir() + File.separator + "build"));
        ant.setAntfile("build.xml");
        ant.setTarget("skins");
        ant.execute();
    }

// **************************************************
//  doDocs()
// **************************************************
    
    protected void doDocs() throws BuildException {
        // The page is rewritten by renaming it to the .bak file and copying it back line by line,
        // appending a link only if no line mentions the sand dir; any IOException becomes a
        // BuildException.
        try {
            // find the html file to write to
            String localdocs = getProject().getBaseDir().toString() 
                + File.separator + ".."	+ File.separator + "docs";
            File html = new File (localdocs + File.separator + "requiredprojects.html");
            File bak = new File(localdocs + File.separator + "requiredprojects.bak");
            // An empty file is created when none exists so the rename has a source; createNewFile
            // throws an IOException if the docs directory itself is missing.
            if ( ! html.exists() ) {
                html.createNewFile();
            }
            // A backup left from an earlier call is removed first, because renameTo can fail when
            // the target already exists.
            if ( bak.exists() ) {
                // delete bak file
                bak.delete();
            }
            if ( ! html.renameTo(bak) ) {
                throw new BuildException("rename failed!");
            }
            FileReader fr = new FileReader (bak);
            BufferedReader br = new BufferedReader(fr);
            FileWriter fw = new FileWriter(html);
            BufferedWriter bw = new BufferedWriter(fw);
            String line = br.readLine();
            boolean lineFound = false;
            while ( line != null ) {
                // Matching is by substring anywhere in the line, so any line containing the sand
                // dir text, not only an earlier link, stops a new link from being added.
                if ( line.indexOf(getSandDir()) != -1 ) {
                    lineFound = true;
                }
                bw.write(line,0,line.length());
                bw.newLine();
                line = br.readLine();
            }
            br.close();
            if ( ! lineFound ) {
                // Example: with the running buildfile in sand dir "programs/bar" and required sand
                // dir "programs/foo", the link target is "../../../programs/foo/docs/index.html"
                // and the link text is "programs/foo".
                String link = getRelativeSandHome() + "/"
                + getSandDir() + "/docs/index.html";
                line = "<LI><A HREF=\"" + link + "\">"
                    + getSandDir() + "</A>";
                bw.write(line, 0, line.length());
                bw.newLine();  
            }
            bw.flush();
            bw.close();

        } catch (IOException e) {
            throw new BuildException("doDocs: " + e);
        }
    }
    
//  **************************************************
//   getRelativeSandHome()
//  **************************************************
    
    protected String getRelativeSandHome() throws BuildException {
        // Climbs from the docs directory of the current sand dir back to PEPPER_HOME: one ".." per
        // path component plus one for docs. For "programs/bar" the loop finds one slash, giving
        // "../..", and the last step makes "../../..".
        String home = getCurrentSandDir();
        String retval = "..";
        int sli = home.indexOf("/");
        while ( sli != -1 ) {
            retval += "/..";
            sli = home.indexOf("/", sli + 1);
        }
        retval += "/..";
        return retval;
    }
    
// **************************************************
//  copyEnvFiles()
// **************************************************
    
    protected void copyEnvFiles(String curProjDir, File reqenvdir, String projname, String basedir) throws BuildException {
        // A current project whose directory path ends in "packages" receives no files at all.
        if ( curProjDir.endsWith("packages") ) {
            return;
        }
        // The required env or release files go to the env directory one level above the running
        // buildfile's base dir, while the required build/env files go to env directly under the
        // base dir.
        File localenvdir = new File( getProject().getBaseDir().toString()
                                     + File.separator + ".." + File.separator
                                     + "env");
        
        // copy env/build/* from required projects build directory
        File reqbuildenvdir = new File(basedir + File.separator
                                       + "build" +File.separator + "env");
        File localbuildenvdir = new File( getProject().getBaseDir().toString()
                + File.separator  + "env");
        // if the current project is not a package project don't do
        // any of the following
        if ( curProjDir.indexOf("packages") != -1 )  {
            
            // For a current project inside a packages tree, only files listed by its design ppld
            // file are copied; paths containing "keeper" use binder.ppld instead of package.ppld,
            // and a missing file stops the build.
            String ppldName = "package.ppld";
            if ( curProjDir.indexOf("keeper") != -1 ) {
                ppldName = "binder.ppld";
            }
            File ppldFile = new File(curProjDir + File.separator + "design",
                ppldName);
            if ( !ppldFile.exists() ) {
                throw new BuildException("No ppld file found for " +
                        curProjDir);
            }
            // The name includes the required project's name, e.g. "foo-ppldfiles"; the task gets
            // it with the required env dir as base, and the fileset is then fetched back as a
            // project reference under that same name.
            String filesetName = projname + "-ppldfiles";
            // execute custom task to read ppld and return fileset
            PPLDToFileset ppldTask = (PPLDToFileset) getProject().createTask("ppldtofileset");
            ppldTask.setBasedir(reqenvdir);
            ppldTask.setPPLDFile(ppldFile);
            ppldTask.setFilesetName(filesetName);
            ppldTask.execute();
            FileSet fileset = (FileSet) getProject().getReference(filesetName);
            copyFileSet(fileset, localenvdir);
            
        } else {
            // Otherwise the whole env directory is copied, excluding CVS, unless its path contains
            // "platform" or it does not exist; copyFileSet never overwrites files already present.
            if (reqenvdir.getPath().indexOf("platform") == -1 
                    && reqenvdir.exists() ) {
                copyDir(reqenvdir, localenvdir);
            }
        }
        // build/env is copied only for non-package current projects and non-platform sources, and
        // only if the required project has that directory.
        if ( (curProjDir.indexOf("packages") == -1) && reqenvdir.getPath().indexOf("platform") == -1 && reqbuildenvdir.exists() ) {
            copyDir(reqbuildenvdir, localbuildenvdir);
        }
    }
}
