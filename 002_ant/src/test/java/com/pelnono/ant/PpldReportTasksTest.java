package com.pelnono.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * The tasks that read .ppld files and write the index and summary pages, run from a build file.
 */
public class PpldReportTasksTest extends AntTaskTestCase {

    public void testPpldJarLinesToFilesetAndManifestClasspath() throws Exception {
        write("proj/design/package.ppld", "<jnlp><resources>\n  <jar href=\"a.jar\"/>\n"
            + "  <jar href=\"lib/b.jar\"/>\n</resources></jnlp>\n");
        write("proj/env/a.jar", "");
        write("proj/env/lib/b.jar", "");
        // c.jar is present in env but not named in the .ppld, so the two-entry result below shows
        // that the list comes from the jar hrefs, not from the directory contents.
        write("proj/env/c.jar", "");
        Project p = run("proj", "<target name='main'><ppldtofileset ppldfile='design/package.ppld'"
            + " filesetname='jars' basedir='env' propname='jarlist'/><buildmanifestclasspath"
            + " ppldfile='design/package.ppld' envdir='env' propname='cp'/></target>", "main");
        FileSet jars = (FileSet) p.getReference("jars");
        assertEquals("[a.jar, lib/b.jar]", java.util.Arrays.asList(
            jars.getDirectoryScanner(p).getIncludedFiles()).toString());
        // Each href is followed by a space, so two jars give "a.jar lib/b.jar " with a trailing
        // space; cp uses the same format.
        assertEquals("a.jar lib/b.jar ", p.getProperty("jarlist"));
        assertEquals("a.jar lib/b.jar ", p.getProperty("cp"));
    }

    public void testCreateIndexAndDeleteIndex() throws Exception {
        // The sub-project has no pages of its own, yet proj's index is still expected to link to
        // sub/docs/index.html.
        new File(home, "proj/sub").mkdirs();
        write("proj/docs/intro.html", "<html><BODY>About proj</BODY></html>");
        run("proj/build", "<target name='main'><createindex/></target>", "main");
        String index = read("proj/docs/index.html");
        assertTrue(index.indexOf("<TITLE>proj</TITLE>") > -1);
        assertTrue(index.indexOf("<A HREF=\"../sub/docs/index.html\">sub</A>") > -1);
        // The body text of intro.html is expected to be carried into the index.
        assertTrue(index.indexOf("About proj") > -1);
        // Running in proj/build also writes home's docs/index.html, linking down to proj;
        // deleteindex removes both pages.
        assertTrue(read("docs/index.html").indexOf("<A HREF=\"../proj/docs/index.html\">") > -1);
        run("proj/build", "<target name='main'><deleteindex/></target>", "main");
        assertFalse(new File(home, "proj/docs/index.html").exists());
        assertFalse(new File(home, "docs/index.html").exists());
    }

    public void testGatherTestResultsWritesSummaryPage() throws Exception {
        // Project a sits beside proj, so its link in proj/out.html starts with ../.
        write("a/docs/testresults/overview-summary.html", "<h2>Summary</h2>\n<table>\n<tr>\n"
            + "<th>Tests</th>\n</tr>\n<tr>\n"
            + "<td>3</td><td>1</td><td>0</td><td>66.67%</td><td>1.5</td>\n");
        run("proj", "<target name='main'><gathertestresults destfile='out.html' stylesheet='s.css'/>"
            + "</target>", "main");
        String page = read("proj/out.html");
        // A nonzero second count (1) gives the row class Failure.
        assertTrue(page.indexOf("<tr class=\"Failure\"><td><a href=\"../a/docs/testresults/index.html\">"
            + "a</a></td><td>3</td>") > -1);
        // With only one project, the totals equal its own counts.
        assertTrue(page.indexOf("<td>Totals:</td><td>3</td><td>1</td><td>0</td>") > -1);
    }

    public void testGatherCheckStyleResultsWritesSummaryPage() throws Exception {
        write("a/docs/checkstyle/overview-frame.html",
            "<h3>Summary</h3>\n\n\n\n\n\n<td>4</td><td>2</td>\n");
        run("proj", "<target name='main'><gathercheckstyleresults destfile='out.html'"
            + " stylesheet='s.css'/></target>", "main");
        String page = read("proj/out.html");
        // A result with counts 4 and 2 gives the row class Error.
        assertTrue(page.indexOf("<tr class=\"Error\"><td><a href=\"../a/docs/checkstyle/index.html\">"
            + "a</a></td><td>4</td><td>2</td>") > -1);
        assertTrue(page.indexOf("<td>Totals:</td><td>4</td><td>2</td>") > -1);
    }

    public void testGatherPPLDLinksWritesLinkPage() throws Exception {
        // An empty .ppld file is enough to be listed; the link is relative to proj and labelled
        // with the project name, a.
        write("a/dist/web/a.ppld", "");
        run("proj", "<target name='main'><gatherppldlinks destfile='out.html' stylesheet='s.css'/>"
            + "</target>", "main");
        assertTrue(read("proj/out.html").indexOf("<tr class=\"PPLD\"><td>a</td><td>"
            + "<a href=\"../a/dist/web/a.ppld\">../a/dist/web/a.ppld</a></td></tr>") > -1);
    }
}
