package com.pelnono.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;

import org.apache.tools.ant.BuildException;

/**
 * Gathers the results of unit tests on all sub-projects and makes one big
 * table. It does this by loading several results files, concatenating them and
 * writing an html summary file that has a row per project. Before writing the
 * summary it adds a <code>TOTAL</code> row to the bottom of the table.
 */
public class GatherTestResults extends SandTask {

    /** The top portion of the page up to and including stylesheet */
    protected static String PAGE_TOP =
        "<html>\n"
            + "<head>\n"
            + "<META http-equiv=\"Content-Type\" "
            + "content=\"text/html; charset=US-ASCII\">\n"
            + "<link title=\"Style\" type=\"text/css\" rel=\"stylesheet\" " + "href=\"";

    /**  Second part of page top */
    protected static String PAGE_TOP_2 =
        "\">\n" + "<title>Global unit test summary</title>\n" + "</head>\n" + "<body>\n" + "<h1>Unit Test Results</h1>\n";

    /**
     * Six columns: the project, then the five cells copied from each report line: tests, failures,
     * errors, success rate and time.
     */
    protected static String SUMMARY_TABLE_TOP =
        "<table width=\"95%\" cellspacing=\"2\" cellpadding=\"5\""
            + "border=\"0\" class=\"details\">\n"
            + "<tr valign=\"top\">\n"
            + "<th>Project</th><th>Tests</th><th>Failures</th>"
            + "<th>Errors</th><th>Success rate</th><th>Time</th>\n"
            + "</tr>\n";

    protected static String SUMMARY_TABLE_BOTTOM = "</table>";

    /**
     * Written after the summary table and before PAGE_BOTTOM.
     */
    protected static String FOOTER_TABLE =
        "<table width=\"95%\" border=\"0\">\n" + "<tr>\n" + "<td style=\"text-align: justify;\">\n"
            + "Note: <em>failures</em> are anticipated and checked for with "
            + "assertions while <em>errors</em> are unanticipated.\n"
            + "</td>\n"
            + "</tr>\n"
            + "</table>";

    protected static String PAGE_BOTTOM = "</body>\n" + "</html>\n";

    /**
     * Name of the per-project report. The same name is matched in each row link and swapped for
     * index.html.
     */
    protected static String SUMMARY_FILE = "overview-summary.html";

    /**  relative file path to the summary file */
    protected static String OVERVIEW_FILE_REL_PATH =
        File.separator + "docs" + File.separator + "testresults" + File.separator + SUMMARY_FILE;

    /**  Total number of tests run */
    protected static int totalTests = 0;

    /**  Total number of tests that failed */
    protected static int totalFailures = 0;

    /**  Total number that caused an error */
    protected static int totalErrors = 0;

