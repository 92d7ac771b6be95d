package com.pelnono.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Gathers the results of checkstyle on all sub-projects and makes one big
 * table. It does this by loading several results files, concatenating them and
 * writing an html summary file that has a row per project. Before writing the
 * summary it adds a <code>TOTAL</code> row to the bottom of the table.
 */
public class GatherCheckStyleResults extends SandTask {

    /** The top portion of the page up to and including stylesheet */
    protected static String PAGE_TOP =
        "<html>\n"
            + "<head>\n"
            + "<META http-equiv=\"Content-Type\" "
            + "content=\"text/html; charset=US-ASCII\">\n"
            + "<link title=\"Style\" type=\"text/css\" rel=\"stylesheet\" " + "href=\"";

    /**  Second part of page top */
    protected static String PAGE_TOP_2 =
        "\">\n" + "<title>Global CheckStyle audit summary</title>\n" + "</head>\n" + "<body>\n" + "<h1>CheckStyle Audit Results</h1>\n";

    /**
     * Three header columns: the project cell added here, then the classes and errors cells copied
     * from each report line. The spacer row in getTotals spans the same three.
     */
    protected static String SUMMARY_TABLE_TOP =
        "<table width=\"95%\" cellspacing=\"2\" cellpadding=\"5\""
            + "border=\"0\" class=\"details\">\n"
            + "<tr valign=\"top\">\n"
            + "<th>Project</th><th>Classes</th><th>Errors</th></tr>\n";

    protected static String SUMMARY_TABLE_BOTTOM = "</table>";

    protected static String PAGE_BOTTOM = "</body>\n" + "</html>\n";

    /**
     * Name of the per-project report. The same name is matched in each row link and swapped for
     * index.html.
     */
    protected static String SUMMARY_FILE = "overview-frame.html";

    /**  relative file path to the summary file */
    protected static String OVERVIEW_FILE_REL_PATH =
        File.separator + "docs" + File.separator + "checkstyle" + File.separator + SUMMARY_FILE;

    /**  Total number of classes */
    protected static int totalClasses = 0;

    /**  Total errors for all classes */
    protected static int totalErrors = 0;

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
     * Written between PAGE_TOP and PAGE_TOP_2, so it lands inside the href quotes of the
     * stylesheet link.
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
     * Creates and writes the checkstyle summary file by scanning the sand home
     * dir for checkstyle reports and formats them into one large html table.
     * @throws BuildException if writing the file causes an IOException
     */
    public void execute() throws BuildException {
        if (destFile == null)
            throw new BuildException("destFile must be set");
        totalClasses = 0;
        totalErrors = 0;
        String sandHome = getSandHome();
        File projDir = new File(sandHome);
        String resultList = getResults(projDir);
        // Totals must be appended after getResults, because the static counters hold the sums only
        // once every project row has been parsed.
        resultList += getTotals();
        String table = SUMMARY_TABLE_TOP + resultList + SUMMARY_TABLE_BOTTOM;
        /* at this point projDir is sand home dir */
        BufferedWriter bw = null;
        try {
            System.out.println("Writing " + destFile);
            bw = new BufferedWriter(new FileWriter(destFile));
            bw.write(PAGE_TOP);
            if (stylesheet != null)
                bw.write(stylesheet);
            bw.write(PAGE_TOP_2);
            bw.write(table);
            bw.write(PAGE_BOTTOM);
            bw.flush();
            bw.close();
        }
        catch (IOException e) {
            throw new BuildException("error writing file: " + e);
        }
        finally {
            if (bw != null) {
                try {
                    bw.close();
                }
                catch (IOException e) {
                    /* already closed or unusable */
                }
            }
        }
    } /* end execute() */

    /**
     * Begins scanning the file system and retreives every folder that contains
     * the correct output from checkstyle. Only sub-projects are descended into.
     * @param projDir the current project build directory
     * @return String of all of the html table rows from all sub-projects
     * @throws BuildException if <code>projDir</code> does not exists
     * @throws BuildException if <code>projDir</code> is not a directory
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
        // Rows come out in pre-order: a project's own row, then its sub-projects in listFiles
        // order, which is not guaranteed to be sorted.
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
     * Reads the number of classes and errors of one project and adds them to
     * the totals.
     * @param projDir the project directory
     * @return String of an html table row
     * @throws BuildException if seeking the summary file causes an IO error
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
        String overviewFileName = projDir.getAbsolutePath() + OVERVIEW_FILE_REL_PATH;
        File overviewFile = new File(overviewFileName);
        if (!overviewFile.exists()) {
            return ret;
        }
        String link = "..";
        link += overviewFileName.substring(getSandHome().length());
        link = link.replaceAll(SUMMARY_FILE, "index.html");
        String projDirCol = "<td><a href=\"" + link + "\">" + projDir.getName() + "</a></td>";
        /* this string is immediately before proj results */
        String lookfor = "<h3>Summary</h3>";
        /* only look at the the line with results */
        int countdown = 6;
        // The heading line sets startCounting, and the decrement starts on the next line. So the
        // row parsed is the sixth line after the heading, and a report that ends sooner yields an
        // empty string.
        boolean startCounting = false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(overviewFile));
            String line = br.readLine();
            while (line != null) {
                if (startCounting) {
                    countdown--;
                }
                /* still looking for the line */
                if (countdown != 0) {
                    if (line.indexOf(lookfor) > -1) {
                        startCounting = true;
                    }
                    line = br.readLine();
                    continue;
                }
                /* extract results */
                String rowStyle = null;
                // The +4 skips the four characters of <td>. The second search starts where the
                // first cell ended, so it finds the errors cell.
                int startIndex = line.indexOf("<td>");
                int endIndex = line.indexOf("</td", startIndex);
                String classesStr = line.substring((startIndex + 4), endIndex);
                totalClasses += Integer.parseInt(classesStr);
                /* get error count */
                startIndex = line.indexOf("<td>", endIndex);
                endIndex = line.indexOf("</td", startIndex);
                String errorString = line.substring((startIndex + 4), endIndex);
                /* determine row style */
                if (errorString.equals("0")) {
                    rowStyle = " class=\"Success\"";
                }
                else {
                    rowStyle = " class=\"Error\"";
                    totalErrors += Integer.parseInt(errorString);
                }
                /* found it */
                ret = "<tr" + rowStyle + ">" + projDirCol + line + "</tr>\n";
                break;
            }
            br.close();
        }
        catch (IOException e) {
            throw new BuildException(e);
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    /* already closed or unusable */
                }
            }
        }
        return ret;
    }

    /**
     * Creates the totals row
     * @return String that contains one html table row
     * */
    protected String getTotals() {
        String ret = "";
        /* determine row style */
        String rowStyle = (totalErrors > 0 ? " class=\"Error\"" : " class=\"Success\"");
        // Empty spacer row across all three columns before the totals.
        ret += "<tr><td colspan=\"3\">&nbsp;</td></tr>\n";
        ret +=
            "<tr" + rowStyle + "><td>Totals:</td><td>" + totalClasses + "</td>" + "<td>" + totalErrors
                + "</td></tr>\n";
        return ret;
    } /* end getTotals() */

} /* end class GatherCheckStyleResults */
