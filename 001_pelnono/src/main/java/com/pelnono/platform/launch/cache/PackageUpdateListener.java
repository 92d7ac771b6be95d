package com.pelnono.platform.launch.cache;

import java.util.EventListener;

/**
 * Interface for listening for updates of packages in the
 * JNLP cache.  This is a more general interface that
 * is intended for consumers who want to know information
 * about all of the packages being updated.
 */

public interface PackageUpdateListener extends EventListener {
    
  /**
   * Per-package progress, success and failure callbacks, plus one for the end of the whole run;
   * all must be implemented.
   */
  public void packageUpdateProgress(PackageUpdateEvent pie);

  public void packageUpdated(PackageUpdateEvent pie);

  public void packageUpdateFailed(PackageUpdateEvent pie);
  
  public void packageUpdatesComplete(PackageUpdateEvent pie);
}
