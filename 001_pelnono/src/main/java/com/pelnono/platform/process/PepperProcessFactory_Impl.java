/*
 * The default ProcessFactory, which builds a plain PepperProcess and passes the arguments through
 * unchanged.
 */
package com.pelnono.platform.process;

import java.util.List;

public class PepperProcessFactory_Impl implements  ProcessFactory{

    public PepperProcess createProcess(int pid, String classname,
                                       String[]args,List classPathUrls) {
        return new  PepperProcess (pid,classname,args,classPathUrls);
    }
}
