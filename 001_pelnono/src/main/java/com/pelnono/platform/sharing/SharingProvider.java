package com.pelnono.platform.sharing;

import com.pelnono.platform.program.AbstractPepperProgram;

import java.util.Set;

/**
 * Internal interface for a service that provides package
 * sharing and synchronization.
 */
public interface SharingProvider extends Runnable {
    /**
     * Shares the given package with the specified buddy.
     */
    public void sharePackage(SharingBuddy buddy,
                             String packageID,
                             String packageName,
                             Set filesToSend,
                             Set filesToBackup,
                             boolean optimizeSnapshot);

    /**
     * Synchronizes the given package with the specified buddy.
     */
    public void syncPackage(SharingBuddy buddy,
                            String packageID,
                            String packageFilename);

    /**
     * Applies any queued changes that arrived from other buddies.
     */
    public void applyQueuedChanges(String packageID,
                                   AbstractPepperProgram owner);

    /**
     * Informs the SharingProvider that the user deleted a package.
     */
    public void packageDeleted(String packageName);

    /**
     * Informs the SharingProvider that the user has accepted sharing
     * of the given package.
     */
    public void acceptPackage(String packageId);

    /**
     * Retrieves status information about the given package with the given
     * buddies.
     */
    public ShareInfo[] getShareInfo(String packageID, SharingBuddy[] buddies);


}