    /**  Total time to run all tests */
    protected static double totalTime = 0;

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
     * Creates and writes the test summary file by scanning the sand home dir
     * for test reports and formats them into one large html table.
     * @throws BuildException if writing the file causes an IOException
     */
    public void execute() throws BuildException {
        if (destFile == null) {
            throw new BuildException("destFile must be set");
        }
        totalTests = 0;
        totalFailures = 0;
        totalErrors = 0;
        totalTime = 0;
        String sandHome = getSandHome();
        File projDir = new File(sandHome);
        String resultList = getResults(projDir);
        // Must follow getResults, because the four static totals are filled only while the project
        // rows are parsed.
        resultList += getTotals();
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
                bw.write(FOOTER_TABLE);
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
     * the correct output from a unit test run. Only sub-projects are
     * descended into.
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
        // Pre-order: this project's row, then sub-projects in listFiles order, which is not
        // guaranteed to be sorted.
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
     * Reads the number of tests, failures, errors and the time of one project
     * and adds them to the totals.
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
        /* first check to see if result file exists for this project */
        String overviewFileName = projDir.getAbsolutePath() + OVERVIEW_FILE_REL_PATH;
        File overviewFile = new File(overviewFileName);
        if (!overviewFile.exists()) {
            return ret;
        }
        String link = "..";
        // Cuts the sand home prefix and puts .. in front, e.g.
        // /s/a/docs/testresults/overview-summary.html under sand home /s becomes
        // ../a/docs/testresults/index.html.
        link += overviewFileName.substring(getSandHome().length());
        link = link.replaceAll(SUMMARY_FILE, "index.html");
        String projDirCol = "<td><a href=\"" + link + "\">" + projDir.getName() + "</a></td>";
        /* this string is immediately before proj results */
        String lookfor = "<h2>Summary</h2>";
        /* only look at the the line with results */
        int countdown = 6;
        // Counting starts on the line after the one holding the h2 heading, so the sixth line
        // after it is parsed. A shorter report yields an empty string.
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
                // Cells are read left to right, each search starting where the previous cell
                // ended. The +4 skips the four characters of <td>.
                int startIndex = line.indexOf("<td>");
                int endIndex = line.indexOf("</td", startIndex);
                String classesStr = line.substring((startIndex + 4), endIndex);
                totalTests += Integer.parseInt(classesStr);
                /* get failure count */
                startIndex = line.indexOf("<td>", endIndex);
                endIndex = line.indexOf("</td", startIndex);
                String failureStr = line.substring((startIndex + 4), endIndex);
                // Failures are always parsed and added, even when zero.
                totalFailures += Integer.parseInt(failureStr);
                /* get error count */
                startIndex = line.indexOf("<td>", endIndex);
                endIndex = line.indexOf("</td", startIndex);
                String errorString = line.substring((startIndex + 4), endIndex);
                /* determine row style */
                if (errorString.equals("0")) {
                    // Success needs zero errors and the text 100.00% anywhere on the line. Zero
                    // errors with any other rate is styled Failure.
                    if (line.indexOf("100.00%") > -1) {
                        rowStyle = " class=\"Success\"";
                    }
                    else {
                        rowStyle = " class=\"Failure\"";
                    }
                }
                else {
                    rowStyle = " class=\"Error\"";
                    // Errors are parsed only when the cell is not the literal 0.
                    totalErrors += Integer.parseInt(errorString);
                }
                /* skip the success rate, then get time */
                startIndex = line.indexOf("<td>", endIndex);
                // These two searches only step past the success-rate cell. The totals row
                // recomputes the rate from the counts.
                endIndex = line.indexOf("</td", startIndex);
                startIndex = line.indexOf("<td>", endIndex);
                endIndex = line.indexOf("</td", startIndex);
                String timeStr = line.substring((startIndex + 4), endIndex);
                // Double.parseDouble accepts no grouping separators, so a time such as 1,234.5
                // throws NumberFormatException.
                totalTime += Double.parseDouble(timeStr);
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
                catch (IOException ignored) {
                }
            }
        }
        return ret;
    } /* end getResultsFromFile() */

    /**
     * Creates the totals row
     * @return String that contains one html table row
     */
    protected String getTotals() {
        String ret = "";
        /* determine row style */
        String rowStyle = "";
        // Errors outrank failures: any error makes the totals row Error, otherwise any failure
        // makes it Failure.
        if (totalErrors == 0) {
            if (totalFailures == 0) {
                rowStyle = " class=\"Success\"";
            }
            else {
                rowStyle = " class=\"Failure\"";
            }
        }
        else {
            rowStyle = " class=\"Error\"";
        }
        /* determine success rate */
        double successRate = (double) (totalTests - totalErrors - totalFailures) / (double) totalTests;
        // getInstance uses the default locale, so the decimal and grouping separators follow it. A
        // rate of 2/3 prints as 66.67 in an English locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        String rateStr = totalTests == 0 ? "-" : nf.format(successRate * 100) + "%";
        // The rate is already formatted, so raising the limit affects only the time, e.g. 12.3456
        // becomes 12.346.
        nf.setMaximumFractionDigits(3);
        String timeStr = nf.format(totalTime);
        // Empty spacer row across all six columns before the totals.
        ret += "<tr><td colspan=\"6\">&nbsp;</td></tr>\n";
        ret +=
            "<tr"
                + rowStyle
                + "><td>Totals:</td>"
                + "<td>"
                + totalTests
                + "</td>"
                + "<td>"
                + totalFailures
                + "</td>"
                + "<td>"
                + totalErrors
                + "</td><td>"
                + rateStr
                + "</td><td>"
                + timeStr
                + "</td></tr>\n";
        return ret;
    } /* end getTotals() */

} /* end class GatherTestResults */
