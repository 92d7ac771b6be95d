package com.pelnono.platform.launch.cache;

import com.pelnono.platform.launch.jnlp.JNLPDescriptor;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representing a Package installation-related event.
 * Instances of this type are issued to any PackageInstallListener
 * objects registered with the CacheManager.
 */

public class PackageInstallEvent extends UpdateEvent {

  public static final String SKINPACK_PREFIX = "skinpack-";
  
  private boolean quietMode;
  
  /** Logger object used throughout this package  */
  protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");

  /**
   * Stays 0 until setCacheFilesUpdated is called.
   */
  private int numFilesUpdated = 0;
  
  /**
   * Create a new PackageInstallEvent object.
   *
   * @param source The object issuing the event.
   * @param jnlpDesc The descriptor object for the package being installed.
   * @param jnlpFileURL The URL of the JNLP file of the package, may be null.
   */
  public PackageInstallEvent(Object source, JNLPDescriptor jnlpDesc,
                             URL jnlpFileURL) {
    
    // A null URL passes null to UpdateEvent instead of throwing; otherwise its string form is
    // stored.
    super(source, jnlpDesc, jnlpFileURL == null ? null :
                                                  jnlpFileURL.toString());
    // Quiet mode defaults to off for this constructor.
    quietMode = false;
  }
  
  
  /**
   * Create a new PackageInstallEvent object.
   *
   * @param source The object issuing the event.
   * @param jnlpDesc The descriptor object for the package being installed.
   * @param jnlpFileURL The URL of the JNLP file of the package, may be null.
   * @param quietMode the quiet mode passed into the event, ie, whether
   *                  the launch has been done in "just do it" mode or that
   *                  the user has sat in front of the launching dialogue.
   */
  public PackageInstallEvent(Object source, JNLPDescriptor jnlpDesc,
                             URL jnlpFileURL, boolean quietMode) {
    
    super(source, jnlpDesc, jnlpFileURL == null ? null :
                                                  jnlpFileURL.toString());
    this.quietMode = quietMode;
  }

  
  /**
   * Set the number of files updated in the cache.
   *
   * @param num the number of files updated during this package installation.
   */
  public void setCacheFilesUpdated(int num) {
    // Stored as given, with no range check.
    numFilesUpdated = num;
  }
  
  
  /**
   * Obtain the number of cache files that was updated during this
   * package install.
   *
   * @return int  number of files updated in the cache.
   */
  public int getCacheFilesUpdated() {
    return numFilesUpdated;
  }
  
    /**
   * Whether the install was run in quiet mode.
   *
   * @return boolean value whether the values were passed in as true to the
   *                 quiet mode constructor parameter.
   */
  public boolean isQuietMode() {
    return quietMode;
  }

}
