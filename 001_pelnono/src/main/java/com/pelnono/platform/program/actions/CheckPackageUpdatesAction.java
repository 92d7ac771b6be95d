package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.SystemTray;
import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.platform.launch.CheckUpdatesDialog;

import java.awt.event.ActionEvent;

/**
 * This is a wrapper for check updates which enables and disables it
 * based on the system state. If an update is already available
 * then it redirects to the update dialog in the system tray
 *
 */
public class CheckPackageUpdatesAction extends PackageAction {
    public static final String UPDATES_FOUND_TRAY_OBJECT_ID = "UpdatesFoundTrayObject";
    /**
     * Shared by every instance of this action and set through the static accessors below.
     */
    private static boolean updateInProgress = false;

    /**
     * Actual Action method, launch system tray update object
     * or launch the background update check dialog
     *
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        SystemTray tray = getGSP().getSystemTray();
            SystemTrayObject updatesFoundTrayObject = tray.getSystemTrayObject(UPDATES_FOUND_TRAY_OBJECT_ID);
            // When an updates-found object is already in the tray, its action runs instead of a
            // new check.
            if (updatesFoundTrayObject != null) {
                updatesFoundTrayObject.getAction().actionPerformed(null);
            } else {
                // Once the flag is set here, no further check dialog opens until
                // setUpdateinProgress(false) is called.
                if (!isUpdateinProgress()) {
                    setUpdateinProgress(true);
                    CheckUpdatesDialog updatesDialog = new CheckUpdatesDialog(getGSP().getMainFrame());
                    updatesDialog.setVisible(true);
                    updatesDialog.dispose();
                }
            }
     }

    public static void setUpdateinProgress(boolean inProgress) {
        updateInProgress = inProgress;
    }

    public static boolean isUpdateinProgress() {
        return updateInProgress;
    }

}
