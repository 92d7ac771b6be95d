package com.pelnono.platform.launch.cache;

import com.pelnono.platform.launch.jnlp.JNLPDescriptor;

import java.util.List;

/**
 * Class representing a Package update event.
 * Instances of this type are issued to any PackageUpdateListener
 * objects registered with the CacheManager.
 */

public class PackageUpdateEvent extends UpdateEvent {

  /** The name of the package the event is targeted at. */
  private String packageName;

  /** The packageId of the package the event is targeted at. */
  private String packageId;
  
  /** Percentage of the overall update that has been completed. */
  private int overallPercentComplete;
  
  /**
   * Set only by the list constructor; null for the other two.
   */
  private List packageList = null;
  
  /**
   * Create a new PackageUpdateEvent object.
   *
   * @param source The object issuing the event.
   * @param packageId the packageId of the package associated with this event,
   *                  ie, "Draw-0".
   * @param packageName the given name of the package, ie, not including
   *                    any local install identifier, such as "Draw."
   * @param overallPercentComplete The overall percentage of the update
   *                               process complete.
   */
  public PackageUpdateEvent(Object source,
                            String packageId,
                            String packageName,
                            int overallPercentComplete) {
    
    // No descriptor or URL string goes to UpdateEvent from this constructor.
    super(source, null, null);
    this.packageName = packageName;
    this.packageId = packageId;
    this.overallPercentComplete = overallPercentComplete;
  }
  
  
  /**
   * Create a new PackageUpdateEvent object.
   *
   * @param jnlpDesc The descriptor object for the package being updated.
   * @param source The object issuing the event.
   * @param packageId the packageId of the package associated with this event,
   *                  ie, "Draw-0".
   * @param packageName the given name of the package, ie, not including
   *                    any local install identifier, such as "Draw."
   * @param overallPercentComplete The overall percentage of the update
   *                               process complete.
   */
  public PackageUpdateEvent(JNLPDescriptor jnlpDesc,
                            Object source,
                            String packageId,
                            String packageName,
                            int overallPercentComplete) {
    
    // Unlike the other constructors, the descriptor comes before the source here.
    super(source, jnlpDesc, null);
    this.packageName = packageName;
    this.packageId = packageId;
    this.overallPercentComplete = overallPercentComplete;
  }

  
  /**
   * Construct a PackageUpdateEvent object for the work being done.
   * @param source The object issuing the event.
   * @param packageList the packages installed in the cache.
   */
  public PackageUpdateEvent(Object source,
                            List packageList) {
    // Name and id stay null and the percentage stays 0 with this constructor.
    super(source, null, null);
    this.packageList = packageList;
  }

  
  /**
   * @return List containing PackageIds that have been installed in the cache.
   */
  public List getInstalledPackages() {
    // The same list passed to the constructor, so a change made by either side is seen by both;
    // null for the other constructors.
    return packageList;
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
   * Retrieve the package id of this event.
   *
   * @return The id of the package, ie, "Draw-0".
   */
  public String getPackageId() {
    return packageId;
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
  
}
