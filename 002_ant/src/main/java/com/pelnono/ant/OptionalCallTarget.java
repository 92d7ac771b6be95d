package com.pelnono.ant;

import java.util.Hashtable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.CallTarget;

/**
 * This task does an optional call to a target. It makes sure that the
 * specified target exists.
 */
public class OptionalCallTarget extends CallTarget {
    protected String target = null;

    public void setTarget(String target) {
        this.target = target;
    }

    public void execute() throws BuildException {
        // A missing target name is an error, but a name absent from the project's targets is
        // skipped without error.
        if (target == null) {
            throw new BuildException("You must specify a target", location);
        }
        Hashtable targets = project.getTargets();
        if (targets.containsKey(target)) {
            getProject().executeTarget(target);
        }
    }
}
