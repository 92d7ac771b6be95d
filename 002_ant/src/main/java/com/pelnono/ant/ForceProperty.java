package com.pelnono.ant;

import org.apache.tools.ant.taskdefs.Property;

/*
 *   Just like "Property" except will override any existing value, including
 *   user values.
 */
public class ForceProperty
  extends Property
{

  protected void addProperty(String n, String v)
  {
    // userProperty comes from Property's setting, so a user property is overwritten instead of
    // kept.
    if (userProperty)
      project.setUserProperty(n,v);
    else
      project.setProperty(n,v);
  }

  /*
   *   Ant 1.8 and later set the value through this form.
   */
  protected void addProperty(String n, Object v)
  {
    addProperty(n, String.valueOf(v));
  }

}
