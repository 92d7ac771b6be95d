package com.pelnono.ant;

import java.io.File;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;

/**
 * Puts the sorted names in the directory into a property, each followed by a space, e.g. "a.jar
 * b.jar ".
 */
public class DirContentsToProperty
  extends SandTask
{

  //---------------------------------------------------------------------
  // [Required] Directory to examine
  //---------------------------------------------------------------------

  protected File directory = null;

  public void setDirectory(File dir)
  {
    directory = dir;
  }

  //---------------------------------------------------------------------
  // Property to put contents into
  //---------------------------------------------------------------------

  protected String property = "";

  public void setProperty(String prop)
  {
    property = prop;
  }

  //---------------------------------------------------------------------
  // Routines
  //---------------------------------------------------------------------

  public void execute()
    throws BuildException
  {
    if (directory == null)
      throw new BuildException("No directory specified");
    if (property == null)
      throw new BuildException("No property specified");
    // If the directory is missing, the property is left unset rather than set to "".
    if (!directory.exists())
      return;
    String result = "";
    String[] files = directory.list();
    Arrays.sort(files);
    for (int i=0; i < files.length; i++)
    {
      String currFile = files[i];
      // Names starting with CVS or "." are skipped.
      if (!currFile.startsWith("CVS") && !currFile.startsWith("."))
        result = result + currFile + " ";
    }
    getProject().setProperty(property,result);
  }

}
