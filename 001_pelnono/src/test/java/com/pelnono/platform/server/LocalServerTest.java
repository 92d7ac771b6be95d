/*
 * Starts the singleton LocalServer, maps a path to a file, checks that the lookup finds it,
 * removes it, checks that the lookup returns null, and then shuts down.
 */
package com.pelnono.platform.server;

import java.io.File;

import junit.framework.Assert;
import junit.framework.TestCase;

public final class LocalServerTest extends TestCase {

  private static final String PATH1 = "/test2.html";

  private LocalServerTest() {}

  private LocalServer local = null;

  public LocalServerTest(String name) throws Exception {

    super(name);

    if(local == null) {
      local = LocalServer.getInstance();
    }
  }

  public void testLocalServerOne() throws Exception {

    if(local == null){
      System.out.println("local is not set!!");
    }
    else{
      // Exercises only the path map, which init creates. The file is not opened, so it need not
      // exist.
      local.init();
      // The port comes from platform.server.port or defaults to 2112; init binds it and fails if
      // no retry succeeds.
      local.addPathFileMap(PATH1, "text/html", new File("./test2.html"));

      FileMap fileMap = local.getPathFileMap(PATH1);

      Assert.assertTrue(fileMap != null);

      local.removePathFileMap(PATH1);

      fileMap = local.getPathFileMap(PATH1);

      Assert.assertEquals(fileMap, null);

      // Closing the ServerSocket makes the dispatcher's accept fail, which ends its loop.
      local.shutdown();
    }
  }
}
