/*
 * Runs the folder tasks from small build files in the sand home, then checks the folders on disk
 * or the resulting property.
 */
package com.pelnono.ant;

import java.io.File;

import org.apache.tools.ant.Project;

/**
 * The tasks that list, clean, make and delete folders, run from a build file.
 */
public class FileTasksTest extends AntTaskTestCase {

    /**
     * The property lists the names sorted, each followed by a space, and leaves out both the CVS
     * folder and the hidden file.
     */
    public void testDirContentsToProperty() throws Exception {
        write("proj/env/b.jar", "");
        write("proj/env/a.jar", "");
        write("proj/env/CVS/Entries", "");
        write("proj/env/.hidden", "");
        Project p = run("proj", "<target name='main'><dircontentstoproperty directory='env'"
            + " property='jars'/></target>", "main");
        assertEquals("a.jar b.jar ", p.getProperty("jars"));
    }

    /**
     * Only what the CVS Entries files name survives: Keep.java and, through its D line, the pkg
     * folder. The Junk files and the unlisted gen folder are removed, and pkg, whose Entries is
     * empty, keeps only its CVS folder.
     */
    public void testCleanToCVSKeepsOnlyCVSEntries() throws Exception {
        write("proj/src/CVS/Entries", "/Keep.java/1.3/Mon Jan 1 00:00:00 2001//\nD/pkg////\n");
        write("proj/src/Keep.java", "");
        write("proj/src/Junk.java", "");
        write("proj/src/pkg/CVS/Entries", "");
        write("proj/src/pkg/Junk.java", "");
        write("proj/src/gen/Made.java", "");
        run("proj", "<target name='main'><cleantocvs directory='src'/></target>", "main");
        assertEquals("[CVS, Keep.java, pkg]", list("proj/src"));
        assertEquals("[CVS]", list("proj/src/pkg"));
    }

    /**
     * With exists='false' the old folder is deleted together with its contents; without that
     * attribute, the new folder is created.
     */
    public void testVerifyDirMakesAndDeletes() throws Exception {
        write("proj/old/sub/f.txt", "");
        run("proj", "<target name='main'><verifydir directory='new'/>"
            + "<verifydir directory='old' exists='false'/></target>", "main");
        assertTrue(new File(home, "proj/new").isDirectory());
        assertFalse(new File(home, "proj/old").exists());
    }
}
