/*
 * Factory that makes each process a PepperProgramProcess, passing the id, class name, arguments
 * and class path through unchanged.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessFactory;

import java.util.List;

public class PepperProgramProcessFactory implements ProcessFactory
{
    public PepperProcess createProcess(int pid, String classname, String[] args, List classPathUrls)
    {
        return(new PepperProgramProcess(pid, classname, args, classPathUrls));
    }
}
