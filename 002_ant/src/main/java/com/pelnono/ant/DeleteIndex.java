/*
 * Deletes docs/index.html in the build's parent directory and in each ancestor up to PEPPER_HOME.
 * Since CreateIndex never overwrites existing pages, this clears them so they can be rebuilt.
 */
package com.pelnono.ant;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

public class DeleteIndex
  extends SandTask
{

  public void execute()
    throws BuildException
  {
    try
    {
      // find current directory
      File currdir = new File(getProject().getBaseDir().toString()+"/..");
      currdir = currdir.getCanonicalFile();

      // move current directory upward until PEPPER_HOME is reached
      String currLoc = currdir.toString();
      String sandHome = getSandHome();
      // The upward walk stops only on reaching sandHome, so the task refuses to start unless
      // sandHome appears in the path.
      if (currLoc.indexOf(sandHome) < 0)
        throw new BuildException("Current location does not appear to be under PEPPER_HOME directory!\n"
                               + "currLoc: " + currLoc + "\n"
                               + "PEPPER_HOME: " + sandHome);
      boolean done = false;
      while (!done)
      {
        File index = new File(currLoc+File.separator+"docs"+File.separator+"index.html");
        if (index.exists())
        {
          // A failed delete is reported and skipped rather than ending the build.
          if (!index.delete())
            System.out.println("Could not delete "+index+", continuing...");
          else
            System.out.println("deleted "+index);
        }
        done = currLoc.equalsIgnoreCase(sandHome);
        if (!done)
        {
          int lastsep = currLoc.lastIndexOf(File.separator);
          currLoc = currLoc.substring(0,lastsep);
        }
      }
    }
    catch (IOException e)
    {
      throw new BuildException("DeleteIndex: "+e);
    }
  }

}
