package com.pelnono.ant;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;

/**
 * This Iterate task takes <b>REQUIRED</b> attribute modules, which can be a list of modules to iterate, in a comma, space, or
 * comma-and-space delimited fashion. Nested elements are not supported.
 * Optional property ReqProjectMode is the mode of compilation and can be set to
 * compile or clean. Currently this only supports s list of single level
 * modules, e.g., if source dir is home/src/, and modules listed are
 * Module1 Module1Tests, Module2, Module3 Module3Tests, then ReqProjectMode=clean should call clean
 * in:<br>
 * home/src/Module1/build/<br>
 * home/src/Module1Tests/build/<br>
 * home/src/Module2/build/<br>
 * home/src/Module3/build/<br>
 * home/src/Module3Tests/build/<br>
 * This task works in terms of compilation units (modules) and does not yet support finer
 * granualrity (like classes).
 */
public class Iterate extends RequiredProject {
    /**  The list of modules to include in this iteration */
    private String moduleList = null;

    /**
     * Method required by Ant to run this task.
     * @throws BuildException if the mode is not valid
     */
    public void execute() throws BuildException {
        if (moduleList == null) {
            // Checked first, so a missing attribute fails before any module is touched.
            throw new BuildException("Attribute modules is required.", super.location);
        }
        /* need to know what to do in the loop */
        String mode = getProject().getProperty("ReqProjectMode");
        // An unset or empty ReqProjectMode means compile. Any mode is matched case-insensitively.
        if (mode == null || mode.equals("")) {
            /* go to default: compile */
            mode = "compile";
        }
        /* start loop */
        StringTokenizer tokenizer = new StringTokenizer(moduleList, ", ");
        String basedir = super.getProjectDir();
        // Each comma and each space is its own delimiter and runs of them collapse, so "A, B" and
        // "A,,B" both give A and B. A list of only delimiters builds nothing.
        while (tokenizer.hasMoreTokens()) {
            String moduleName = tokenizer.nextToken();
            // e.g. basedir /home/src and module Module1 give /home/src/Module1/build.
            String builddir = basedir + File.separator + moduleName + File.separator + "build";
            if (mode.equalsIgnoreCase("compile")) {
                super.buildProject(builddir);
            }
            else if (mode.equalsIgnoreCase("clean")) {
                super.cleanProject(builddir);
            }
            else {
                // The mode is checked inside the loop. An unknown mode throws at the first module,
                // before any build runs, and goes unreported when there are no modules.
                throw new BuildException("Unknown mode case: " + mode);
            }
        } /* end while loop */
    } /* end method execute */

    /**
     * Sets the list of modules to iterate.
     * @param modules the list of modules to iterate
     */
    public void setModules(String modules) {
        moduleList = modules;
    }
} /* end class Iterate */
