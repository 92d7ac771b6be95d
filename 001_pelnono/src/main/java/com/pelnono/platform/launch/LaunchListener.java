package com.pelnono.platform.launch;

import java.util.EventListener;

/**
 * The Launch Listener interface allows other classes to know the state of a launch, whether it was
 * completed, failed, or wasn't initiated, etc...
 */
public interface LaunchListener extends EventListener {
	
	public void launchInitiated(LaunchEvent launchEvent);   
	public void launchCompleted(LaunchEvent launchEvent);
	public void launchFailed(LaunchEvent launchEvent);
	/**
	 * Aborted differs from failed: the launch was stopped deliberately, and the reason is in
	 * getReasonForAbort().
	 */
	public void launchAborted(LaunchEvent launchEvent);
}
