package com.pelnono.platform.launch;

import java.util.EventListener;

/**
 * Listener to receive installation message
 */
public interface InstallListener extends EventListener {

	/**
	 * Called when the install has started
	 */
	void installStart(InstallEvent ie);

	/**
	 * Called when the install has finished
	 */
	void installFinish(InstallEvent ie);

}
