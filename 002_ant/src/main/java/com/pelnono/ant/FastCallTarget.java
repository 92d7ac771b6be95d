/*
 * Runs the named target directly in the current project through Project.executeTarget, bypassing
 * CallTarget's own execution. It keeps its own target field set from the target attribute.
 */
package com.pelnono.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.CallTarget;

public class FastCallTarget
  extends CallTarget
{

  protected String target = null;

  public void setTarget(String target)
  {
    this.target = target;
  }

  //---------------------------------------------------------------------
  // Routines
  //---------------------------------------------------------------------

  public void execute()
    throws BuildException
  {
    // location is the field inherited from Task, so the error points at this task in the build
    // file.
    if (target == null)
      throw new BuildException("You must specify a target",location);

    getProject().executeTarget(target);
  }

}
