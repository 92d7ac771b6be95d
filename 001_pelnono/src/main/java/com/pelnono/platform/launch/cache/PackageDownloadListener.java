/*
 * Declares the callbacks a download observer receives: start, progress, completion, validation
 * start and end, and failure, each given a PackageDownloadEvent with package, resource and overall
 * percentage.
 */
package com.pelnono.platform.launch.cache;

import java.util.EventListener;

/**
 * Interface for listening for downloads of resources from remote servers.
 */

public interface PackageDownloadListener extends EventListener {
    
  public void downloadInitiated(PackageDownloadEvent pde);
  public void downloadProgress(PackageDownloadEvent pde);
  public void downloadCompleted(PackageDownloadEvent pde);
  public void validationInitiated(PackageDownloadEvent pde);
  public void validationCompleted(PackageDownloadEvent pde);
  public void downloadFailed(PackageDownloadEvent pde);
}
