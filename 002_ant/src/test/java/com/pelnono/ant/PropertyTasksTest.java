/*
 * Runs the property tasks in small targets and checks the properties they leave, what echopath
 * prints, and that WarningStringLogger turns a build whose output holds a warning into a failed
 * one.
 */
package com.pelnono.ant;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;

/**
 * The property tasks, EchoPath and WarningStringLogger, run from a build file.
 */
public class PropertyTasksTest extends AntTaskTestCase {

    public void testBlackboardValueToProperty() throws Exception {
        Project p = run("proj", "<target name='main'><blackboardvalue key='bb.k' value='v1'/>"
            + "<blackboard2prop blackboardkey='bb.k' propertykey='got'/>"
            + "<blackboard2prop blackboardkey='bb.absent' propertykey='none'/></target>", "main");
        assertEquals("v1", p.getProperty("got"));
        // A blackboard key that was never set leaves the target property unset rather than empty.
        assertNull(p.getProperty("none"));
    }

    public void testCopyProperty() throws Exception {
        Project p = run("proj", "<target name='main'><property name='a' value='1'/>"
            + "<copyproperty sourceprop='a' destprop='b'/></target>", "main");
        assertEquals("1", p.getProperty("b"));
    }

    public void testForcePropertyOverridesSetProperty() throws Exception {
        Project p = run("proj", "<target name='main'><property name='a' value='1'/>"
            + "<forceproperty name='a' value='2'/></target>", "main");
        // Ant keeps the first value given to a property, so this shows that forceproperty replaces
        // a value that is already set.
        assertEquals("2", p.getProperty("a"));
    }

    public void testEchoPathPrintsPath() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // echopath's output is captured by swapping System.out; the finally block restores it even
        // if the build throws.
        System.setOut(new PrintStream(buf, true));
        try {
            run("proj", "<target name='main'><path id='cp'><pathelement location='lib/a.jar'/>"
                + "</path><echopath refid='cp'/></target>", "main");
        } finally {
            System.setOut(out);
        }
        // The location is resolved against proj, giving the path id, a colon, then home +
        // "/proj/lib/a.jar".
        assertEquals("cp: " + home + "/proj/lib/a.jar", buf.toString().trim());
    }

    public void testWarningStringLoggerFailsBuildThatLogsWarning() throws Exception {
        WarningStringLogger logger = new WarningStringLogger();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        logger.setOutputPrintStream(new PrintStream(buf, true));
        logger.setErrorPrintStream(new PrintStream(buf, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        Project p = run("proj", "<target name='main'><echo>a warning here</echo></target>", "main");
        // run has already executed main once; the logger is attached afterward, so it only sees
        // the second execution below.
        p.addBuildListener(logger);
        p.executeTarget("main");
        BuildEvent done = new BuildEvent(p);
        // buildFinished is called by hand with a fresh event, and the logger records its failure
        // on that event, which the assertion reads.
        logger.buildFinished(done);
        assertTrue(buf.toString().indexOf("a warning here") > -1);
        // Echoing a message that contains "warning" is enough for the logger to fail the build.
        assertTrue(done.getException().getMessage().startsWith("Warnings found in build output!"));
        assertTrue(buf.toString().indexOf("BUILD FAILED") > -1);
    }
}
