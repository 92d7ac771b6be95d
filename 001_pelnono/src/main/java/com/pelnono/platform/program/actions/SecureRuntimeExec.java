/*
 * Runs an external command as a PrivilegedAction and returns its standard output as a string, or
 * null if it cannot be started. The program path goes through Env.padPath and the environment
 * comes from Env.getEnv. Both output streams are drained on their own StreamReader threads, which
 * are joined after the process exits. The finally block destroys any started process.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.StreamReader;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SecureRuntimeExec implements PrivilegedAction {
	String[] cmd;
	static Log log = LogFactory.getLog("com.pelnono.platform.program.actions");
	
	SecureRuntimeExec(String[] cmd) {
		this.cmd = cmd;
	}
	
	public Object run() {
		String result=null;
		Process process = null;
		
		try {
			// Build the command line for the stream readers
			StringBuffer cmdStr = new StringBuffer();
			for (int i = 0; i < cmd.length; i++) {
				// Each argument is followed by a space, so {"ls", "-l"} gives the label "ls -l ".
				cmdStr.append(cmd[i] + " ");
			}
			
			// The program's path is read under the pad root (a copy, so the caller's array stays).
			String[] padCmd = (String[]) cmd.clone();
			padCmd[0] = Env.padPath(padCmd[0]);
			process = Runtime.getRuntime().exec(padCmd, Env.getEnv());
			StreamReader errSr = new StreamReader(process.getErrorStream(), cmdStr.toString());
			StreamReader outSr = new StreamReader(process.getInputStream(), cmdStr.toString());
			
			errSr.start();
			outSr.start();
			// Both readers start before waitFor, so the child does not stall on a full output
			// pipe.
			process.waitFor();
			outSr.join();
			errSr.join();
			// Only the standard output reader's result is returned; the error stream is read but
			// its result is dropped.
			result=outSr.getResult();
		}
		catch (IOException ioe) {
			log.error("IOException encountered when executing: " + Arrays.toString(cmd), ioe);
		}
		catch (InterruptedException ie) {
		}
		
		finally {
			if ( process != null ) {
				process.destroy();
			}
		}
		return result;
	}
	
}
