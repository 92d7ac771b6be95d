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
    // userProperty comes from Property's setting; an existing user property is also set as a user
    // property, so it is overwritten instead of kept.
    if (userProperty || project.getUserProperty(n) != null)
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
