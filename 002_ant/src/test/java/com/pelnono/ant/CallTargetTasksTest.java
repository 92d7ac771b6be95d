/*
 * Each test writes a build file under the temporary sand home through AntTaskTestCase.run. It then
 * checks the properties of the returned Project, or the files and logs that the builds write.
 * SUB_BUILD shows which target ran: its default target appends b and deepclean appends c to a log
 * one folder above its build folder, so m1/build/build.xml writes m1/log.
 */
package com.pelnono.ant;

import java.io.File;

import org.apache.tools.ant.Project;

/**
 * The tasks that call targets and build other projects, run from a build file.
 */
public class CallTargetTasksTest extends AntTaskTestCase {

    /** A sub-build whose default target appends "b" and whose deepclean appends "c" to ../log. */
    private static final String SUB_BUILD = "<project default='d'>"
        + "<target name='d'><echo file='../log' append='true'>b</echo></target>"
        + "<target name='deepclean'><echo file='../log' append='true'>c</echo></target></project>";

    /**
     * Properties set by the called target stay visible in the caller's project afterwards.
     */
    public void testFastCallTargetKeepsProperties() throws Exception {
        Project p = run("proj", "<target name='set'><property name='x' value='1'/></target>"
            + "<target name='main'><fastcalltarget target='set'/></target>", "main");
        assertEquals("1", p.getProperty("x"));
    }

    /**
     * The call of the missing target 'none' does nothing and raises no error, and the next call
     * still runs and sets x.
     */
    public void testOptionalCallTargetSkipsMissingTarget() throws Exception {
        Project p = run("proj", "<target name='set'><property name='x' value='1'/></target>"
            + "<target name='main'><optionalcalltarget target='none'/>"
            + "<optionalcalltarget target='set'/></target>", "main");
        assertEquals("1", p.getProperty("x"));
    }

    /**
     * file.txt sits in pkgs as well, yet only p1 and p2 lead to a run of 'one', each with pkg set
     * to the folder's name.
     */
    public void testBuildPackagesCallsTargetPerDirectory() throws Exception {
        new File(home, "proj/pkgs/p1").mkdirs();
        new File(home, "proj/pkgs/p2").mkdirs();
        write("proj/pkgs/file.txt", "");
        run("proj", "<target name='one'><touch file='out/${pkg}.done' mkdirs='true'/></target>"
            + "<target name='main'><buildpackages property='pkg' target='one'>"
            + "<fileset dir='pkgs' includes='*'/></buildpackages></target>", "main");
        assertEquals("[p1.done, p2.done]", list("proj/out"));
    }

    /**
     * main builds m1 and m2 with their default target. clean sets ReqProjectMode to clean and
     * iterates over m2 alone, which runs deepclean, so m2's log reads bc while m1's stays b.
     */
    public void testIterateBuildsAndCleansModules() throws Exception {
        write("proj/m1/build/build.xml", SUB_BUILD);
        write("proj/m2/build/build.xml", SUB_BUILD);
        String targets = "<target name='main'><iterate modules='m1, m2'/></target>"
            + "<target name='clean'><property name='ReqProjectMode' value='clean'/>"
            + "<iterate modules='m2'/></target>";
        run("proj/build", targets, "main");
        run("proj/build", targets, "clean");
        assertEquals("b", read("proj/m1/log"));
        assertEquals("bc", read("proj/m2/log"));
    }

    /**
     * The second requiredproject for the same folder does not rebuild it, so the log holds a
     * single b. Only a.jar, the one jar that package.ppld names, is copied to the package's env,
     * and b.jar is not.
     */
    public void testRequiredProjectBuildsOnceAndCopiesPpldJars() throws Exception {
        write("lib/core/build/build.xml", SUB_BUILD);
        write("lib/core/env/a.jar", "");
        write("lib/core/env/b.jar", "");
        write("packages/app/design/package.ppld", "<jnlp>\n<jar href=\"a.jar\"/>\n</jnlp>\n");
        run("packages/app/build", "<target name='main'>"
            + "<property name='ReqProjectMode' value='compile'/><requiredproject sanddir='lib/core'/>"
            + "<requiredproject sanddir='lib/core'/></target>", "main");
        assertEquals("b", read("lib/core/log"));
        assertEquals("[a.jar]", list("packages/app/env"));
    }

    /**
     * With no ReqProjectMode set, the required project's default target still runs and the named
     * jar is still copied, as in compile mode.
     */
    public void testRequiredProjectCompilesWhenNoModeIsSet() throws Exception {
        write("lib/base/build/build.xml", SUB_BUILD);
        write("lib/base/env/c.jar", "");
        write("packages/app/design/package.ppld", "<jnlp>\n<jar href=\"c.jar\"/>\n</jnlp>\n");
        run("packages/app/build", "<target name='main'><requiredproject sanddir='lib/base'/></target>",
            "main");
        assertEquals("b", read("lib/base/log"));
        assertEquals("[c.jar]", list("packages/app/env"));
    }
}
