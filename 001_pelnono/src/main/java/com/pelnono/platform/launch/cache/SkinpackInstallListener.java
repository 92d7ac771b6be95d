package com.pelnono.platform.launch.cache;

import java.util.EventListener;

/**
 * Listener that is notified when a Keeper skinpack is installed.
 * 
 */
public interface SkinpackInstallListener extends EventListener {
    
    /**
     * <p>
     * Called after a Keeper skinpack is successfully installed.
     * </p>
     * 
     * @param event  Skinpack install event object
     */
    public void skinpackInstalled(SkinpackInstallEvent event);

}
