/*
 * Runs one end-to-end check of the cache manager against a local descriptor. setUp builds a fresh
 * CacheManager with a file-based locker before each test, and testHandle uses it in two steps:
 * fetch and parse the descriptor, then fill the cache with its jars. Every checked exception from
 * either step ends the test through fail() with the URL in the message.
 */
package com.pelnono.platform.launch.cache;

import com.pelnono.platform.launch.jnlp.ApplicationDesc;
import com.pelnono.platform.launch.jnlp.InformationDesc;
import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.launch.jnlp.JNLPParseException;
import com.pelnono.platform.launch.jnlp.ResourcesDesc;
import com.pelnono.platform.locker.LockerFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import junit.framework.TestCase;
import junit.textui.TestRunner;

/**
 * Fetches and parses a descriptor from this machine (draw/draw.jnlp in the working directory),
 * checks the parsed values, then fills the cache with its jars.
 */
public class CacheManagerTest extends TestCase {
  /**
   * Replaced by setUp before every test method, so no cache manager state carries over between
   * tests.
   */
  private CacheManager cacheManager;
  /**
   * Assigned in testHandle; the assertions and the updateCache call read it only after the fetch
   * succeeded, because each catch ends in fail().
   */
  private JNLPDescriptor jnlpDescriptor;
  
  public CacheManagerTest(String name) {
    super(name);
  }
  
  /**
   * Methods that needs to run before each test case.
   */
  protected void setUp() {
    System.out.println("CacheManagerTest.setUp()");

    // NOTE: this test requires a Locker object
    cacheManager = new CacheManager(LockerFactory.getLocker(LockerFactory.FILE_LOCKER_IMPL));
  }
  
  public void testHandle() {
    System.out.println("CacheManagerTest.testHandle()");
    URL jnlpFileURL = null;
    URL codebase = null;
    try {
      // The descriptor's content matches the assertions below; its jars lie beside it.
      jnlpFileURL = new File("draw/draw.jnlp").getAbsoluteFile().toURL();
      // Kept for the later updateCache call, which receives it together with the same descriptor
      // URL.
      codebase = Resource.getCodebase(jnlpFileURL);
      // Registers the descriptor under the package id "Draw-0"; the cache directory checked at the
      // end comes from the id the parsed descriptor reports.
      jnlpDescriptor = cacheManager.fetchJNLPDescriptor(jnlpFileURL, "Draw-0");
      
    }
    catch (MalformedURLException mue) {
      String msg = 
        "MalformedURLException encountered when fetching JNLPDescriptor corresponding to the file at URL: "+
        jnlpFileURL.toString();
      
      System.out.println(msg);
      mue.printStackTrace();
      // fail() throws, so a failed fetch never reaches the assertions with a null descriptor.
      fail(msg);
    }
    catch(JNLPParseException pe) {
      String msg = 
        "JNLPParseException encountered when fetching JNLPDescriptor corresponding to the file at URL: "+
        jnlpFileURL.toString();
      System.out.println(msg);
      pe.printStackTrace();
      fail(msg);
    }
    catch(ResourceException re) {
      String msg = 
        "ResourceException encountered when fetching JNLPDescriptor corresponding to the file at URL: "+
        jnlpFileURL.toString();
      System.out.println(msg);
      re.printStackTrace();
      fail(msg);
    }
    
    // check values of parsed JNLP file against what we know they should be
    assertTrue(jnlpDescriptor.getSpecVersion().equals("1.0"));
    
    InformationDesc infoDesc = jnlpDescriptor.getInformationDesc();
    assertTrue(infoDesc.getTitle().equals("Draw Acme Test"));
    assertTrue(infoDesc.getVendor().equals("Acme Widgets Ltd."));
    assertTrue(infoDesc.getHomepageHref().toString().equals("http://www.vendor.example"));
    assertTrue(infoDesc.getDescription().equals("A minimalist drawing application along the lines of Illustrator"));
    assertTrue(infoDesc.getIconHref().equals("images/draw.jpg"));
    
    ResourcesDesc resDesc = jnlpDescriptor.getResourcesDesc();
    // Comparing the list's string form also checks order, so the descriptor must list draw.jar,
    // GradientInspector.jar and Inspector.jar in exactly that sequence.
    assertTrue(resDesc.getJarList().toString().equals("[draw.jar, GradientInspector.jar, Inspector.jar]"));
    
    ApplicationDesc appDesc = jnlpDescriptor.getApplicationDesc();
    assertTrue(appDesc.getMainClass().equals("Draw"));
    
    try {
      cacheManager.updateCache(codebase, jnlpDescriptor, jnlpFileURL);
      // Only Inspector.jar, the last jar listed, is checked on disk; the other two jars are not
      // asserted.
      assertTrue(new File(CacheManager.getCachePackageDirectory(infoDesc.getPackageId()), "Inspector.jar").exists());
    }
    catch (ResourceException re) {
      String msg =
          "ResourceException encountered when downloading resource jars into the cache: ";
        System.out.println(msg);
        re.printStackTrace();
        fail(msg);
    }
  }
  
  public static void main( String[] args ) {
    TestCase testCase = new CacheManagerTest( "CacheManagerTest" );
    TestRunner.run( testCase );
  }

}
