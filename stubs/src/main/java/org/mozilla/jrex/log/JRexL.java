// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The engine's debug log, written to commons-logging under "org.mozilla.jrex".
 */
public class JRexL {

    private static Log log = LogFactory.getLog("org.mozilla.jrex");

    /**
     * True when debug logging is enabled; callers test it before building a message.
     */
    public static boolean on = log.isDebugEnabled();

    /**
     * Logs a debug message for a class.
     *
     * @param className the class that logs
     * @param message the message
     */
    public static void log(String className, String message) {
        log.debug(className + ": " + message);
    }
}
