package com.pelnono.platform.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Pepper Security Manager. Logs connection checks before delegating
 * to the Java Security Manager</p>
 */

public class PepperSecurityMgr extends SecurityManager  {
    static Log log = LogFactory.getLog("com.pelnono.platform.process");
    public PepperSecurityMgr() {
    }

    /**
     * All three values are logged, and the check is made against the given context.
     */
    public void checkConnect(String host, int port, Object context) {
        log.debug("checkConnect() with: ");
        log.debug("   host: " + host);
        log.debug("   port: " + port);
        log.debug("   context: " + context);
        super.checkConnect(host, port, context);

    }


}
