package com.pelnono.platform.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens a file with the default application of the OS.
 */
public class FileOpener
{
    public static int OPEN_SUCCEEDED = 0;

    public static int OPEN_FAILED = 1;

    /**
     * Log for this class.
     */
    static Log log =
            LogFactory.getLog("com.pelnono.platform.util");

    /**
     * Tries to open the given file or folder in the default OS application.
     * Currently the Pad is not supported.
     * 
     * @param pathString string to the file path
     * 
     * @return status
     */
    public static int open(String pathString)
    {
        // The exec runs in a privileged block, so under a security manager it uses this class's
        // permissions rather than those of every caller. run() always returns an Integer, so the
        // cast holds.
        return ((Integer) AccessController
                .doPrivileged(new OpenFilePrivilegedAction(pathString)))
                .intValue();
    }

    /**
     * Opens the file inside a privileged block.
     */
    static final class OpenFilePrivilegedAction implements PrivilegedAction
    {
        private String filePath;

        public OpenFilePrivilegedAction(String filePath)
        {
            this.filePath = filePath;
        }

        /**
         * Windows, Mac and a Linux desktop are tested before the pad, so a pad forced by property on
         * Windows or Mac still opens files. On any other system the call falls through to
         * OPEN_FAILED without logging.
         */
        public Object run()
        {
            try
            {
                Process process = null;
                if (Env.isWindows())
                {
                    // The ".exe" test is case-sensitive, so "A.EXE" is opened through rundll32.
                    if (filePath.endsWith(".exe"))
                    {
                        // Executables are run directly.
                        String[] execCall =
                        { filePath };
                        process = Runtime.getRuntime().exec(execCall);
                    }
                    else
                    {
                        // Other files are opened through the shell with
                        // rundll32, using "\" separators.
                        filePath = filePath.replace('/', '\\');
                        String[] execCall =
                        { "rundll32", "SHELL32.DLL,ShellExec_RunDLL", filePath };
                        process = Runtime.getRuntime().exec(execCall);
                    }
                    if (process != null)
                    {
                        // Wait for the process in the background and release
                        // its resources when it ends.
                        final Process finalProcess = process;
                        // waitFor() blocks, so it runs on its own thread and open() returns at
                        // once. destroy() still runs after an interruption.
                        Thread reaper = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    finalProcess.waitFor();
                                }
                                catch (InterruptedException e)
                                {
                                    // Do nothing
                                }
                                finalProcess.destroy();
                            }
                        }, "FD Reaper");
                        reaper.start();
                    }
                    // Success means the process was started, not that the file was opened.
                    return new Integer(OPEN_SUCCEEDED);
                }
                else if (Env.isMacOS() || (Env.isLinuxOS() && !Env.isPadOS()))
                {
                    // a Linux desktop opens it with the desktop's own opener
                    String[] execCall =
                    { Env.isMacOS() ? "open" : "xdg-open", filePath };
                    process = Runtime.getRuntime().exec(execCall);
                    if (process != null)
                    {
                        // Wait for the process in the background and release
                        // its resources when it ends.
                        final Process finalProcess = process;
                        Thread reaper = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    finalProcess.waitFor();
                                }
                                catch (InterruptedException e)
                                {
                                    // Do nothing
                                }
                                finalProcess.destroy();
                            }
                        }, "FD Reaper");
                        reaper.start();
                    }
                    return new Integer(OPEN_SUCCEEDED);
                }
                else if (Env.isPadOS())
                {
                    // Opening files is not supported on the pad.
                    throw (new Exception(
                            "Should not use FileOpener class on the Pad!!"));
                }
            }
            catch (Exception e)
            {
                // Both the pad exception and any exec failure end up here and are reported as
                // OPEN_FAILED.
                log.error(
                        "Exception while opening file: " + e.getMessage(), e);
            }
            return new Integer(OPEN_FAILED);
        }
    }
}
