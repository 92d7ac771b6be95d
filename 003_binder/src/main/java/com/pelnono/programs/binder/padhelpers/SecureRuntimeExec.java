package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.util.Env;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivilegedAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class encapsulates having to wrap a call to Runtime.exec in
 * AccessController.doPrivileged. This class is just a PrivledgedAction
 * implementation whose run method calls Runtime.exec for us and handles any
 * ultimate results.
 */
class SecureRuntimeExec implements PrivilegedAction {
    private static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");

    private String[] cmd;
    private boolean wait;
    private boolean exitStatus = false; // if true, returns an Integer that is the exit status;

    // otherwise, returns result String.

    SecureRuntimeExec(String[] cmd, boolean wait) {
        this.cmd = cmd;
        this.wait = wait;
    }

    SecureRuntimeExec(String[] cmd, boolean wait, boolean exitStatus) {
        this.cmd = cmd;
        this.wait = wait;
        this.exitStatus = exitStatus;
    }

    /**
     * Runs the command. If wait is set, waits for it to finish and keeps its
     * standard output.
     * 
     * @return the exit status as an Integer if exitStatus is set, otherwise
     *         the output String (null if not waited for)
     */
    public Object run() {
        String result = null;
        // The status starts at 1, so when the call does not wait, or exec fails, a caller asking
        // for the exit status sees 1 rather than 0.
        int status = 1;

        try {

            // build the command line for logging
            StringBuffer cmdStr = new StringBuffer();
            // This string is only for logging. Each element gets a trailing space and no quoting,
            // so arguments that contain spaces cannot be told apart in the log.
            for (int i = 0; i < cmd.length; i++) {
                cmdStr.append(cmd[i] + " ");
            }

            log.debug("Calling exec: " + cmdStr.toString());

            // The array form passes each element as one argument, with no shell parsing. The
            // program's path is read under the pad root (a copy, so constant arrays stay as given).
            String[] padCmd = (String[]) cmd.clone();
            padCmd[0] = Env.padPath(padCmd[0]);
            Process process = Runtime.getRuntime().exec(padCmd, Env.getEnv());
            // Both streams are drained by their own threads, started before waitFor, so a child
            // that fills a pipe buffer cannot block. The readers run even when the call does not
            // wait.
            StreamReader outSr = new StreamReader(this,process.getInputStream());
            outSr.start();
            StreamReader errSr = new StreamReader(this,process.getErrorStream());
            errSr.start();

            log.debug("Returned from exec");

            if (wait) {
                status = process.waitFor();  
                // waitFor can return before the pipes are fully read. Joining both readers makes
                // the stdout text complete before it is collected, and stderr is only logged.
                outSr.join();
                errSr.join(); // let's be sure we've read everything
                
                log.debug("process status for " + cmdStr.toString() + " is " + status);

                // set outputstream to be the result...
                result = outSr.getResult();

            }

        } catch (IOException ioe) {
            log.error("IOException encountered when executing: " + this.cmd, ioe);
        } catch (InterruptedException ie) {
        // don't care
        }

        // If an interruption occurs, the result stays null. If exec fails, the status stays 1.
        if (exitStatus) {
            return new Integer(status);
        } else {
            return result;
        }
    }

    /**
     * An inner class to handle requirements that we must either
     * read the entire buffer from the InputStreams we get
     * in process, or we might block forever (i.e., we must continually
     * consume the output buffers until they are closed, and not rely on
     * Process.waitFor to return to avoid deadlocks).
     */
    static class StreamReader extends Thread {
        /**
         * Reads lines using the platform default charset and logs each one. Line endings become
         * "\n", for example output "a\r\nb" is stored as "a\nb\n".
         */
        private InputStream is;
        private StringBuffer result;
        private final SecureRuntimeExec owner;
        
        StreamReader(SecureRuntimeExec owner, InputStream is) {
            this.owner = owner;
            this.is = is;
            result = new StringBuffer();
        }
        
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line=br.readLine())!=null) {
                        log.debug(line);
                        result.append(line + "\n");
                }    
            }
            catch(Exception e) {
                log.error("Error reading from process stream", e);
            }
            // The stream is closed even when reading failed partway.
            try {
                is.close();
            } catch (IOException ioe) {
                log.error("Error closing stream", ioe);
            }                   
        }   
        
        /**
         * This returns complete output only after the thread has finished. Before that it may
         * return partial text.
         */
        public String getResult() {
            return result.toString();
        }
    }

}
