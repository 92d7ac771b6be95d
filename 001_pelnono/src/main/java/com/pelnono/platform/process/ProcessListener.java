/*
 * Listener callbacks that ProcessMgr picks by method-name string when it fires started and stopped
 * events.
 */
package com.pelnono.platform.process;

import java.util.EventListener;

public interface ProcessListener extends EventListener   {
    public void processStarted(ProcessEvent event);
    public void processStopped(ProcessEvent event);
}
