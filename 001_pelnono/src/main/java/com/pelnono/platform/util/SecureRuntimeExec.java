/*
 * Runs an external command with the environment from Env and returns what it wrote to standard
 * output, packaged as a PrivilegedAction. Two StreamReader threads drain stderr and stdout while
 * the process runs. Once the process exits, both readers are joined before the output is taken,
 * and the process is destroyed whatever happens.
 */
package com.pelnono.platform.util;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SecureRuntimeExec implements PrivilegedAction    {

        String[] cmd;
    
	static Log log = LogFactory.getLog("com.pelnono.platform.program.actions");
        
        SecureRuntimeExec(String[] cmd)    {
            this.cmd = cmd;
        }
        public Object run()    {
            String result = null;
            Process process = null;
            try    {
                process = Runtime.getRuntime().exec(cmd, Env.getEnv());

                // Get the ErrorStream & InputStream for Runtime.exec()
                StreamReader errSr = new StreamReader(process.getErrorStream(), cmd[0]);
                // Each stream is read on its own thread, so the child cannot stall on a full
                // output pipe while waitFor blocks.
                StreamReader outSr = new StreamReader(process.getInputStream(), cmd[0]);
                errSr.start();
                outSr.start();

                process.waitFor();
                // Joining after waitFor ensures the readers have consumed all output before
                // getResult is asked for it.
                errSr.join();
                outSr.join();
                result = outSr.getResult();
            }
            catch (IOException ioe)    {
                log.error("IOException encountered when executing: " + Arrays.toString(cmd), ioe);
            }
            catch (InterruptedException ie)   {
                // restore the interrupt status for the caller
                Thread.currentThread().interrupt();
                log.error("Interrupted while executing: " + Arrays.toString(cmd), ie);
            }
            finally {
                if (process != null)    {
                    process.destroy();
                }
            }
            // Null when exec fails or the wait is interrupted; those errors are only logged.
            return result;           
        }
       
}
