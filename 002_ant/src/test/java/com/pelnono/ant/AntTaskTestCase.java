package com.pelnono.ant;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.util.FileUtils;

/**
 * Test helper: a temporary sand home (the PEPPER_HOME property) and build files under it, which
 * declare every task of this package with taskdef under its lower-case class name and run
 * through Ant's own Project API.
 */
public abstract class AntTaskTestCase extends TestCase {

    /** The task classes, declared under their lower-case names. */
    private static final String[] TASKS = {"BlackboardValue", "Blackboard2Prop", "CopyProperty",
        "ForceProperty", "DirContentsToProperty", "EchoPath", "FastCallTarget", "OptionalCallTarget",
        "BuildPackages", "Iterate", "RequiredProject", "PPLDToFileset", "BuildManifestClasspath",
        "CreateIndex", "DeleteIndex", "GatherTestResults", "GatherCheckStyleResults",
        "GatherPPLDLinks", "CleanToCVS", "VerifyDir"};

    /** The temporary sand home, canonical. */
    protected File home;

    protected void setUp() throws Exception {
        home = File.createTempFile("sand", "").getCanonicalFile();
        home.delete();
        home.mkdirs();
    }

    protected void tearDown() {
        Delete del = new Delete();
        del.setProject(new Project());
        del.setDir(home);
        del.execute();
    }

    /**
     * Writes text to the file at path under the sand home, making its folders.
     */
    protected File write(String path, String text) throws IOException {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        FileWriter fw = new FileWriter(file);
        fw.write(text);
        fw.close();
        return file;
    }

    /**
     * Reads the file at path under the sand home.
     */
    protected String read(String path) throws IOException {
        return FileUtils.readFully(new FileReader(new File(home, path)));
    }

    /**
     * Lists the names in the folder at path under the sand home, sorted, e.g. "[a, b]".
     */
    protected String list(String path) {
        String[] names = new File(home, path).list();
        Arrays.sort(names);
        return Arrays.asList(names).toString();
    }

    /**
     * Writes <code>dir/build.xml</code> under the sand home with the task definitions and the
     * given targets, parses it and runs the target.
     */
    protected Project run(String dir, String targets, String target) throws IOException {
        StringBuffer xml = new StringBuffer("<project default='main'>");
        for (int i = 0; i < TASKS.length; i++) {
            xml.append("<taskdef name='" + TASKS[i].toLowerCase() + "' classname='com.pelnono.ant."
                + TASKS[i] + "'/>");
        }
        File build = write(dir + "/build.xml", xml + targets + "</project>");
        Project project = new Project();
        project.init();
        project.setProperty(SandTask.VAR_HOMEDIR, home.getPath());
        // Project.init copies the system properties, and surefire sets basedir there.
        project.setBasedir(build.getParent());
        ProjectHelper.configureProject(project, build);
        project.executeTarget(target);
        return project;
    }
}
