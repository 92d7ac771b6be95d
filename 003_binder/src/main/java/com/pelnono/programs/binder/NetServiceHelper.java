package com.pelnono.programs.binder;

import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.NetworkEvent;
import com.pelnono.platform.program.NetworkListener;
import com.pelnono.platform.program.NetworkMonitor;
import com.pelnono.platform.server.LocalServer;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.binder.padhelpers.DateTimeHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NetServiceHelper implements all NetworkListener methods into the binder.
 */
public class NetServiceHelper implements NetworkListener {

    static Log log = LogFactory.getLog("com.pelnono.programs.binder");

    // Instance Variables
    //-------------------

    private BinderProgram binderProgram = null;
    private ClientManager clientManager = null;
    private LocalServer localServer = null;
    private NetworkMonitor netMonitor = null;

    //Constructors
    //------------

    /**
     * Registers this helper with the client's network monitor.
     *
     * @param binderProgram Holds the instance of the Binder program that created the NetServiceHelper.
     */
    NetServiceHelper(BinderProgram binderProgram) {
        // Construction registers this object with the network monitor. The local server and
        // monitor are captured once here.
        this.binderProgram = binderProgram;
        clientManager = ClientManager.getInstance();
        localServer = clientManager.getLocalServer();
        netMonitor = clientManager.getNetworkMonitor();
        netMonitor.addNetworkListener(this);
    }

    // NetworkListener Implementation
    //-------------------------------

    /**
     * Specifies what is to be done when a network offline event is received.
     *
     * @param netEvent Holds the instance of the NetworkEvent.
     */
    public void offline(NetworkEvent netEvent) {
        log.info("NetServiceHelper: offline event received.");
        stopNetServices();
    }

    /**
     * Specifies what is to be done when a network online event is received.
     *
     * @param netEvent Holds the instance of the NetworkEvent.
     */
    public void online(NetworkEvent netEvent) {
        log.info("NetServiceHelper: online event received.");
        startNetServices();
        // The update check runs after the local server start attempt, even when that start failed.
        binderProgram.checkUpdates();

        // Only on PadOS is the date/time helper told about the online event.
        if (Env.isPadOS()) {
            // let the date/time helper know the pad is back online
            DateTimeHelper dateHelper = binderProgram.getDateTimeHelper();
            dateHelper.padOnline();
        }
    }

    // Other Methods
    //--------------

    /**
     * Specifies what network services need to be (re)started.
     */
    void startNetServices() {
        log.info("NetServiceHelper.startNetServices() called.");
        // Init runs only when the server is not running, so repeated online events do not start it
        // twice. Init failures are logged and not rethrown.
        if (!localServer.isRunning()) {
            try {
                clientManager.getLocalServer().init();
            } catch (Exception e) {
                // Just log this error.
                log.error("NetServiceHelper: init of LocalServer failed - " + e, e);
            }
        }
    }

    /**
     * Specifies what network services need to be stopped.
     */
    void stopNetServices() {
        log.info("NetServiceHelper.stopNetServices() called.");
        // Shutdown runs only when the server is running, so a second offline event does nothing.
        if (localServer.isRunning())
            localServer.shutdown();
    }
}
