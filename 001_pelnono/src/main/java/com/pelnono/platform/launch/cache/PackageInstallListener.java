package com.pelnono.platform.launch.cache;

import java.util.EventListener;

/**
 * Interface for listening for installation of packages in the
 * JNLP cache.
 */

public interface PackageInstallListener extends EventListener {
    
  /**
   * Both callbacks take a PackageInstallEvent, and implementers must supply both.
   */
  public void packageInstalled(PackageInstallEvent pie);

  public void packageCacheUpdated(PackageInstallEvent pie);
}
