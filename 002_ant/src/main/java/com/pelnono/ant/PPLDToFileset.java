package com.pelnono.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * Builds a fileset from a ppld link file. The ppld file is a local file, and
 * is input; the local location of the files that the ppld points to is given
 * by the <code>basedir</code> attribute.
 */
public class PPLDToFileset extends SandTask {

    /**
     * text representation of the jar element in the ppld file including the
     * open quote to the href
     */
    protected static String JAR_LINE = "<jar href=\"";

    /**  Result source file, i.e., the actual ppld file */
    protected File PPLDFile = null;

    /**
     * Required bean method to set the ppld source file
     * @param  PPLDFile  the ppld source file
     */
    public void setPPLDFile(File PPLDFile) {
        this.PPLDFile = PPLDFile;
    }

    /**  name of the fileset to create */
    protected String filesetName = null;

    /**
     * Required bean method to set the name of the fileset to create.
     * @param  filesetName  the name of the fileset to create
     */
    public void setFilesetName(String filesetName) {
        this.filesetName = filesetName;
    }

    /**  base directory for the fileset files */
    protected File basedir = null;

    /**
     * Required bean method to set the base directory of fileset files.
     * @param  basedir  the base directory of fileset files
     */
    public void setBasedir(File basedir) {
        this.basedir = basedir;
    }

    /**  name of the property that receives a space delimited list of the jars used */
    protected String propName = null;

    /**
     * Optional. When unset or empty, no property is written.
     */
    public void setPropName(String propName) {
        this.propName = propName;
    }

    /**
     * Required Ant method.
     * @throws BuildException if <code>PPLDFile</code>, <code>filesetName</code>,
     *         or <code>basedir</code> are not set.
     */
    public void execute() throws BuildException {
        if (PPLDFile == null) {
            throw new BuildException("PPLDFile must be set");
        }
        if (filesetName == null) {
            throw new BuildException("filesetName must be set");
        }
        if (basedir == null) {
            throw new BuildException("basedir must be set");
        }
        FileSet files = new FileSet();
        files.setDir(basedir);
        /* iterate through all the jars and add each file */
        ArrayList fileList = getFileList(PPLDFile, basedir, getProject());
        Iterator iter = fileList.iterator();
        String propString = "";
        while (iter.hasNext()) {
            String fileName = (String) iter.next();
            /* need to convert whitespace to * */
            fileName = fileName.replace(' ', '*');
            // setIncludes splits on commas and spaces and appends patterns instead of replacing
            // them, so every name accumulates. The * wildcard stands in for a space, e.g. my
            // lib.jar becomes my*lib.jar, which also matches my-lib.jar.
            files.setIncludes(fileName);
            /* add the file to the propString, if wanted */
            propString += fileName + " ";
        }
        // Registered under filesetName so later tasks can refer to it by id.
        getProject().addReference(filesetName, files);
        // Published only for a non-empty property name. Each name is followed by one space, so the
        // value ends with a space.
        if (propName != null && !propName.equals("")) {
            getProject().setProperty(propName, propString);
        }
    }

    /**
     * Returns an <code>ArrayList</code> of the jars listed in the ppld file.
     * @param src the PPLD file to load the jar names from
     * @param dir the directory whose files are used if no jars are found
     * @param proj used to scan <code>dir</code> if no jars are found
     * @return <code>ArrayList</code> of type <code>String</code> that contains
     * the names of the jars found. If no jars are found in <code>src</code>
     * then all of the file names in <code>dir</code> are added to the list.
     */
    protected static ArrayList getFileList(File src, File dir, Project proj) {
        ArrayList ret = getJarNames(src);
        /* add everything in dir if no jars were found */
        if (ret.size() == 0) {
            // A missing ppld file, or one with no jar element, falls back to every file Ant's
            // scanner includes under dir, with default excludes applied.
            FileSet fs = new FileSet();
            fs.setDir(dir);
            DirectoryScanner ds = fs.getDirectoryScanner(proj);
            String[] dirFiles = ds.getIncludedFiles();
            for (int i = 0; i < dirFiles.length; ++i) {
                ret.add(dirFiles[i]);
            }
        }
        return ret;
    }

    /**
     * Returns an <code>ArrayList</code> of the jars listed in the ppld file.
     * It parses the file and is very sensitive to the input format.
     * @param src the PPLD file to load the jar names from
     * @return <code>ArrayList</code> of type <code>String</code> that contains
     * the names of the jars found. If <code>src</code> does not exist then the
     * returned list has zero elements.
     * @throws BuildException if an IOException occurs
     */
    protected static ArrayList getJarNames(File src) {
        ArrayList ret = new ArrayList();
        // A missing file is not an error. The empty result triggers the fallback in getFileList.
        if (!src.exists()) {
            return ret;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(src));
            try {
                String line = br.readLine();
                while (line != null) {
                    /* look for a jar line */
                    int index = line.indexOf(PPLDToFileset.JAR_LINE);
                    // Only the first jar element on a line is read. The name runs to the next double
                    // quote, e.g. <jar href="lib/a.jar"/> yields lib/a.jar.
                    if (index > -1) {
                        index += PPLDToFileset.JAR_LINE.length();
                        String jarname = line.substring(index, line.indexOf('\"', index));
                        ret.add(jarname);
                    }
                    line = br.readLine();
                }
            }
            finally {
                br.close();
            }
        }
        catch (IOException e) {
            throw new BuildException(e);
        }
        return ret;
    }

} /* end class PPLDToFileset */
