/*
 * Prints the Path that the refID attribute refers to, as "id: path", and fails when no refID is
 * given.
 */
package com.pelnono.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class EchoPath
  extends SandTask
{

  protected Reference refID;

  public void setRefID(Reference refID)
  {
    this.refID = refID;
  }

  public void execute()
    throws BuildException
  {
    if (refID == null)
      throw new BuildException("You must specifiy a refID");
    // The cast throws ClassCastException if the reference is to something other than a Path.
    Path path = (Path) refID.getReferencedObject(getProject());
    System.out.println(refID.getRefId()+": "+path);
  }

}
