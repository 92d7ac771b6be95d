package com.pelnono.platform.launch.cache;

import java.util.EventObject;

/**
 * Class representing a Package download-related event.
 * Instances of this type are issued to any PackageDownloadListener
 * objects registered with the CacheManager.
 */

public class PackageDownloadEvent extends EventObject {

  /** The name of the package the event is targeted at. */
  private String packageName;
  
  /** The resourceName of the package the event is targeted at. */
  private String resourceName;
  
  /** Percentage of the overall update that has been completed. */
  private int overallPercentComplete;
  
  /**
   * False unless the five-argument constructor sets it.
   */
  private boolean quietMode;
  
  /**
   * Create a new PackageDownloadEvent object
   *
   * @param source The object issuing the event.
   * @param packageName The name of the package being installed.
   * @param resourceName The name of the files being downloaded.
   * @param overallPercentComplete The overall percentage of the install complete.
   */
  public PackageDownloadEvent(Object source, String packageName, String resourceName,
                            int overallPercentComplete) {
    super(source);
    this.packageName = packageName;
    this.resourceName = resourceName;
    // Stored as given; nothing keeps it within 0 to 100.
    this.overallPercentComplete = overallPercentComplete;
    // Quiet mode defaults to off for this constructor.
    quietMode = false;
  }
  
  /**
   * Create a new PackageDownloadEvent object
   *
   * @param source The object issuing the event.
   * @param packageName The name of the package being installed.
   * @param resourceName The name of the files being downloaded.
   * @param overallPercentComplete The overall percentage of the install complete.
   * @param quietMode the quiet mode passed into the event, ie, whether
   *                  the launch has been done in "just do it" mode or that
   *                  the user has sat in front of the launching dialogue.
   */
  public PackageDownloadEvent(Object source, String packageName, String resourceName,
                            int overallPercentComplete, boolean quietMode) {
    super(source);
    this.packageName = packageName;
    this.resourceName = resourceName;
    this.overallPercentComplete = overallPercentComplete;
    this.quietMode = quietMode;
  }

  /**
   * Retrieve the package name of this event.
   * 
   * @return The name of the package.
   */
  public String getPackageName() {
    return packageName;
  }
  
  /**
   * Retrieve the name of the resource being downloaded.
   *
   * @return The name of the resource.
   */
  public String getResourceName() {
    return resourceName;
  }
  
  /**
   * Retrieve the overall percent of the entire update that has been
   * completed.
   *
   * @return The percent complete of the entire update process.
   */
  public int getOverallPercentComplete() {
    return overallPercentComplete;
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
