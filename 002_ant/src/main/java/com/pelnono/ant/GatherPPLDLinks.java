package com.pelnono.ant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Writes an html file that contains rows for each build dir that contains a
 * ppld file. So this task recurses down the directory tree from sand home and
 * for each build dir that has a ppld file it writes a row in an html table.
 */
public class GatherPPLDLinks extends SandTask {

    /** The top portion of the page up to and including stylesheet */
    protected static String PAGE_TOP =
        "<html>\n"
            + "<head>\n"
            + "<META http-equiv=\"Content-Type\" "
            + "content=\"text/html; charset=US-ASCII\">\n"
            + "<link title=\"Style\" type=\"text/css\" rel=\"stylesheet\" " + "href=\"";

    /**  Second part of page top */
    protected static String PAGE_TOP_2 =
        "\">\n" + "<title>Global PPLD file summary</title>\n" + "</head>\n" + "<body>\n" + "<h1>PPLD Files</h1>\n";

    /**
     * Two columns: the project name and the link to its ppld file.
     */
    protected static String SUMMARY_TABLE_TOP =
        "<table width=\"95%\" cellspacing=\"2\" cellpadding=\"5\""
            + "border=\"0\" class=\"details\">\n"
            + "<tr valign=\"top\">\n"
            + "<th>Project</th><th>PPLD link</th></tr>\n";

    protected static String SUMMARY_TABLE_BOTTOM = "</table>";

    protected static String PAGE_BOTTOM = "</body>\n" + "</html>\n";

    /**  text representation of the ppld file extension */
    protected static String PPLD_FILE_EXT = ".ppld";

    /**  relative path to directory that contains the ppld file */
    protected static String DIST_DIR_REL_PATH = File.separator + "dist" + File.separator;

    /**  Result destination file */
    protected File destFile = null;

    /**
     * Required bean method to set the result destination file
     * @param destFile the result destination file
     */
    public void setDestFile(File destFile) {
        this.destFile = destFile;
    }

    /**
     * Written between PAGE_TOP and PAGE_TOP_2, inside the href quotes of the stylesheet link.
     */
    protected String stylesheet = null;

    /**
     * Sets the stylesheet to use for formatting
     * @param stylesheet the stylesheet to use for formatting
     */
    public void setStylesheet(String stylesheet) {
        this.stylesheet = stylesheet;
    }

    /**
     * Creates and writes the ppld link file by scanning the sand home dir
     * for ppld links and formatting them into an html table.
     * @throws BuildException if writing the file causes an IOException
     */
    public void execute() throws BuildException {
        if (destFile == null)
            throw new BuildException("destFile must be set");
        String sandHome = getSandHome();
        File projDir = new File(sandHome);
        String resultList = getResults(projDir);
        String table = SUMMARY_TABLE_TOP + resultList + SUMMARY_TABLE_BOTTOM;
        /* at this point projDir is sand home dir */
        try {
            System.out.println("Writing " + destFile);
            BufferedWriter bw = new BufferedWriter(new FileWriter(destFile));
            try {
                bw.write(PAGE_TOP);
                if (stylesheet != null)
                    bw.write(stylesheet);
                bw.write(PAGE_TOP_2);
                bw.write(table);
                bw.write(PAGE_BOTTOM);
                bw.flush();
            }
            finally {
                bw.close();
            }
        }
        catch (IOException e) {
            throw new BuildException("error writing file: " + e);
        }
    } /* end execute() */

    /**
     * Begins scanning the file system and retreives every folder that contains
     * a ppld file. Only sub-projects are descended into.
     * @param projDir the current project build directory
     * @return String of all of the html table rows
     * @throws BuildException if <code>projDir</code> does not exists or if
     *         is not a directory
     */
    protected String getResults(File projDir) {
        String resultList = "";
        if (!projDir.exists()) {
            throw new BuildException("projDir does not exist!");
        }
        if (!projDir.isDirectory()) {
            throw new BuildException("called getResults on a file (must be a dir)");
        }
        /* check projDir first, then check subdirs */
        resultList += getResultsFromFile(projDir);
        // Pre-order as well: this project's row first, then sub-projects in listFiles order, which
        // is not guaranteed to be sorted.
        File[] children = projDir.listFiles();
        for (int fileIter = 0; fileIter < children.length; ++fileIter) {
            File file = children[fileIter];
            if (file.isDirectory() && isSubProject(file.getName())) {
                resultList += getResults(file);
            }
        }
        return resultList;
    }

    /**
     * Tries to locate the <code>dist</code> folder and PPLD link.
     * @param projDir the project directory
     * @return String that contains <code>0</code> or <code>1</code> html table
     *          rows
     * @throws BuildException if <code>projDir</code> does not exists
     * @throws BuildException if <code>projDir</code> is not a directory
     */
    protected String getResultsFromFile(File projDir) {
        String ret = "";
        if (!projDir.exists()) {
            throw new BuildException("projDir does not exist!");
        }
        /* this check would catch a file and a serious error */
        if (!projDir.isDirectory()) {
            throw new BuildException("called getResults on a file (must be a dir)");
        }
        /* go get PPLD file */
        String distDirName = projDir.getAbsolutePath() + DIST_DIR_REL_PATH;
        File distDirFile = new File(distDirName);
        // A project without a dist directory yields no row. A dist path that is a plain file stops
        // the build.
        if (!distDirFile.exists()) {
            return ret;
        }
        if (!distDirFile.isDirectory()) {
            throw new BuildException("dist dir is not a directory!");
        }
        /* ppld is located in some sub folder of dist, go get it */
        File ppldFile = getPPLDFile(distDirFile);
        // No ppld anywhere below dist also yields no row.
        if (ppldFile == null) {
            return ret;
        }
        /* found ppld, add a row to return string */
        String link = "..";
        // getPath is absolute here because distDirFile was built from the absolute project path.
        // The sand home prefix is replaced by .., e.g. /s/a/dist/x/a.ppld under sand home /s
        // becomes ../a/dist/x/a.ppld.
        link += ppldFile.getPath().substring(getSandHome().length());
        // The same relative link serves as both the href and the visible text.
        ret =
            "<tr class=\"PPLD\"><td>"
                + projDir.getName()
                + "</td><td><a href=\""
                + link
                + "\">"
                + link
                + "</a></td></tr>";
        return ret;
    } /* end getResultsFromFile() */

    /**
     * Returns the PPLD file.
     * @param startDir file to start the search
     * @return File representing the PPLD file or <code>null</code> if not found
     */
    protected File getPPLDFile(File startDir) {
        // Depth-first: each subdirectory is searched before the entry's own name is checked, and
        // the first match wins. When several ppld files exist, the one returned depends on
        // listFiles order.
        File[] children = startDir.listFiles();
        for (int fileIter = 0; fileIter < children.length; ++fileIter) {
            File file = children[fileIter];
            if (file.isDirectory()) {
                File temp = getPPLDFile(file);
                if (temp != null) {
                    return temp;
                }
            }
            if (file.getName().endsWith(PPLD_FILE_EXT)) {
                return file;
            }
        }
        return null;
    }

} /* end class GatherPPLDLinks */
