package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.FileOpener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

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

  protected void tearDown( ) {
    ClientManager.getInstance().setGuiServicesProvider(null);
  }

  /**
   *  A file that can't be opened gives OPEN_FAILED, and the action reports it: after the
   *  "opening" status comes an error status.
   */
  public void testOpenBadFile() {
    // The shown program (its message catalog) and the status line come from the GUI services.
    final AbstractPepperProgram program = new AbstractPepperProgram(new Integer(1)) {
      protected void initPageSupport() { }
      protected void initBrowserContainer() { }
    };
    final List statusMessages = new ArrayList();
    InvocationHandler gui = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("getVisibleProgram")) {
          return program;
        }
        if (method.getName().equals("writeStatus")) {
          statusMessages.add(args[0]);
        }
        return null;
      }
    };
    ClientManager.getInstance().setGuiServicesProvider((GuiServicesProvider) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] { GuiServicesProvider.class }, gui));

    action.openFile(badfile);

    assertEquals(FileOpener.OPEN_FAILED, action.getStatus());
    assertEquals(2, statusMessages.size());
  }
}
