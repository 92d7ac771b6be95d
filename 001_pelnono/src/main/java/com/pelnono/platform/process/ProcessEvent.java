/*
 * An event whose source is a process; getProcess needs that source to be a PepperProcess.
 */
package com.pelnono.platform.process;

import java.util.EventObject;

public class ProcessEvent extends EventObject {

    public ProcessEvent(Object source) {
        super(source);
    }

    public PepperProcess getProcess() {
        return (PepperProcess)getSource();
    }
}
