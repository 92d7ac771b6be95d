package com.pelnono.platform.launch;

import java.util.EventListener;

public interface UpdatesFoundListener extends EventListener
{
	/**
	 * Invoked when an update is discovered on the server
	 */
	void updatesFound(UpdatesFoundEvent updatesFoundEvent);
}
