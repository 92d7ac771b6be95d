package com.pelnono.platform.program.actions;

import junit.framework.TestCase;

/**
 *  OpenFileTest is a unit test fixture for OpenFileAction.
 */
public class OpenFileTest extends TestCase {

  /**
   * Windows-style fixture paths; badfile is expected not to exist.
   */
  private static String folder = "C:/Documents and Settings/tester";
  private static String application = folder + "/Pepper Installer.exe";
  private static String zipfile = folder + "/Pepper Installer.zip";
  private static String badfile = "C:/nosuchfile";

  private OpenFileAction action; 

  /**
   *  Constructor for OpenFileTest.
   *
   *  @param name The name for this test.
   *
   */
  public OpenFileTest(String name) {
    super(name);
  }

  /**
   *  Creates a test fixture for each test, called before each test
   *  starts.
   *
   */
  protected void setUp( ) {
    // A fresh action for each test, so the status from one test never leaks into the next.
    action = new OpenFileAction();
  }
}
