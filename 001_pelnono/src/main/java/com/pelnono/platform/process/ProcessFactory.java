/*
 * Creates the process object that ProcessMgr registers and starts for each new pid.
 */
package com.pelnono.platform.process;

import java.util.List;

public interface ProcessFactory {
    public PepperProcess createProcess(int pid,String classname,
                                       String[]args,List classPathUrls);


}
