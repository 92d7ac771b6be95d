/*
 * Callback interface for receiving ProgramChangeEvent notifications.
 */
package com.pelnono.platform.program;

import java.util.EventListener;

public interface ProgramChangeListener extends EventListener {
	
	
	public void programChanged(ProgramChangeEvent event);

}
