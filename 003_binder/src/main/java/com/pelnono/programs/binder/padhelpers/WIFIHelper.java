package com.pelnono.programs.binder.padhelpers;

import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.program.actions.ShowPepperPageAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.wifi.AccessPoint;
import com.pelnono.platform.wifi.KeyHexException;
import com.pelnono.platform.wifi.KeyLengthException;
import com.pelnono.platform.wifi.NetConfig;
import com.pelnono.platform.wifi.NetParams;
import com.pelnono.platform.wifi.WiFiConnectionListener;
import com.pelnono.platform.wifi.WiFiControl;
import com.pelnono.platform.wifi.WiFiEvent;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Utility class for WIFI-related functionality
 */
public class WIFIHelper implements WiFiConnectionListener
{
    static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");
   
    private static final String DIALOG_CANCEL              = "Dialog.Cancel";
    private static final String DIALOG_OK                  = "Dialog.OK";
    private static final String BAD_AP_ADHOC_KEY           = "Wifi.Message.BadAPAdhoc";
    private static final String BAD_AP_SECURE_KEY          = "Wifi.Message.BadAPSecure";
    private static final String BAD_WEP_KEY_LEN_KEY        = "Wifi.Message.BadWEPKeyLen";
    private static final String BAD_WPA_KEY_LEN_KEY        = "Wifi.Message.BadWPAKeyLen";
    private static final String BAD_KEY_HEX_KEY            = "Wifi.Message.BadKeyHex";
    private static final String DELETE_NOT_ALLOWED_KEY     = "Wifi.Message.DeleteNotAllowed";
    private static final String DISCONNECT_DIALOG_KEY      = "Wifi.Message.Disconnect";
    private static final String DISCONNECT_TITLE_KEY       = "DisconnectDialog.Title";
    private static final String KEY_REQUIRED_KEY           = "Wifi.Message.KeyRequired";
    private static final String NETWORK_EXISTS_KEY         = "Wifi.Message.NetworkExists";
    private static final String POWER_OFF_KEY              = "Wifi.Message.PowerOff";
    private static final String COULD_NOT_ASSOC            = "Wifi.Message.CouldNotAssociate";
    private static final String AP_NOT_AVAILABLE           = "Wifi.Message.APNotAvailable";
    private static final String AP_NOT_SAVED               = "Wifi.Message.APNotSaved";
    private static final String SHOWWIFI_KEY               = "Wifi.Label.ShowWifi";
    private static final String WPA2_INVALID_KEY           = "Wifi.Message.WPA2";
    private static final String WPA2_TITLE_KEY             = "Wifi.Title.WPA2";
    
    private static final String CONNECT_CANCELLED          = "Wifi.Status.ConnectCancelled";
    private static final String AUTOCONNECT_OFF_KEY        = "Wifi.Status.AutoConnectOff";
    private static final String DIALOG_TITLE_KEY           = "Wifi.Status.DialogTitle";
    private static final String AP_FAILED_KEY              = "Wifi.Status.APFailed";
    private static final String AP_TIMEOUT_KEY             = "Wifi.Status.APTimeout";
    private static final String CONNECTING_KEY             = "Wifi.Status.Connecting";
    private static final String FOUND_ACCESS_POINTS_KEY    = "Wifi.Status.FoundAccessPoints";
    private static final String IP_TIMEOUT_KEY             = "Wifi.Status.IPTimeout";
    private static final String IP_TIMEOUTQUIT_KEY         = "Wifi.Status.IPTimeoutQuit";
    private static final String IP_WAIT_KEY                = "Wifi.Status.IPWait";
    private static final String POWERED_OFF_KEY            = "Wifi.Status.PowerOff";
    private static final String POWERED_ON_KEY             = "Wifi.Status.PowerOn";
    private static final String SCANNING_KEY               = "Wifi.Status.Scanning";
    private static final String SCANNING_FOR_ACCESS_POINTS_KEY = "Wifi.Status.ScanningForAccessPoints";
    private static final String WIFI_CONNECTED_KEY         = "Wifi.Status.Connected";
    private static final String WIFI_DISCONNECTED_KEY      = "Wifi.Status.Disconnected";
    private static final String NO_ESSID_KEY               = "Wifi.Message.NoESSID";
    private static final String DISABLE_AUTO_KEY           = "PageBar.WiFi.DisableAuto";
    private static final String ENABLE_AUTO_KEY            = "PageBar.WiFi.EnableAuto";
    private static final String DISABLE_WIFI_KEY           = "PageBar.WiFi.Disable";
    private static final String ENABLE_WIFI_KEY            = "PageBar.WiFi.Enable";
     
    private static final String ACTION_ADD              = "WiFiAdd";
    private static final String ACTION_AUTO             = "WiFiAuto";
    private static final String ACTION_CLEAR_NETS       = "WiFiClearNets";
    private static final String ACTION_CONNECT          = "WiFiConnect";
    private static final String ACTION_DELETE           = "WiFiDelete";
    private static final String ACTION_INIT             = "WiFiInit";
    private static final String ACTION_NETWORK          = "WiFiNetwork";
    private static final String ACTION_POWER            = "WiFiPower";
    private static final String ACTION_RESTART_AUTO     = "WiFiRestartAuto";
    private static final String ACTION_SCAN             = "WiFiScan";
    private static final String ACTION_STOP_AUTO        = "WiFiStopAuto";
    private static final String CONNECT_CALLBACK        = "connectCallback";
    /**
     * Stands for "no BSSID". addNetwork treats it like a missing one.
     */
    private static final String DEFAULT_BSSID           = "00:00:00:00:00:00";
    private static final String EMPTY_STRING            = "";
    private static final String PROC_WIRELESS           = Env.padPath("/proc/net/wireless");
    /**
     * An address equal to this is treated as no address at all.
     */
    private static final String NO_IP_ADDRESS           = "0.0.0.0";
    private static final String SHARED_KEY              = "shared";
    /**
     * This is the tray object's id, used again to replace its icon.
     */
    private static final String SIGNAL_ICON             = "WIFI";
  
    private static WIFIHelper wifi = null;
    
    /** indicates if wifi is enabled */
    private boolean wifiEnabled = true;
  
    BinderProgram binder;
    NetworkSettings nsp = null;

    private WebBrowserContainer container = null;
    private WiFiControl wifiControl = null;
    
    /** indicates if wifi is connected */
    private boolean connected = false;
    private IPAddressHelper ipAddressHelper = null;
    private SignalStrengthHelper signalHelper = null;
    /**
     * This is zeroed by setConnected and setDisconnected, so only polls in a row count.
     */
    private int noIpCount = 0; // number of times signal thread detected no IP address
    private AccessPoint currentAp = null;
    private AccessPoint lastAp = null;
    private WIFIAutoConnect autoConnect = null;
    boolean autoConnectEnabled = true; // auto-rejoin networks
    private Thread autoConnectThread = null;

    /**
     * While this thread is alive, a connect attempt is running, and status messages go to its
     * progress dialog.
     */
    private CancellableThread connectActionThread = null;
    
    NetConfig netConfig = null;
  
    // set when a connection attempt has been cancelled
    private boolean connectCancelled = false;
  
    
    /** all available networks for connect-GUI */
    private Map availNetsMap = null;
    
    /** all saved networks */
    private Map savedNetsMap = null;
  
    /** all networks captured during last scan */
    private AccessPoint[] scanNets = null;

    WifiMenu popup = null;

    private ImageIcon noSignalIcon = null;

    /**
     * Private constructor - allows only one GUI, i.e., singleton class.
     * 
     * @param binder BinderProgram instance
     */
    private WIFIHelper(BinderProgram binder)
        throws Exception
    {
        this.binder = binder;
        netConfig = NetConfig.getInstance();
        wifiControl = WiFiControl.getInstance();
        // The actions are registered first. addNetwork and ConnectAPAction fetch ConnectAction
        // back by ACTION_CONNECT and cast it.
        initWifiActions();
        nsp = new NetworkSettings(binder);
        container = binder.getBrowserContainer();
        // This starts empty so the updateAvailableNets call below has no scan to merge.
        // availNetsMap then holds only the saved networks that don't broadcast an ESSID.
        scanNets = new AccessPoint[0]; // init scanNets
 
        // if the hwaddr has changed, store the new one
        String hwAddress = this.netConfig.getHwAddress();
        String savedHwAddress = this.nsp.getHWAddress();
        if (savedHwAddress.equals(EMPTY_STRING) == true ||
                savedHwAddress.equals(hwAddress) == false)
        {
            this.nsp.setHWAddress(hwAddress);
        }
        // This reads the saved networks into savedNetsMap. It must come before anything that looks
        // up saved networks, including the auto-connect started below.
        updateAvailableNets(true);
        
        // This must run before SignalStrengthHelper is created, because that helper copies
        // noSignalIcon when it is constructed.
        noSignalIcon = new ImageIcon(binder.getClass().getResource("/design/images/no_signal.png"));

        SystemTrayObject trayObject = new SystemTrayObject(SIGNAL_ICON, "", noSignalIcon);
        binder.getSystemTray().add(trayObject);
      
        signalHelper = new SignalStrengthHelper();
        Thread t = new Thread(signalHelper);
        t.start();
     
        // Set the enable / disable state of Wi-Fi, and turn on autoconnect
        autoConnectEnabled = nsp.getAutoConnect();
        if ( !nsp.getEnabled() )
        {
            // false means the disabled state, which was already read from the settings, is not
            // written again.
            stopWiFi(false);
        }
        else if (autoConnectEnabled)
        {
            startAutoConnect(true);
        }
        
        // The popup is built last. Until then updateAvailableNets skips its menu refresh because
        // popup is null.
        popup = new WifiMenu(this);
        trayObject.setMenu(popup);
    }

    /**
     * Display WiFi specific status.  
     * 
     * While a connect action is running the message goes to the progress 
     *  dialog, otherwise to the binder status.
     * 
     * @param message      message to display
     * @param now          if true, puts message in TextField and component immediately
     * @param isTransient  should this message over-ride a message from another source?
     */
    void writeStatus(String message, boolean now, boolean isTransient)
    {
        if (connectActionThread != null && connectActionThread.isAlive())
        {   
            ProgressDialog dialog = binder.getProgressDialog();
            if (dialog != null)
                dialog.setStatusMessage(message);
        } else {
            binder.writeStatus(message, now, isTransient);
        }
    }

    /**
     * Scan for access points on Binder's GUI.
     * 
     * @param updateStatus should binder scannning message be displayed
     */
    synchronized void accessPointScan(boolean updateStatus)
    {
        log.debug("in accessPointScan");
        List errorMessages = null;
        if (updateStatus)
            binder.writeStatus(binder.getMessage(SCANNING_FOR_ACCESS_POINTS_KEY), false, false);
      
        scanNets = wifiControl.scan(null, 10);
        errorMessages = updateAvailableNets(false);
      
        if (updateStatus)
            binder.writeStatus("", false);

        log.info("scan returned... - " + scanNets.length);
        
        // if the current page is NetworkSettings, refresh the list
        if ((nsp.onNetworkSettingsPage() == true))
        {
            populateWiFiPage(errorMessages);
        }
    }

    /**
     * Add a network to the saved network list.  This is called from the
     * AddAction
     * 
     * @param ap AccessPoint object network identified reachable information
     * @param connect should the network be attempted immediately?
     * @throws AddNetException
     * @throws NetworkExistsException
     */
    synchronized void addNetwork(AccessPoint ap, boolean connect)
        throws AddNetException, NetworkExistsException, NonUniqueNetException
    {
        String essid = ap.getESSID();
        String bssid = ap.getBSSID();
        AccessPoint savedAp = null;
        String savedNetsKey = null;
        
        // Every network added here is marked as not broadcasting. That is what keeps it in
        // availNetsMap between scans through the hidden-network pass of updateAvailableNets.
        ap.setBroadcastESSID(false);
        // A usable BSSID has 17 characters, in the "xx:xx:xx:xx:xx:xx" form of DEFAULT_BSSID.
        // Anything else is treated as an ESSID-only entry and stored under its ESSID.
        if ( (bssid == null) || (bssid.length() != 17) )
        {
            // no valid BSSID, only an ESSID was given, check if there
            //  is a saved network with this ESSID
            
            if (availNetExists(essid) == true)
                throw new NonUniqueNetException("A network with ESSID: " + essid + " exists in availNets.");
            
            try {
                
                savedAp = lookupSavedByESSID(essid);
            } catch (MultipleResultsException e) {
                
                // more than one network with same ESSID in saved list
                throw new NonUniqueNetException("A network with ESSID: " + essid + " exists in savedNets.");
            }
            
            // check if we found one, check if network is same point as new one.
            if (savedAp != null) 
            {
                // A saved broadcasting network with this ESSID and a real BSSID is reported as
                // NetworkExistsException carrying that BSSID. With no BSSID or the default one, it
                // counts as a duplicate ESSID.
                if (savedAp.getBroadcastESSID() == true) 
                {
                    
                    String savedBSSID = savedAp.getBSSID();
                    
                    if ( (savedBSSID != null) && 
                            (savedBSSID.length() == 17) &&
                            (savedBSSID.equals(DEFAULT_BSSID) != true))
                    {
                        String message = binder.getMessage(NETWORK_EXISTS_KEY);
                        throw new NetworkExistsException(message, savedBSSID);
                    }
                    else { // ESSID is already used by another saved BSSID

                        throw new NonUniqueNetException ("A network with ESSID: " + essid + " exists in savedNets.");
                    }
                }
                else { // manual net with same ESSID already saved
                    
                    log.error("addNetwork() lookupSavedByESSID() - manual net found; availNetExists should've found.");
                    throw new NonUniqueNetException ("A network with ESSID: " + essid + " exists in availNets.");
                }
            }
            savedNetsKey = essid;
        }
        else
        {
            savedAp = lookupAccessPoint(bssid);
            if ( (savedAp != null) && (savedAp.getBroadcastESSID() == true) )
            {
                // we found an AP in the available networks with this BSSID
                throw new AddNetException("A network found on the last scan has this BSSID: " + bssid);
            }
            savedAp = lookupSavedAccessPoint(bssid);
            if (savedAp != null)
            {
                // An existing saved entry is updated in place: ESSID, missing BSSID, broadcast
                // flag and signal. The new key is copied only if the security type differs. In
                // this case no connection is attempted, even when connect is true.
                updateNetwork(savedAp, ap, false, true);
                nsp.updateNetwork(savedAp, false);

                populateWiFiPage(null, bssid);
                return;
            }
            savedNetsKey = bssid;
        }
        log.debug("AddNet: AP is OK, adding essid:" + essid + " bssid: " + ap.getBSSID());
        
        // This is stored in the settings before the in-memory map, and availNets is rebuilt
        // afterwards so the new entry appears in the list and the menu.
        nsp.addNetwork(ap, true, true);
        
        log.debug("AddNet: adding AP to savedNetsMap; key: " + savedNetsKey);
        savedNetsMap.put(savedNetsKey, ap);
        
        // make certain the new device is added to availNets
        List errorMessages = updateAvailableNets(false);
      
        // connect if necessary
        if (connect == true)
        {
            // The page button is disabled before doConnect. doConnect and its failure paths turn
            // it back on.
            enableConnectButton(false);
            ConnectAction cAction = (ConnectAction)binder.getAction(ACTION_CONNECT);
            cAction.doConnect(ap);
        }
        populateWiFiPage(errorMessages, savedNetsKey);
    }

    /**
     * Disconnect, then attempt an association to the given access point.
     *  If the association times out, the Javascript callback is called
     *  with the timeout message.
     * 
     * @param js Javascript object, may be null
     * @param callback name of the Javascript callback function
     * @param ap AccessPoint object with network reachable information
     */
    synchronized int associate(JSObject js, String callback, AccessPoint ap)
    {
        // 0 means no association. It is also returned when WiFiControl throws, and in that case no
        // callback is made.
        int state = 0; // default - couldn't associate
        String error = null;
        
        log.debug("associate called for access point - " + ap.getESSID());
        // A cancel left over from an earlier attempt must not abort the connect() callback for
        // this one.
        connectCancelled = false; // clear cancel flag for reconnect attempt
        // Dropping the current link first moves currentAp to lastAp and stops DHCP, and passing
        // false keeps auto-connect from restarting in between.
        setDisconnected(false, false);
        try {
            state = wifiControl.associate(ap);
        } catch (Exception e) {
            log.error("Invalid AP passed to WiFiControl.associate - "+ap);
            return state;
        }
        log.debug("associate returned... - " + state);
        
        if (js != null)
        {
            String[] arguments = new String[1];
            
            // The JavaScript callback is called only on failure. A success is reported later
            // through the connect() event.
            if (state == 0)
            {
                error = binder.getMessage(AP_TIMEOUT_KEY);
                arguments[0] = error;
              
                try {
                    log.debug("Calling Javascript callback function");
                    js.call(callback, arguments);
                } catch (Exception e) {
                    log.error("Error calling Javascript callback function", e);
                }
            }
        }
        return state;
    }

    /**
     * Used to determine if AutoConnect is running.  Once power is turned off to 
     *  the card, all auto-connect actions are cancelled.
     */
    synchronized boolean autoConnectRunning()
    {
        return autoConnect != null;
    }
  
    /**
     * Clear all networks for the connect GUI and saved networks.  This is 
     *  called from the ClearNetsAction.  Must be used with CARE!
     */
    synchronized void clearNetworks()
    {
        // if the connect button thread is still running, cancel it
        if (connectActionThread != null && connectActionThread.isAlive())
        {
            // The connect thread is stopped first so its progress dialog closes with the
            // powered-off text before networks are removed.
            connectActionThread.setThreadCompletedText(binder.getMessage(POWERED_OFF_KEY));
            ((ConnectActionRunner)connectActionThread.getInnerRunnable()).stop();
        }
        
        // stop any helpers
        stopAutoConnect();
        stopIPHelper(); // in case connecting on an open net with no IP
        // false keeps auto-connect from restarting while the networks are being cleared.
        doDisconnect(false);
        nsp.deleteNetworks(); // clear all saved nets
        
        // initialize all data structures
        scanNets = new AccessPoint[0];
        availNetsMap = new HashMap();
        savedNetsMap = new HashMap();
        currentAp = null;
        
        if ( nsp.onNetworkSettingsPage() )
        {
            populateWiFiPage(null);
        }
    }

    /**
     * Clear a saved network.  This is called from the DeleteAction.
     * 
     * @param ap AccessPoint object with network reachable information
     * @param disconnect should we should disconnect first?
     */
    synchronized void clearSavedNetwork(AccessPoint ap, boolean disconnect)
    {
        String key = null;
      
        nsp.deleteSavedNetwork(ap);
        key = ap.getBSSID();
        // The key is tried in the same order lookupSavedAccessPoint uses, BSSID first and then the
        // old id, which covers hidden networks saved before their BSSID was known.
        if (savedNetsMap.remove(key) == null)
        {
            key = ap.getOldId();
            if (savedNetsMap.remove(key) == null)
            {
                log.error("clearSavedNetwork() AP not found in savedNetsMap; essid:" +
                        ap.getESSID() + "; bssid: " + ap.getBSSID());
            }
            else {
                
                log.debug("clearSavedNetwork() removed from savedNets using key: " + key);
            }
        }
        else {
            
            log.debug("clearSavedNetwork() removed from savedNets using key: " + key);
        }
        // availNets is rebuilt so that a removed hidden network drops out of the list. A
        // broadcasting one stays for as long as it is in the last scan.
        updateAvailableNets(false);
        if (disconnect == true)
            doDisconnect(false);
      
        // if the current page is NetworkSetting, refresh the list
        if ( nsp.onNetworkSettingsPage() )
        {
            populateWiFiPage(null);
        }
    }

    private synchronized void updateNetMaps(String netsMapKey, AccessPoint ap)
    {
        // Once the BSSID is known, getId() gives the new key. The saved map is moved to the new
        // key only if it used the old one.
        String id = ap.getId();
        
        log.debug("Switching keys for currrentAp: old key: " + netsMapKey + "; new key: " + id);
        availNetsMap.remove(netsMapKey);
        availNetsMap.put(id, ap);
        if (savedNetsMap.containsKey(netsMapKey) == true)
        {
            savedNetsMap.remove(netsMapKey);
            savedNetsMap.put(id, ap);
        }
    }

    /**
     * This is the callback the Keeper makes into
     *  the Binder once connected to an access point.  This method will set
     *  currentAp (the network associated with the current wifi) and attempt 
     *  to DHCP to the given network if not set with manual IP address.
     * 
     * @param event WiFiEvent
     */
    public synchronized void connect(WiFiEvent event)
    {
        List errors = null;
        NetParams netParams = null;
        AccessPoint ap = event.getAccessPoint();
        String essid = ap.getESSID();
        String bssid = ap.getBSSID();
        String errorMsg = null;
        
        log.debug("connect() called for - " + ap);
        // lastAp is updated only when there was a current network, so an empty currentAp never
        // overwrites it.
        if (currentAp != null)
            lastAp = currentAp;
        
        currentAp = lookupAccessPoint(bssid);
        if (currentAp == null)
        {
            log.debug("connect() currentAp not found by bssid...");
            String netsMapKey = ap.getOldId();
            
            // A hidden network saved before its BSSID was known is found by its old id. It then
            // gets the BSSID and is moved to the new key in both maps.
            currentAp = lookupAccessPoint(netsMapKey);
            if (currentAp == null)
            {
                // a scanned network is listed under its id (ESSID and security)
                netsMapKey = ap.getId();
                currentAp = lookupAccessPoint(netsMapKey);
            }
            if (currentAp== null)
            {
                log.error("No AP associated with ConnectEvent; essid - " +
                        essid + "; key: " + netsMapKey);
                return;
            }
            currentAp.setBSSID(bssid);
            updateNetMaps(netsMapKey, currentAp);
        }

        // did user cancel the connection??
        if (connectCancelled == true)
        {
            // connectCancelled is set by ConnectActionRunner on the progress thread. This first
            // check catches a cancel that arrived before the association event.
            log.debug("in connect(), cancel detected so returning");
            doCancelCleanup(essid);
            return;
        }
      
        // if the net was static IP, configure accordingly
        netParams = currentAp.getNetParams();
        if (netParams != null)
        {
            log.debug("configuring manual IP params here...");
            errorMsg = netConfig.configureNetwork(netParams);
            if (errorMsg != null)
            {
                errors = new ArrayList();
                errors.add(errorMsg);
            }
        } else {

            // A running client is restarted so the address comes from the newly associated
            // network.
            if (DHCPHelper.clientRunning() == false)
            {
                log.debug("pump not running, starting now....");

                DHCPHelper.startClient();
            }
            else {

                log.debug("pump is running, re-starting interface...");

                DHCPHelper.stopClient(false);
                DHCPHelper.startClient();
            }
        }

        if (connectCancelled == true)
        {
            // This is checked again because configuring static addresses or restarting the DHCP
            // client can take a while, and the user may cancel during it.
            log.debug("in connect() 2, cancel detected so returning");
            doCancelCleanup(essid);
            return;
        }
        
        String ipaddr = netConfig.getIPAddress();
        if ( (ipaddr != null) && (ipaddr.trim().equals(NO_IP_ADDRESS) != true) )
        {
            setConnected(ipaddr, essid);
            if (connectActionThread != null && connectActionThread.isAlive())
            {
                connectActionThread.setThreadCompletedText(binder.getMessage(WIFI_CONNECTED_KEY, essid));
                ((ConnectActionRunner)connectActionThread.getInnerRunnable()).stop();
            }
        }
        else { // launch IP address helper thread, and write message to screen
            
            log.debug("no ip address yet, launching IPAddressHelper thread.");
            writeStatus(binder.getMessage(IP_WAIT_KEY, essid), false, false);
            // Waits up to 40 one-second checks. The timeout message shows at the 20th check, about
            // 20 s, and the attempt is cleaned up at the 40th, about 40 s.
            ipAddressHelper = new IPAddressHelper(20, essid);
            Thread t = new Thread(ipAddressHelper);
            t.start();
        }
        if (nsp.onNetworkSettingsPage())
        {
            populateWiFiPage(errors);
        }
    }
  
    /**
     * Callback for scan results. accessPointScan takes the same list from the scan it waits
     * for, so nothing is left to do here.
     */
    public void scanResults(WiFiEvent event)
    {
    }

    /**
     * Callback for the native code's use of the connect failure.
     */
    public synchronized void connectFailed(WiFiEvent event)
    {
        log.debug("ConnectFailed received...");
      
        // While auto-connect runs, the failure only interrupts its thread. The connect dialog and
        // the status line are left alone.
        if (autoConnectRunning() == true)
        {
            autoConnectThread.interrupt();
        }
        else {
            if (connectActionThread != null && connectActionThread.isAlive())
            {
                connectActionThread.setThreadCompletedText(binder.getMessage(AP_FAILED_KEY));
                ((ConnectActionRunner)connectActionThread.getInnerRunnable()).stop();
            }
            else {
                
                binder.writeStatus(binder.getMessage(this.AP_FAILED_KEY), false, false);
            }
        }
    }
  
    /**
     * Callback for the native code's use of the disconnection from the 
     *  access point.  This method is used to keep the wifi Binder browser 
     *  status text up to date.
     */
    public synchronized void disconnect(WiFiEvent event)
    {
        log.debug("WIFI DisconnectEvent received.");
        binder.writeStatus(binder.getMessage(WIFI_DISCONNECTED_KEY), false, false);
        setDisconnected(true, false);
    }

    /** 
     * Used for the pagebar request for current wifi properties 
     */
    public String getProperty(String propertyName)
    {
        String property = null;
      
        if (propertyName != null)
        {
            // Each label names the opposite action. While auto-connect is on, the text offers to
            // disable it, and likewise for the radio. Unknown names and null return null.
            if ( propertyName.equals("wifiAutoText") )
            {
                if ( autoConnectEnabled )
                    property = binder.getMessage(DISABLE_AUTO_KEY);
                else
                    property = binder.getMessage(ENABLE_AUTO_KEY);
            }
            else if ( propertyName.equals("wifiPowerText") )
            {
                if ( wifiEnabled )
                    property = binder.getMessage(DISABLE_WIFI_KEY);
                else
                    property = binder.getMessage(ENABLE_WIFI_KEY);
            }
        }
        return property;
    }
  
    /**
     * Perform a disconnection if connected.
     * 
     * @param autoStart restart auto-connect after disconnecting
     */
    final synchronized void doDisconnect(boolean autoStart)
    {
        // This uses the cached connected flag, without asking WiFiControl. After a restart that
        // has not yet run isConnected(true), nothing is disconnected.
        if ( isConnected() )
        {
            wifiControl.disconnect();
            setDisconnected(autoStart, false);
        }
        return;
    }

    /**
     * Used to enable/disable the Connect button
     */
    void enableConnectButton(boolean state)
    {
        if (nsp.onNetworkSettingsPage())
        {
            JSObject js = container.getActiveView().getJSObject();
    
            try {
                log.debug("calling enableConnectButton js function");

                if (state == true)
                {

                    js.call("enableConnectButton");
                }
                else {

                    js.call("disableConnectButton");
                }
            } catch (Exception ex) {
            
                log.error("Error calling enableConnectButton", ex);
            }
        }
        return;
    }
    
    /**
     * Place cleanup code in a new thread so calling thread can safely exit.
     * 
     * @param essid
     */
    void doCancelCleanup(final String essid)
    {
        log.debug("in doCancelCleanup() calling thread is" + Thread.currentThread());
        
        // Callers such as connect() hold this object's lock. The new thread stops DHCP right away
        // but blocks on the synchronized setDisconnected until the caller returns, so the caller
        // can finish first.
        Thread t = new Thread()
        {
            public void run()
            {
                if (DHCPHelper.clientRunning() == true)
                {
                  log.debug("stopping DHCP client in connect() check 1");

                  DHCPHelper.stopClient(false);
                }  

                String cancelledMessage = binder.getMessage(CONNECT_CANCELLED, essid);
                binder.writeStatus(cancelledMessage, false, false);
                setDisconnected(false, false);
                enableConnectButton(true);
            }
        };
        
        t.start();
    }

    /**
     * Use to display an error dialog.
     * 
     * @param js Javascript object
     * @param errorMsg error message to display
     */
    private void displayError(JSObject js, String errorMsg)
    {
        String[] arguments = new String[1];
      
        arguments[0] = errorMsg;
        // Without a page object, the error goes to the binder status line.
        if (js == null)
        {
            binder.writeStatus(errorMsg);
            return;
        }
        try {
            js.call("setError", arguments);
        } catch (Exception e) {
            log.error("Error calling Javascript callback function", e);
        }
    }

    /** 
     * Return a singleton WIFIHelper object. 
     * 
     * @return WIFIHelper
     */
    public static WIFIHelper getInstance(BinderProgram binder)
    {
        if (wifi == null) {
            
            try {
                
                // If construction throws, wifi stays null. This call returns null and the next
                // call tries again.
                wifi = new WIFIHelper(binder);
            } catch (Exception e) {
                
                log.error("Couldn't create WIFIHelper - ", e);
            }
        }
        return wifi;
    }

    /**
     * Routine to return IP address as current or last active IP
     */
    private String getIPAddress()
    {
        String result = null;
        String ipaddr = null;
        
        ipaddr = netConfig.getIPAddress();
        if ( (ipaddr != null) && (ipaddr.trim().equals(NO_IP_ADDRESS) != true) )
            result = ipaddr;
        
        return result;
    }

    /** 
     * Get useful network properties. 
     * <p>
     * Get the IP, Netmask, DNS nameservers, Gateway IP, domain suffix, &
     *  BroadCast IP address.
     * @param netMapKey        key to find network in availNetsMap
     * @param ap               AccessPoint object - if caller doesn't have netsMapKey
     * 
     * @return String[] with authmode, key and properties
     */
    private String[] getNetProperties(String netMapKey, AccessPoint ap)
    {
        // The layout is 0 ESSID, 1 key, 2 security, 3 auth mode, 4 ip mode, 5 BSSID, 6 signal, 7
        // address, 8 netmask, 9 nameservers, 10 gateway, 11 domains, 12 broadcast. All entries
        // stay empty when no network is found.
        String[] props =  { EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, 
                        EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, 
                        EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING };
        Element network = null;
        String authmode = "open";
        String bssid = DEFAULT_BSSID;
        String essid = EMPTY_STRING;
        String key = EMPTY_STRING;
        String ipaddr = null;
        String security = "open";
        int signal = 0;
        String ipmode = "dhcp";
        String address = EMPTY_STRING;
        String netmask = EMPTY_STRING;
        String nameservers = EMPTY_STRING;
        String gateway = EMPTY_STRING;
        String domains = EMPTY_STRING;
        String broadcast = EMPTY_STRING;
      
        log.debug("getNetProps() called for key: " + netMapKey);
        if ( (ap == null) && (netMapKey != null) )
            ap = lookupAccessPoint(netMapKey);
        
        if (ap != null)
        {
            essid = ap.getESSID();
            bssid = ap.getBSSID();
            // A missing or malformed BSSID is shown as DEFAULT_BSSID.
            if ( (bssid == null) || (bssid.length() != 17) )
                bssid = DEFAULT_BSSID;
          
            key = ap.getKey();
        
            if ( ap.getNetParams() != null )
                ipmode = "manual";
          
            // authmode has only one valid option - shared
            if ( (ap.isWEP() == true) && (ap.isSharedKeyAuth() == true) )
            {
                authmode = SHARED_KEY;
            }

            security = ap.securityToString();
            signal = ap.getSignalStrength();
          
            log.debug("getNetProps() found AP; essid: " + essid + "; bssid: " + bssid + 
                    "; type: " + security + "; sig-str: " + signal);
          
            // For the connected network, live values from netConfig are shown even when static
            // settings are saved. The stored NetParams are used only when this network is not the
            // current one.
            if ( isConnected() && currentAp.equals(ap) )
            {
                ipaddr = netConfig.getIPAddress();
                if ( (ipaddr != null) && (ipaddr.trim().equals(NO_IP_ADDRESS) != true) )
                {
                    address = ipaddr;
                    log.debug("settings props[3] to - " + netConfig.getIPAddress());
                }
                netmask = netConfig.getNetmask();
                nameservers = netConfig.getNameservers();
                domains = netConfig.getSearchDomains();
                gateway = netConfig.getDefaultGateway();
                broadcast = netConfig.getBroadcastAddress();
            }
            else if ( ipmode.equals("manual") ) // we will not have ip, netmask, etc from DHCP
            {
               NetParams netParams = ap.getNetParams();
              
               address = netParams.getAddress();
               domains = netParams.getDomains();
               netmask = netParams.getNetmask();
               nameservers = netParams.getNameservers();
               gateway = netParams.getGateway();
               broadcast = netParams.getBroadcast();
            }
              
            props[0] = essid;
            props[1] = key;
            props[2] = security;
            props[3] = authmode;
            props[4] = ipmode;
            props[5] = bssid;
            // A negative strength is sent as "0".
            if (signal >= 0)
                props[6] = Integer.toString(signal);
            else
                props[6] = "0";
            props[7] = address;
            props[8] = netmask;
            props[9] = nameservers;
            props[10] = gateway;    
            props[11] = domains;
            props[12] = broadcast;
        }
        else if (netMapKey != null) {

            log.error("ap not found; key - " + netMapKey);
        }
        return props;
    }
    
    /**
     * Return array of properties of current network in use by the Keeper.
     * <p>If there is a current AP then return it, otherwise
     *  return first network shown on the connect page, if 
     *  networkIds.length == 0 then return blank properties
     * @param networkIds
     */
    private synchronized String[] getCurrentNetProperties(String[] networkIds)
    {
        String netsMapKey = null;
        
        // When there is no current network and no network IDs, the key is null and every property
        // comes back empty.
        if (currentAp != null)
        {
            netsMapKey = currentAp.getId();
            log.debug("getCurrentNetProps() called, currentAp is - " + netsMapKey);
        }
        else if (networkIds.length > 0)
        {
            netsMapKey = networkIds[0];
            log.debug("getCurrentNetProps() called, no currentAp, 1st net is - " + netsMapKey);
        }
        return getNetProperties(netsMapKey, null);
    }

    /**
     * Mostly just for troubleshooting
     * 
     * @return Map - availNets
     */
    synchronized Map getAvailableNets()
    {
        // This is the live map, not a copy. updateAvailableNets swaps in a new map, so a caller
        // that keeps this reference holds an old snapshot.
        return availNetsMap;
    }

    private void initWifiActions()
    {
        log.debug("Initializing WIFI actions...");
        
        binder.registerAction(ACTION_ADD, new AddAction(this));
        binder.registerAction(ACTION_AUTO, new AutoAction(this));
        binder.registerAction(ACTION_CLEAR_NETS, new ClearNetsAction(this));
        binder.registerAction(ACTION_CONNECT, new ConnectAction(this));
        binder.registerAction(ACTION_DELETE, new DeleteAction(this));
        binder.registerAction(ACTION_NETWORK, new NetworkChangeAction(this));
        binder.registerAction(ACTION_INIT, new InitAction(this));
        binder.registerAction(ACTION_POWER, new PowerAction(this));
        binder.registerAction(ACTION_RESTART_AUTO, new RestartAutoAction(this));
        binder.registerAction(ACTION_SCAN, new ScanAction(this));
        binder.registerAction(ACTION_STOP_AUTO, new StopAutoAction(this));
    }

    /**
     * Simple method to determine if current wifi connection is established. 
     */
    synchronized boolean isConnected()
    {
        return isConnected(false);
    }
    
    /**
     * Simple method to determine if current wifi connection is established, 
     *  or alternatively, if wifiControl reports we are associated to an AP.
     *  
     * @param forceCheck - on startup the set current is not set, allows one
     *   to check if we are really associated with an AP 
     */
    synchronized boolean isConnected(boolean forceCheck)
    {
        boolean result = false;
        
        if (forceCheck == false)
        {
            result = connected;
        } 
        else {
          
            log.debug("isConnected(force) called.");
          
            // state 3 is ASSOCIATED
            if ( wifiControl.getState() == AccessPoint.ASSOCIATED )
            {
                log.debug("wifiControl says status is ASSOCIATED...");

                String bssid = wifiControl.getBSSID().trim();
                String essid = wifiControl.getESSID().trim();
                AccessPoint ap = lookupSavedAccessPoint(bssid);

                if (ap != null)
                {
                    log.debug("found AP essid: " + essid + "; bssid: " + bssid);
                  
                    // currentAp is set whenever the BSSID matches a saved network. connected
                    // becomes true only if an address is also present.
                    currentAp = ap; // point this to the AP in the saved network list
                  
                    // check for an IP address...
                    String ipaddr = netConfig.getIPAddress();
                    if ((ipaddr != null) && (ipaddr.trim().equals(NO_IP_ADDRESS) != true))
                    {
                        log.debug("found ipaddress, setting connected to true!");
                      
                        setConnected(ipaddr, essid);
                        result = true;
                    }
                    else {
                        
                        log.debug ("Keeper has been restarted, already associated to - " + essid + 
                                    "; but no IP address yet.");
                    }
                }
                else { log.error("isConnected() couldn't find AP with bssid: " + bssid); }
            }
        }
        return result;
    }

    /**
     * Simple method to determine if wireless radio is enabled, i.e., 
     *  card is powered on.
     */
    public synchronized boolean isWiFiEnabled()
    {
        return wifiEnabled;
    }

    /**
     * Look for an AccessPoint in availNets, first by BSSID, then by the old
     *  id.  Always returns a reference to the AP, so any changes made to
     *  result will propogate to values in availNets.
     *  
     * @param ap AccessPoint we are looking for
     * @return AccessPoint 
     */
    private synchronized AccessPoint lookupAccessPoint(AccessPoint ap)
    {
        AccessPoint result = null;
        // The BSSID is tried first and then the old id, in the same order as the saved-network
        // lookup, and last the id a scan lists it under.
        String netsMapKey = ap.getBSSID();
            
        result = lookupAccessPoint(netsMapKey);
        if (result == null)
        {
            netsMapKey = ap.getOldId();
            result = lookupAccessPoint(netsMapKey);
        }
        if (result == null)
        {
            netsMapKey = ap.getId();
            result = lookupAccessPoint(netsMapKey);
        }
        if (result == null)
        {
            log.debug("lookupAccessPoint() not found!; netMapKey - " + netsMapKey);
        }
        return result;
    }
    
    /**
     * *WARNING* Only call this if you don't have the AccessPoint object - 
     *  use lookupAccessPoint(AccessPoint ap) whenever possible.
     * 
     * @param netsMapKey hash map key of network in availNets
     * @return AccessPoint
     */
    private synchronized AccessPoint lookupAccessPoint(String netsMapKey)
    {
        return (AccessPoint) availNetsMap.get(netsMapKey);
    }

    /**
     * Finds an access point in the saved networkList.
     * 
     * @param key
     * @return AccessPoint found
     */
    private synchronized AccessPoint lookupSavedAccessPoint(String key)
    {
        return (AccessPoint) savedNetsMap.get(key);
    }

    /**
     * Used to see if a saved network exists with the given ESSID.
     * 
     * @param essid ESSID to match
     * @return AccessPoint in savedNetsMap with ESSID
     */
    private synchronized AccessPoint lookupSavedByESSID(String essid)
        throws MultipleResultsException
    {
        AccessPoint result = null;
        Collection aps = savedNetsMap.values();
        Iterator ait = aps.iterator();
        AccessPoint ap = null;
        String apEssid = null;
      
        // All saved networks are scanned. Null is returned for no match, and the exception is
        // thrown as soon as a second match is found.
        while (ait.hasNext() == true)
        {
            ap = (AccessPoint)ait.next();
            apEssid = ap.getESSID();
            if ( (apEssid != null) && (apEssid.equals(essid) == true) ) 
            {
              
                if (result == null) {

                    result = ap;
                }
                else { // more than one saved network with this ESSID

                  throw new MultipleResultsException(this, ("Multiple networks match ESSID: " + essid));
                }
            }
        }
        return result;
    }

    /**
     * Convert network Map keys to array.  Used to build page when network (BSSID)
     *  and ESSID don't necessarily match.
     * 
     * @param networks Map object storing networks
     * @return String[] keys of Networks
     */
    private String[] makeNetsKeyArray(Map networks)
    {
        Set keys = networks.keySet();
        int numKeys = keys.size();
        String[] result = (String[])keys.toArray(new String[numKeys]);
        
        return result;
    }

    /**
     * Convenience method used for verification of an AP's existence in availNets
     *  by ESSID.  This has to look at ALL networks in availNetsMap.
     * 
     * @param essid
     * @return true if ESSID exists in availNetsMap
     */
    private synchronized boolean availNetExists(String essid)
    {
        Collection aps = availNetsMap.values();
        Iterator ait = aps.iterator();
        AccessPoint ap = null;
        String apEssid = null;
        boolean result = false;
        
        while (ait.hasNext() == true)
        {
            ap = (AccessPoint)ait.next();
            apEssid = ap.getESSID();
            if ( (apEssid != null) && (apEssid.equals(essid) == true) ) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Make an array of ESSIDs of available networks
     */
    private synchronized String[] getAvailESSIDs()
    {
        Set keys = availNetsMap.keySet();
        int num = keys.size();
        Iterator kit = keys.iterator();
        AccessPoint ap = null;
        String[] result = new String[num];
        String key = null;
        int i = 0;
        
        while (kit.hasNext())
        {
            key = (String)kit.next();
            ap = (AccessPoint)availNetsMap.get(key);
            result[i++] = ap.getESSID();
        }
        return result;
    }

    /**
     * Make an array of the keys of available networks.
     */
    private synchronized String[] getAvailMapKeys()
    {
        Set keys = availNetsMap.keySet();
        
        return (String[])keys.toArray(new String[keys.size()]);
    }

    /**
     * Populate the networkparam frame with the current network configuration.
     */
    private void populateNetworkParams()
    {
        JSObject js = container.getActiveView().getJSObject();
        Object[] args = new Object[1];
        String[] params = new String[6];
        
        // set IP address
        String tmp = netConfig.getAddress();
        params[0] = tmp;
        params[1] = netConfig.getNetmask();
        params[2] = netConfig.getNameservers();
        params[3] = netConfig.getDefaultGateway();
        params[4] = netConfig.getSearchDomains();
        params[5] = netConfig.getBroadcastAddress();

        log.debug("populateNetworkParams() ip is " + tmp);
        
        args[0] = params;
      
        try {
          
            js.call("setNetParams", args);
        } catch (Exception ex) {
            log.error("Error calling NetworkSettings page JS.setNetParams()", ex);
        }
        return;
    }

    /**
     * Fill the network list with names of available networks, fill out the 
     *  configuration parameters of the currently connected or first found 
     *  network, and show the first error message if any.
     */
    private synchronized void populateWiFiPage(List errorMessages)
    { populateWiFiPage(errorMessages, null); }
  
    private synchronized void populateWiFiPage(List errorMessages, String netsMapKey)
    {
        // args is 0 names, 1 keys, 2 properties of the requested network, otherwise the current or
        // first one, and 3 the error text, empty when there is none.
        JSObject js = container.getActiveView().getJSObject();
        Map networkMap = null;
        String[] networkNames = null;
        String[] networkIds = null;
        String[] properties = null;
      
        // Both arrays come from the same HashMap and iterate its key set in the same order. The
        // lock is held for the whole call, so no rebuild can run in between, and networkNames[i]
        // pairs with networkIds[i].
        networkNames = getAvailESSIDs();
        networkIds = getAvailMapKeys();
        if (netsMapKey == null)
        {
            log.debug("populateWiFiPage - calling getCurrentNetProps");

            properties = getCurrentNetProperties(networkIds);
        }
        else {

            log.debug("populateWiFiPage - calling getNetProps");
            properties = getNetProperties(netsMapKey, null);
        }
        try {
          
            Object[] args = new Object[4];
            
            args[0] = networkNames;
            args[1] = networkIds;
            args[2] = properties;
            if ((errorMessages != null) && (errorMessages.size() > 0))
            {
                // !!! only the first error will be shown
                args[3] = (String)errorMessages.get(0);
            } else {
                
                args[3] = EMPTY_STRING;
            }
            js.call("setFormElements", args);
        } catch (Exception e) {
            
            log.error("Error calling NetworkSettings page JS.setFormElements()", e);
        }
    }
  
   /**
    * Set the WIFI connection booleans, update gui.
    * 
    * @param ipaddr  - for logging purposes
    * @param essid   - ESSID of the connected network
    */
    synchronized void setConnected(String ipaddr, String essid) 
    { 
      // Only the reference is dropped. The helper thread ends by itself after calling this method.
      if (ipAddressHelper != null)
        ipAddressHelper = null; // we have IP address
      
      binder.writeStatus( binder.getMessage(WIFI_CONNECTED_KEY, essid), false, false );
      
      if ( autoConnectRunning() )
        stopAutoConnect();
      
      log.debug("setConnected(true); ip address is - " + ipaddr);
      
      // if the current page is NetworkSettings, refresh the network params
      if ( nsp.onNetworkSettingsPage() )
      {
        populateNetworkParams();
      }
      
      // if currentAp isn't in saveNetsList, add it...
      // this should handle any case where the AP in avail 
      //  nets is not found in saved networks.... hidden or not
      if (lookupSavedAccessPoint(currentAp) == null)
      {
        log.info("setConnect() adding currentAp to savedNetsMap with key: " + currentAp.getId());
        savedNetsMap.put(currentAp.getId(), currentAp);
      }
      
      nsp.updateNetwork(currentAp, true);

      // set Wifi popup menu... in the Swing thread
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            // setCurrentAP() calls the synchronized isConnected(). It blocks until setConnected
            // returns, and by then connected is already true.
            popup.setCurrentAP();
            }
         }
        );

      if (noIpCount > 0)
        noIpCount = 0; // reset the no ip count
      
      // connected is set last, so anything that reads isConnected() while holding this lock during
      // the steps above still sees false.
      connected = true;  
    }
  
    /**
     * Set the WIFI connection booleans, update browser counters. 
     * 
     * @param autoConnect - restart the autoconnect if we were connected
     * @param reset       - was this call initiated from a reset?
     */
    synchronized void setDisconnected(boolean autoConnect, boolean reset)
    {
        // lastAp always holds the most recent non-null currentAp.
        if (currentAp != null) {

            lastAp = currentAp;
            currentAp = null;
        }
        stopIPHelper(); // just in case somebody forgot about it pending...!
        
        // wipe out existing address config
        netConfig.clearAddress();
        
        signalHelper.displayNoSignal();
        
        // set Wifi popup menu... in the Swing thread, once it is built (see the constructor)
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() { if (popup != null) popup.clearCurrentAP(); }
        });

        if ( DHCPHelper.clientRunning() == true )
          DHCPHelper.stopClient(false);
          
        if (reset == true) {
          
            // On a reset, the running auto-connect thread gets 2 s after being stopped before a
            // new one starts. A new thread is started only while the radio is on.
            if (autoConnectRunning() == true) {
              
                stopAutoConnect();
                
                try { Thread.sleep(2000); } catch (Exception tex) {}
            }
            if (wifiEnabled == true)
                startAutoConnect(false);
            
        } else {
            // Auto-connect restarts only if we were connected, none is running, and the caller
            // asked for it.
            if ( (connected == true) && (autoConnectRunning() == false) && 
                    (autoConnect == true) )
            {
                startAutoConnect(false);
            }
        }
        if (noIpCount > 0)
          noIpCount = 0; // reset the no ip count
      
        // connected is cleared last on purpose. The auto-connect test above must see whether we
        // were connected before this call.
        connected = false;
    }

    /**
     * No-op for now.
     */
    void setPowerSave(boolean enabled)
    {
        log.warn("setPowerSave is a NOOP");
        return;
    }
  
    /**
     * Use in combination with the <TT>isConnected()</TT> method to stop an 
     *  IP Address wait thread.
     */
    synchronized void stopIPHelper()
    {
        if (ipAddressHelper != null) {
        
          ipAddressHelper.stop();
          ipAddressHelper = null;
        }
        return;
    }
    
    /**
     * Start the auto-connect feature.  Used as synchronized method so thread is 
     * queued and won't screw itself.
     * 
     * @param checkConnection if true check current connection, otherwise, rebind
     */
    public synchronized void startAutoConnect(boolean checkConnection)
    {
        // Both the radio flag and the user's auto-connect setting must be on, otherwise nothing
        // starts.
        if ( (wifiEnabled == true) && (autoConnectEnabled == true) ) 
        {    
            log.debug("starting WIFIAutoConnect thread...");
            
            autoConnect = new WIFIAutoConnect(this, binder, checkConnection);
            autoConnectThread = new Thread(autoConnect);
            autoConnectThread.start();
        }
    }

    /**
     * Stop anyAuto-connect daemon that is running.  Used as synchronized method 
     *  so thread is queued and won't screw itself, only one auto connect thread 
     *  at any one time...
     */
    public synchronized void stopAutoConnect()
    {
        log.debug("stopping WIFIAutoConnect thread...");
        
        if (autoConnect != null) {
            
            // The worker is told to stop and its thread is interrupted, so one that is sleeping
            // wakes up. Both references are cleared so autoConnectRunning() reports false.
            autoConnect.stop();
            autoConnect = null;
        }
        
        if (autoConnectThread != null) {
            
            autoConnectThread.interrupt();
            autoConnectThread = null;
        }
    }

    /**
     * Start Wi-Fi services.  Use synchronization 
     *  to keep this from clashing with the stop method
     */
    final synchronized void startWiFi()
    {
        log.debug("starting Wi-Fi");
      
        try {
          
            // The disabled mark is cleared first, so the saved state no longer reads as disabled
            // even if the commands below fail.
            nsp.clearDisabled();
            
            ExecProcess.exec(Pad.INSERT_CARD_CMD, true);
            binder.writeStatus( binder.getMessage(POWERED_ON_KEY), false );
          
            wifiControl.start();
            wifiEnabled = true;
            
            // The card gets 2 s after start before auto-connect tries to associate.
            try { Thread.sleep(2000); } catch(Exception ex){} // wait 2 sec before associating
          
            startAutoConnect(false);
        } catch (Exception e) {
            
            // wifiEnabled is set only after both commands succeed. An earlier exception leaves it
            // unchanged.
            log.error("Exception while executing system call /etc/init.d/wifi start.", e);
        }
    }

    /**
     *  Stops Wi-Fi services.  Use synchronization 
     *   to keep this from clashing with the start method.
     */
    final synchronized void stopWiFi(boolean setDisabled)
    {
        log.debug("stopping Wi-Fi");

        try {
            // if the connect button thread is still running, cancel it
            if (connectActionThread != null && connectActionThread.isAlive())
            {
                connectActionThread.setThreadCompletedText(binder.getMessage(POWERED_OFF_KEY));
                ((ConnectActionRunner)connectActionThread.getInnerRunnable()).stop();
            } else { binder.writeStatus(binder.getMessage(POWERED_OFF_KEY), false, false); }
            ExecProcess.exec(Pad.STOP_WIFI_CMD);
        } catch (Exception e) { 
            
            log.error("Exception while executing system call /etc/init.d/wifi stop.", e);
            // If the stop command fails, this returns with the state untouched and wifiEnabled
            // still true.
            return;
            }
          
            // The flag is cleared before WiFiControl stops, so actions check isWiFiEnabled() and
            // refuse during shutdown.
            wifiEnabled = false; // disables manual commands
            wifiControl.stop();
          
            // stop any helpers
            stopAutoConnect();
            stopIPHelper(); // in case connecting on an open net with no IP
          
            scanNets = new AccessPoint[0]; // clean up
            availNetsMap = new HashMap();
            currentAp = null;
          
            if ( nsp.onNetworkSettingsPage() )
            {
             populateWiFiPage(null);
            }
            setDisconnected(false, false);
          
            // Only a user request persists the disabled state. At startup the caller passes false.
            if (setDisabled)
              nsp.setDisabled();
          }
  
    public synchronized void reset(WiFiEvent event)
    {
        log.debug("WIFI RESET received.");
        binder.writeStatus(binder.getMessage(WIFI_DISCONNECTED_KEY), false, false );
        setDisconnected(false, true);
    }
  
    /**
     * Callback for the native code's use of the timeout conditions.
     */
    public synchronized void timeout(WiFiEvent event)
    {
        log.info("WIFI Timeout received.");
        if (autoConnectRunning() == true)
        {
          autoConnectThread.interrupt();
        } else {
            if (connectActionThread != null && connectActionThread.isAlive())
            {
                connectActionThread.setThreadCompletedText(binder.getMessage(AP_TIMEOUT_KEY));
                ((ConnectActionRunner)connectActionThread.getInnerRunnable()).stop();
            }
            else
            {
                binder.writeStatus(binder.getMessage(AP_TIMEOUT_KEY), false, false );
            }
        }
    }
    
    /**
     * Check if AccessPoint is a saved network.
     */
    private synchronized AccessPoint lookupSavedAccessPoint(AccessPoint ap)
    {
        AccessPoint result = null;
        String bssid = ap.getBSSID();
        
        if ( savedNetsMap.containsKey(bssid) )
            result = (AccessPoint)savedNetsMap.get(bssid);
        else // might be a hidden net, look for the key it was saved with
        {
            String oldId = ap.getOldId();
            if ( savedNetsMap.containsKey(oldId) )
            result = (AccessPoint)savedNetsMap.get(oldId);
        }
        return result;
    }

    /**
     * Rebuild the available networks from the last scan and the
     *  saved networks that don't broadcast their ESSID.
     */
    synchronized List updateAvailableNets(boolean rereadManualNets)
    {
        AccessPoint ap = null;
        AccessPoint ap2 = null;
        List errorMessages = new ArrayList();
        String essid = null;
        
        log.debug("updateAvailableNets() called...");
        
        if (rereadManualNets == true)
        {
            updateSavedNets();
        }
        // The map is replaced rather than cleared, so a map handed out earlier by getAvailableNets
        // stays unchanged.
        availNetsMap = new HashMap();
        
        for (int i=0; i < scanNets.length; i++)
        {
            ap = scanNets[i];
            if (ap != null) {
                
                essid = ap.getESSID();
                ap2 = lookupSavedAccessPoint(ap);
                if (ap2 != null)
                {
                    // A saved network seen in the scan is listed as the saved object, refreshed
                    // from the scan with its broadcast flag untouched. If the security type
                    // changed, its key is cleared.
                    if ( updateNetwork(ap2, ap, true, false) ) {
                    }
                    availNetsMap.put(ap2.getId(), ap2);
                    log.debug("savedAP added to availsNet; key: " + ap2.getId() + 
                                "; essid: " + ap2.getESSID());
                } else if ( (essid != null) && (essid.length() > 0) ){
                    
                    availNetsMap.put(ap.getId(), ap);
                    log.debug("scan AP added to availsNet; key: " + ap.getId() + 
                               "; essid: " + essid);
                }
            }
        }        
        // make certain that all other currently known networks are available for 
        //  joining...
        Collection savedNets = savedNetsMap.values();
        Iterator sit = savedNets.iterator();
        String netKey = null;
        
        while (sit.hasNext())
        {
            ap2 = (AccessPoint)sit.next();
            // Saved networks that don't broadcast can't appear in a scan, so they are always
            // offered. One already listed through its scan entry is not replaced.
            if ( ap2.getBroadcastESSID() == false )
            {
               netKey = ap2.getId();
                
                if ( availNetsMap.containsKey(netKey) == false )
                {
                    availNetsMap.put(netKey, ap2);
                }
            }
        }
        
        // set the popup menu, once again in the Swing thread
        if (popup != null)
        {
          SwingUtilities.invokeLater(
            new Runnable() {
              public void run() {
                popup.updateMenu();
                if ( isConnected() )
                  popup.setCurrentAP();
                }
              }
            );
        }
        return errorMessages;
    }

    private synchronized boolean updateNetwork(AccessPoint dest, AccessPoint src, boolean clearKey,
                                                    boolean updateBcast)
    {
         // The result is true when the ESSID, the BSSID or the security type changed. The signal
         // strength is always copied and does not count as a change.
         boolean result = false;

         // at least update essid and signal strength
         String destESSID = dest.getESSID();
         String srcESSID = src.getESSID();
         
         if ( (srcESSID != null) && (srcESSID.length() > 0) && 
            (srcESSID.equals(destESSID) == false) )
         {
           dest.setESSID(srcESSID);
           log.debug("just updated ESSID to: " + srcESSID + "; from: " + destESSID);
           
           result = true;
         }
         
         String destBSSID = dest.getBSSID();
         String srcBSSID = src.getBSSID();
         // A BSSID is only filled in when missing and is never replaced.
         if ( (destBSSID == null) && (srcBSSID != null) )
         {
            dest.setBSSID(srcBSSID);
            result = true;
         }
         
         if (updateBcast == true)
         {
           boolean srcBcast = src.getBroadcastESSID();
           
           log.debug("src - essid: " + srcESSID + "; bssid: " + srcBSSID + 
                    "; bcast flag is " + srcBcast);
           
           boolean destBcast = dest.getBroadcastESSID();
           
           log.debug("dest - essid: " + destESSID + "; bssid: " + destBSSID +
                    "; bcast flag is " + destBcast);
           
           if (srcBcast != destBcast)
           {
            dest.setBroadcastESSID(srcBcast);
           }  
         }
         dest.setSignalStrength(src.getSignalStrength());
         
         // update AP key type if it changed
         String srcSecurity = src.securityToString();
         String destSecurity = dest.securityToString();
         
         if ( srcSecurity.equals(destSecurity) == false )
         {
           // The flags are cleared before copying so that no combination from the old type is left
           // over.
           dest.setWEP(false);
           dest.setWPA(false);
           dest.setWPA2(false);
          
           dest.setWEP(src.isWEP());
           dest.setWPA(src.isWPA());
           dest.setWPA2(src.isWPA2());
            
           if (clearKey == true) {

             dest.clearKey();
           } else {

              // don't overwrite user entered key!
              String key = src.getKey();
              if ( (key != null) && (key.length() > 0) )
              {
                 try {
                  dest.setKey(key);
                } catch (Exception ke) {
              
                  log.error("UpdateNet() invalid key in src AP; essid:" +
                              srcESSID + "; bssid: " + srcBSSID);
                }
              }
            }
            result = true;
         }
         return result;
    }
    
    /**
     * Update list of networks.
     */
    private synchronized void updateSavedNets()
    {
        log.debug("updateSavedNets called...");
        int len = 0;
        
        // cache a copy of the saved networks Map
        savedNetsMap = nsp.getSavedNetworks();
        
        len = savedNetsMap.size();
        
        if (len <= 0) { log.error("no saved networks!"); }
    }

// ===================== Actions for Binder actionMap===============
  /**
   * Dialog popup for adding network settings.
   */
  private static class AddAction extends ProgramAbstractAction
  {
      private final WIFIHelper helper;

    public AddAction(WIFIHelper helper)
    {
        this.helper = helper;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        log.debug("in AddAction");
      
        // CANNOT ADD WHILE CONNECTING!
        if (helper.connectActionThread != null && helper.connectActionThread.isAlive())
        {
          log.debug("ignoring addAction, connection in progress");
          return;
        }
      
        Object[] args = new Object[1];
      
        JSObject js = helper.container.getActiveView().getJSObject();
 
        // Stop the auto-connect daemon
        if (helper.autoConnectRunning())
            helper.stopAutoConnect();
      
        AddNetworkDialog dialog = new AddNetworkDialog(helper.binder, 
            helper.binder.getGSP().getMainFrame());
          
        dialog.setVisible(true);
        dialog.dispose();
        
        }
  }
  
  static class AutoAction extends ProgramAbstractAction
  {
    final WIFIHelper helper;

    public AutoAction(WIFIHelper helper)
    {
        this.helper = helper;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        log.debug("in AutoAction");
        String autoText = null;
  
        if (helper.connectActionThread != null && helper.connectActionThread.isAlive())
        {
          log.debug("ignoring AutoAction, connection in progress");
          return;
        }
      
        // The label shown afterwards names the next action. Disabling shows the enable text and
        // the other way round.
        if (helper.autoConnectEnabled)
        {
            autoText = helper.binder.getMessage(ENABLE_AUTO_KEY);
            
            // The work runs off the event thread because stopAutoConnect and startAutoConnect wait
            // for this object's lock.
            // The choice is saved (AutoConnectOffTask), so a restart keeps it.
            final Runnable off = new AutoConnectOffTask(this);
            Thread t = new Thread(new Runnable()
            {
              public void run()
            {
              helper.stopAutoConnect();
              off.run();
            }
          });
          t.start();
        }
        else
        {
          autoText = helper.binder.getMessage(DISABLE_AUTO_KEY);
          
          new Thread(new AutoConnectOnTask(this)).start();
        }

      // if currently on NetworkSettings page, set the control text
        if ( helper.nsp.onNetworkSettingsPage() )
        {
          JSObject js = helper.container.getActiveView().getJSObject();
          String[] arguments = new String[1];
          arguments[0] = autoText;
      
          try {
          
            js.call("setAutoText", arguments);
          } catch (Exception ex) {
                
            log.error("Error calling setAutoText", ex);
          }
        }
      }
  }
  
  static class ClearNetsAction extends ProgramAbstractAction
  {
      final WIFIHelper helper;
      
      public ClearNetsAction(WIFIHelper helper) {
          this.helper = helper;
      }
      
      public void actionPerformed(ActionEvent e)
      {
          log.debug("in ClearNetsAction");
          
          // The dialog asks first; its OK clears the networks on the Swing thread.
          SwingUtilities.invokeLater(new ShowClearNetsDialogTask(this));
      }
  }

/**
 * Core connection activity class. 
 * <P>Logic for connecting to an access point.  It handles WEP, WPA and open 
 *  encryption types; WPA2 networks are rejected.
 */
  public static class ConnectAction extends ProgramAbstractAction
  {
      /**
       * These fields are reused across calls to the one registered ConnectAction, so each entry
       * point resets them before use.
       */
      private AccessPoint ap;
      private String[] params;
      private JSObject js;
      private String key;
      
      final WIFIHelper helper;

      public ConnectAction(WIFIHelper helper)
      {
          this.helper = helper;
        
          ap = null;
          params = null;
          js = null;
          key = null;
      }

      public void actionPerformed(ActionEvent ae)
      {
          // test if an action is in progress, if it's still running then return.
          if (helper.connectActionThread != null && helper.connectActionThread.isAlive())
          {   
            log.debug("ConnectAction already in progress so returning..");
            return;
          }
          
          if (! (ae instanceof ActionEventWithParams))
          {   
            log.error("No essid specified");
            helper.binder.writeStatus(helper.binder.getMessage(NO_ESSID_KEY));
            helper.enableConnectButton(true);
            return;
          }

          if (helper.isWiFiEnabled() == false) {
            
              helper.enableConnectButton(true);
              helper.displayError(js, helper.binder.getMessage(POWER_OFF_KEY));
              return;
          }
          
          // wipe references
          ap = null;
          key = null;
          
          js = helper.container.getActiveView().getJSObject();
          params = ((ActionEventWithParams)ae).getParamArray();

          // params comes from the page. 0 is the network key, 1 the key entered, and the rest
          // follows the page's property layout.
          String netsMapKey = params[0];
          key = params[1];
      
          if (connectSetup(netsMapKey) == false)
          {
            return;
          }
          
          // a WPA or WEP ap needs a key
          if ( (ap.isWPA() == true) || (ap.isWEP() == true) )
          {
            if ( (key == null) || (key.length() < 1) )
            {
              helper.enableConnectButton(true);
              helper.displayError(js, helper.binder.getMessage(KEY_REQUIRED_KEY));
              return;
            }
          }
          
          // launch connect deamon thread... controlled by ProgressIndicator...
          helper.connectActionThread =
            helper.binder.getGSP().showProgressBar( 
                                helper.new ConnectActionRunner(js, params, ap), 
                                helper.binder.getMessage(CONNECTING_KEY, ap.getESSID()), 
                                true, 
                                true, 
                                true);
      }
      
      /**
       * Similar to actionPerformed, but allows for public API of WIFIHelper
       * 
       * @param ap AccessPoint object to connect to.
       */
      public void doConnect(AccessPoint ap)
      {
          // test if an action is in progress, if it's still running then return.
          if (helper.connectActionThread != null && helper.connectActionThread.isAlive())
          {   
              log.debug("ConnectAction already in progress so returning..");
              return;
          }
          if (helper.isWiFiEnabled() == false) {
              helper.binder.writeStatus(helper.binder.getMessage(POWER_OFF_KEY));
              helper.enableConnectButton(true);
              return;
          }
          
          // wipe references
          js = null;
          // key is nulled before the dialog so that a null after it means the user gave no key.
          // The dialog sets it through setKey().
          key = null;
          
          this.ap = ap;
          // The saved network's own properties stand in for the page values. They come in the
          // getNetProperties layout, and the IP settings are moved to index 5 as the page sends them.
          params = helper.getNetProperties(null, ap);
          System.arraycopy(params, 7, params, 5, 6);
          
          if (connectSetup(null) == false)
          {
            return;
          }
          // a WPA or WEP ap needs a key, ask the user if none is saved
          if ( (ap.isWPA() == true) || (ap.isWEP() == true) )
          {
              key = ap.getKey();
              if ( (key == null) || (key.length() <= 0) ) {
                  
                  // must get key from user
                  EnterKeyDialog dialog = new EnterKeyDialog(helper.binder, 
                                        helper.binder.getGSP().getMainFrame(),
                                        ap, this);
                  
                 dialog.setVisible(true);
                 dialog.dispose();
                 
                 // key is set by the dialog through setKey()
                 if (key == null) {
                     
                     helper.enableConnectButton(true);
                     return;
                 }
                 else { params[1] = key; } // update key
              }
          }
          
          // launch connect deamon thread... w/ progress bar
          helper.connectActionThread =
              helper.binder.getGSP().showProgressBar( 
                              helper.new ConnectActionRunner(null, params, ap), 
                              helper.binder.getMessage(CONNECTING_KEY, ap.getESSID()), 
                              true, 
                              true, 
                              true);
      }
      
      /**
       * Setup for connecting to a network.
       * <ul>
       * <li>If autoConnect is running, stop it.</li>
       * <li>Get Accesspoint object from network key.</li>
       * <li>Verify we're not joining a WPA2 network.</li>
       * </ul>
       * 
       * @param netsMapKey key under which network properties are stored
       * 
       * @return true if ap found, and not WPA2, false otherwise 
       */
      private boolean connectSetup(String netsMapKey)
      {
          // Auto-connect is stopped first so it can't start another association while this one is
          // being set up.
          if (helper.autoConnectRunning() == true)
              helper.stopAutoConnect();
          
          // lookup the AP if nothing else
          if (ap == null) {
              
              ap = helper.lookupAccessPoint(netsMapKey);
              if (ap == null) {
                  
                  String message = helper.binder.getMessage(AP_NOT_AVAILABLE);
                  
                  helper.enableConnectButton(true);
                  if (js != null) {
                      
                      helper.displayError(js, message);
                  }
                  else { helper.binder.writeStatus(message); }
                  log.error("ConnectAction - can't find network; key: " + netsMapKey);
                  return false;
              }
          }
          // WPA2 networks are always refused here. The notice is shown on the Swing thread.
          if (ap.isWPA2() == true)
          {
            SwingUtilities.invokeLater(
                new Runnable() {
                    
                    public void run() { JOptionPane.showMessageDialog(helper.binder.getGSP().getMainFrame(),
                                    helper.binder.getMessage(WPA2_INVALID_KEY),
                                    helper.binder.getMessage(WPA2_TITLE_KEY), 
                                    JOptionPane.PLAIN_MESSAGE); }
                }
            );
            helper.enableConnectButton(true);
            return false;
          }
          return true;
      }
      
      /**
       * Simple sync method to update key returned from a dialog.
       * 
       * @param key security key for connection
       */
      public void setKey(String key) {
          
          this.key = key;
      }
  }
  // END ConnectAction

  static class DeleteAction extends ProgramAbstractAction
  {
      final WIFIHelper helper;
      
      public DeleteAction(WIFIHelper helper) {
          this.helper = helper;
      }
      
      public void actionPerformed(ActionEvent e) 
      { 
          log.debug("in DeleteAction");
      
          Object[] args = new Object[1];
          String[] params = null;
          JSObject js = helper.container.getActiveView().getJSObject();  
          boolean current = false;
          
          // CANNOT DELETE WHILE CONNECTING TO A NEW DEVICE!
          if (helper.connectActionThread != null && helper.connectActionThread.isAlive())
          {
              log.debug("ignoring deleteAction, connection in progress");
              return;
          }
          
          // The first parameter is the availNets key of the network to delete.
          if ( e instanceof ActionEventWithParams )
          {
              params = ((ActionEventWithParams)e).getParamArray();
          
              if (helper.autoConnectRunning() == true)
                  helper.stopAutoConnect();
              
              String netsMapKey = params[0];
              log.debug("DeleteAction for netsMapKey: " + netsMapKey);
              AccessPoint ap = helper.lookupAccessPoint(netsMapKey);
              AccessPoint ap2 = (ap != null) ? helper.lookupSavedAccessPoint(ap) : null;
              
              if (ap2 == null) {
                  
                  helper.displayError(js, helper.binder.getMessage(AP_NOT_SAVED));
                  return;
              }
              else {
                  
                  log.debug("DeleteAction ap essid: " + ap.getESSID() +
                              " bssid: " + ap.getBSSID());
                  
                  // *CRITICAL SECTION*
                  synchronized(helper) {
                      if (helper.currentAp != null) {
                          
                          log.debug("DeleteAction currentAp essid: " + helper.currentAp.getESSID() +
                                      " bssid: " + helper.currentAp.getBSSID());
                      }
                      if ( (helper.currentAp != null) && (helper.currentAp.equals(ap) == true) ) 
                      {
                          current = true; 
                      }
                  }
                  // END CS *********
                  
                  if (current) {
                      
                      final AccessPoint clearAp = ap;
                      
                      SwingUtilities.invokeLater( new Runnable() {
                          
                          public void run() {
                              
                              int answer = JOptionPane.showConfirmDialog(helper.binder.getGSP().getMainFrame(),
                                      helper.binder.getMessage(DISCONNECT_DIALOG_KEY),
                                      helper.binder.getMessage(DISCONNECT_TITLE_KEY),
                                      JOptionPane.OK_CANCEL_OPTION);
                              
                              if (answer == JOptionPane.OK_OPTION) {
                                  
                                  helper.clearSavedNetwork(clearAp, true);
                              }
                          }
                      });
                  }
                  else {
                      
                      helper.clearSavedNetwork(ap, false);
                  }
              }
          }
          else { log.error("No network specified"); }
      }
  }

  private static class NetworkChangeAction extends ProgramAbstractAction
  {
      private final WIFIHelper helper;
    
    public NetworkChangeAction(WIFIHelper helper)
    {
        this.helper = helper;
    }
    
    public void actionPerformed(ActionEvent ae)
      {
        log.debug("in NetworkChangeAction");
      
        Object[] args = new Object[1];
        JSObject js = helper.container.getActiveView().getJSObject();

        if ( !(ae instanceof ActionEventWithParams) )
        {
            log.error("No parameters given.");
            return;
        }
      
        ActionEventWithParams aep = (ActionEventWithParams)ae;
      
        String[] params = aep.getParamArray();
        String callback = params[0];
        String netKey = params[1];
        
        // Both parameters must be non-empty, otherwise the request is ignored.
        if ( (callback == null) || (callback.length() <= 0) )
        {
            log.error("Callback is null!!");
            return;
        }
        if ( (netKey == null) || (netKey.length() <= 0) )
        {
            log.error("network key is is invalid!!");
            return;
        }
      
        // Stop the auto-connect daemon
        if (helper.autoConnectRunning() == true)
            helper.stopAutoConnect();
        
        args[0] = helper.getNetProperties(netKey, null);
       
        try {
          
            js.call("setNetProperties", args); 
        } catch (Exception e2) {
          
            log.error("Error calling JS.setNetProperties()", e2);
        }
      }
  }

  private static class InitAction extends ProgramAbstractAction
  {
    private final WIFIHelper helper;
      
    public InitAction(WIFIHelper helper) {
        this.helper = helper;
    }
    public void actionPerformed(ActionEvent e)
    {
        log.debug("InitAction.actionPerformed() called.");
        helper.populateWiFiPage(null);
    }
  }
  
  static class PowerAction extends ProgramAbstractAction
  {
    final WIFIHelper helper;

    public PowerAction(WIFIHelper helper) {
        
        this.helper = helper;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        log.debug("in PowerAction");
      
        String enableText = null;
          
        // CANNOT DISABLE WHILE CONNECTING!
        if (helper.connectActionThread != null && helper.connectActionThread.isAlive())
        {
              log.debug("ignoring PowerAction, connection in progress");
              return;
        }
        
        // The label set afterwards names the next action, and the power change itself runs on a
        // separate thread.
        if ( helper.isWiFiEnabled() )
        {
            log.debug("about to call stopWiFi()");
              
            enableText = helper.binder.getMessage(ENABLE_WIFI_KEY);
          
            // the tray menu's enable/disable item follows (StopWiFiTask, StartWiFiTask)
            new Thread(new StopWiFiTask(this)).start();
        }
        else
        {
            log.debug("about to call startWiFi()");

            enableText = helper.binder.getMessage(DISABLE_WIFI_KEY);
          
            new Thread(new StartWiFiTask(this)).start();
        }

      // if currently on NetworkSettings page, set the control text
        if ( helper.nsp.onNetworkSettingsPage() )
        {
          JSObject js = helper.container.getActiveView().getJSObject();
          String[] arguments = new String[1];
          arguments[0] = enableText;
      
          try {
          
            js.call("setPowerText", arguments);
          } catch (Exception ex) {
                
            log.error("Error calling setPowerText", ex);
          }
        }
    }
  }
  
  private static class RestartAutoAction extends ProgramAbstractAction
  {
      private final WIFIHelper helper;
      
    public RestartAutoAction(WIFIHelper helper){
        this.helper = helper;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        log.debug("in RestartAutoAction");
          
        if ( helper.isWiFiEnabled() == false )
          return;
          
        // *CRITICAL SECTION* Check if we're connected OR if AutoConnect is running
        synchronized (this)
        {
          // Auto-connect is started only when neither a connection nor an auto-connect thread
          // exists.
          if ( helper.isConnected() == false )
          {
            if (helper.autoConnectRunning() == false)
              helper.startAutoConnect(false);
          }
        }
        // END CS ****
      }
  }
  
  static class ScanAction extends ProgramAbstractAction
  {
    final WIFIHelper helper;
      
    public ScanAction(WIFIHelper helper)
    {
        this.helper = helper;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        log.debug("in ScanAction");
      
        if (helper.connectActionThread != null && helper.connectActionThread.isAlive())
        {
              log.debug("ignoring scanAction, connection in progress");
              return;
        }
        
        if (helper.isWiFiEnabled() == false) {
            
            JSObject js = helper.container.getActiveView().getJSObject();
            
            helper.displayError(js, helper.binder.getMessage(POWER_OFF_KEY));
            return;
        }
        
        if (helper.autoConnectRunning() == true)
            helper.stopAutoConnect();
        
        // The scan runs under the progress bar, so accessPointScan is told not to write its own
        // scanning status.
        helper.binder.getGSP().showProgressBar( 
                                  new Runnable() {
                                        public void run() { 
                                                    
                                            helper.accessPointScan(false); 
                                        }
                                   }, 
                                   helper.binder.getMessage(SCANNING_KEY), 
                                   true);
      }
  }
  
  private static class StopAutoAction extends ProgramAbstractAction
  {
    private final WIFIHelper helper;
      
    public StopAutoAction(WIFIHelper helper)
    {
        this.helper = helper;
    }
    
   public void actionPerformed(ActionEvent e)
    {
        log.debug("in StopAutoAction");

        if ( helper.isWiFiEnabled() == false )
          return; // wifi is off
          
        helper.stopAutoConnect();
    }
  }

/**
 * Class to update the Binder signal indicator.
 */
    class SignalStrengthHelper implements Runnable
    {
        /**
         * This copies the outer noSignalIcon field when the helper is built. The constructor must
         * load that icon before creating SignalStrengthHelper, or this is null.
         */
        private final ImageIcon noSignal = noSignalIcon;
        private final ImageIcon poorSignal = new ImageIcon
                                        (binder.getClass().getResource("/design/images/wifi-red.png"));
        private final ImageIcon lowSignal = new ImageIcon
                                        (binder.getClass().getResource("/design/images/low_signal.png"));
        private final ImageIcon medSignal = new ImageIcon
                                        (binder.getClass().getResource("/design/images/mid_signal.png"));
        private final ImageIcon fullSignal = new ImageIcon
                                        (binder.getClass().getResource("/design/images/full_signal.png"));
    
        private File procFile = null;
        private int signalQuality = 0;
        /**
         * lowCount counts readings of exactly 0, and poorCount counts readings of 5 or less. Both
         * are reset by any reading above 5.
         */
        private int lowCount = 0; // number of times a zero signal has been read
        private int poorCount = 0; // number of times a poor signal has been read
        
        private ImageIcon lastIcon = null;
    
        public SignalStrengthHelper()
        {
          try {
              procFile = new File(PROC_WIRELESS);
              if (procFile.exists() == false)
                log.error(PROC_WIRELESS + " doesn't exist!");
              else
              {
                if (procFile.canRead() == false)
                  log.error(PROC_WIRELESS + " isn't readable!");
              }
          } catch (Exception ex) { log.error("Error creating " +
                                            PROC_WIRELESS + " reader - ", ex); }
        
          displayNoSignal();
        }

        /**
         * Open Linux "/proc/net/wireless" and store the signal quality value 
         *  of wlan0 in signalQuality.
         */
        void readSignalStats()
        {
            String buffer = null;
            String quality = null;
            BufferedReader in = null;
        
            try {
          
              FileReader fr = new FileReader(procFile);
              in = new BufferedReader(fr);
        
              while ( (buffer = in.readLine()) != null )
              {
                if ( buffer.startsWith(" wlan0:") == false )
                continue;
            
                // 14-16 is the signal quality, this is what we care about.
                quality = buffer.substring(14, 17).trim();
                    try { signalQuality = Integer.parseInt(quality); 
                    } catch (Exception pe) {
            
                        log.error("Invalid signal quality string output by " + PROC_WIRELESS +
                                        "; " + buffer); 
            
                    }
                    break;
                }
              in.close();
            } catch (IOException ei) {
            
                log.error("Couldn't read /proc/net/wireless - ", ei);
            }
        }

        /**
         * Clear out loop counts
         */
        void resetCounts()
        {
            lowCount = 0;
            poorCount = 0;
        }

        /**
         * Read the signal quality from /proc/net/wireless and update the 
         *  signal icon in the system tray.  Disconnects after repeated 
         *  readings of zero signal.
         */
        void updateSignalStrength()
        {
            readSignalStats();
        
            // Bands: 5 or less is low, poor from the fifth such reading in a row; 6 to 10 is low;
            // 11 to 30 is medium; above 30 is full. Any reading above 5 resets both counters. A
            // run of readings of 5 or less never resets them, so a 3 between two zeros does not
            // restart the zero count.
            ImageIcon icon;
            
            // Represent our signal strength categories in GUI terms
            if ( signalQuality <= 5 )
            {
              // Increase the lowCount and disconnect if it reaches MAX value
              if (signalQuality == 0)
              if (++lowCount == 15)
              {
                // This runs on the fifteenth reading of exactly 0 since the last reset. At one
                // reading per 2 s that is about 30 s. The counters then start over, and
                // auto-connect restarts after the disconnect.
                log.error("updateSignalStrength() - disconnect due to poor signal quality.");
                doDisconnect(true); // start the auto-connect after
                resetCounts();
            }
            // increment the poor signal count
            if (++poorCount >= 5)
              icon = poorSignal;
            else
              icon = lowSignal;
            
          }
          else if ( signalQuality <= 10 ) {
            
              icon = lowSignal;
            
              resetCounts();
          }
          else if ( (signalQuality >= 11) && (signalQuality <= 30) ) {
            
            icon = medSignal;
            
            resetCounts();
          }
          else {
            
            icon = fullSignal;
            
            resetCounts();
          }
          // The tray is updated only when the band changes.
          if ( icon.equals(lastIcon) == false )
          {
            lastIcon = icon;
            
            SwingUtilities.invokeLater(
                new Runnable() {
                            
                  public void run() { binder.getSystemTray().setIcon(SIGNAL_ICON, icon); }
                });
              }
        }

        /**
         * If we're not associated, then display the proper, minimal signal 
         *  in the GUI.
         */
        public void displayNoSignal()
        { 
          // The tray is only touched when the icon actually changes. The counters are reset so a
          // later low reading starts counting from zero.
          if (noSignal.equals(lastIcon) == false)
          {
            lastIcon = noSignal;
            resetCounts(); // just in case a low signal happened while decreasing...
            SwingUtilities.invokeLater(
                new Runnable() {
                            
                 public void run() { binder.getSystemTray().setIcon(SIGNAL_ICON, noSignal); }
                });
          }
        }

        public void run()
        {
            String ipaddr = null;
        
            // This polls every 2 s for the life of the program.
            while ( true ) {
            
                ipaddr = netConfig.getIPAddress();
                if ( (ipaddr != null) && (ipaddr.trim().equals(NO_IP_ADDRESS) == true) )
                {
                    // noIpCount grows only while connected and is zeroed by setConnected and
                    // setDisconnected. Three polls 2 s apart with no address, about 6 s, force a
                    // disconnect that restarts auto-connect.
                    if ( (isConnected() == true) && (++noIpCount >= 3) )
                    {
                        log.error("IP address is " + NO_IP_ADDRESS + 
                            ", but isConnected() is 'true'; calling doDisconnect().");

                        doDisconnect(true);
                    }
                    displayNoSignal(); // catches case when DHCP stops changing the ip
                }
                else {
                    
                    if ( isConnected() )
                        updateSignalStrength();
                }
                try { Thread.sleep(2000); } catch (Exception ex) {}
            }
        }
    }
  // END SignalStrengthHelper


    /**
     * Daemon thread to display IP wait time.  After <displayMessageAt>
     *  seconds, the given progress message will be displayed in the GUI.
     */
    class IPAddressHelper implements Runnable
    {
        private boolean stop = false;
        private int displayMessageAt = 0;
    
        private String essid = null;
    
        static final int PROGRESS_TIMEOUT = 40; 
    
        private IPAddressHelper() {}
    
        public IPAddressHelper(int displayMessageAt, String essid)
        {
            this.displayMessageAt = displayMessageAt;
            this.essid = essid;
        }
    
        public void run()
        {
            log.debug("IPAddressHelper starting...");
            String ipaddr = null;
            int sleepCount = 0;
        
            // stop is tested once per second, so an external stop() takes effect within about a
            // second.
            while (!stop) {
            
                ipaddr = netConfig.getIPAddress();
                if ( (ipaddr != null) && (ipaddr.trim().equals(NO_IP_ADDRESS) != true) )
                {
                  // no need to call stop, this thread dies on it's own here!
                  setConnected(ipaddr, essid);
                  if (connectActionThread != null && connectActionThread.isAlive())
                  {
                      connectActionThread.setThreadCompletedText(binder.getMessage(WIFI_CONNECTED_KEY, essid));
                      ((ConnectActionRunner)connectActionThread.getInnerRunnable()).stop();
                  }
                  break;
                }
                else {
                
                    try { Thread.sleep(1000); sleepCount++; } catch (Exception ex) {}
                
                    // but if condition hasn't been met raise the level of messaging
                    if ( stop == false )
                    {
                        if (displayMessageAt == sleepCount)
                        writeStatus( binder.getMessage(IP_TIMEOUT_KEY, essid), false, false );

                        // give up after the time-out
                        if ( stop == false ) {

                            // When the wait times out, stop() closes the connect dialog with the
                            // IP timeout text. The cleanup then disconnects on a separate thread.
                            if (sleepCount == PROGRESS_TIMEOUT)
                            {
                                log.debug("IPAddressHelper timed-out, attempting cleanup");
                                stop();
                                doCancelCleanup(essid);
                                break;
                            }
                        }
                    }
                }
            }
            log.debug("IPAddressHelper terminating...");
        }
    
        public void stop()
        {
            // Stopping this helper also ends a running connect dialog with the IP timeout text.
            stop = true;
            if (connectActionThread != null && connectActionThread.isAlive())
            {
                connectActionThread.setThreadCompletedText(binder.getMessage(IP_TIMEOUTQUIT_KEY, essid));
                ((ConnectActionRunner)connectActionThread.getInnerRunnable()).stop();
            }
        }
    }
    // END IPAddressHelper

    /**
    * Daemon for connect action use along with a ProgressIndicator GUI
    * <P>
    * Update the AP with the given key, auth mode and IP settings, try to 
    *  associate, then wait until the connection finishes or is cancelled.
    */
    class ConnectActionRunner implements Runnable  
    {
    
        private String[] params = null;
        private JSObject js = null;
        private AccessPoint ap = null;
        private boolean stop = false;
    
        public ConnectActionRunner(JSObject js, String[] params, AccessPoint ap)
        {
            this.js = js;
            this.params = params;
            this.ap = ap;
            // The flag is cleared both here and in run(), so a cancel from an earlier attempt
            // can't abort this one.
            connectCancelled = false; // in case we're trying to re-connect after a de-connect...
        }
    
        public void run()
        {
            log.debug("ConnectActionRunner started for " + ap.getESSID());
            connectCancelled = false; // in case we're trying to re-connect after a de-connect...
            stop = false;
            
            boolean apModified = false;
            boolean clearNetParams = false;
            String authmode = null;
            String ipmode = null;
            String key = null;
            String callback = CONNECT_CALLBACK;
            
            key = params[1];
            authmode = params[3];
            ipmode = params[4];
            
            // check the given params against the AccessPoint's current settings
            // and update as necessary...
            if ( (ap.isWPA() == true) || (ap.isWEP() == true) )
            {
              // check for key length here
              String apKey = ap.getKey();
              String error = null;
              
              // The entered key replaces the stored one only when it differs. A length or hex
              // error ends the attempt with the button enabled again.
              if ( (apKey == null) ||
                   (apKey.length() < 1) ||
                   (apKey.equals(key) == false) )
              {
                try {
                  ap.setKey(key);
                  apModified = true;
                } catch (KeyLengthException e) {
                  
                  String message = null;
                  
                  if (ap.isWEP() == true)
                  {
                    message = binder.getMessage(BAD_WEP_KEY_LEN_KEY);
                  } else {

                    message = binder.getMessage(BAD_WPA_KEY_LEN_KEY);
                  }
                  enableConnectButton(true);
                  displayError(js, message);
                  return;
                } catch (KeyHexException e) {
                  
                  enableConnectButton(true);
                  displayError(js, binder.getMessage(BAD_KEY_HEX_KEY));
                  return;
                }
              }
              
              if (ap.isWEP() == true)
              {
                boolean apSharedKeyAuth = ap.isSharedKeyAuth();
                boolean sharedKeyAuth = false;
                
                // Shared-key authentication applies only to WEP. Any auth mode other than
                // SHARED_KEY means open.
                if ( authmode.equals(SHARED_KEY) )
                  sharedKeyAuth = true;
                
                if (apSharedKeyAuth != sharedKeyAuth)
                {
                  ap.setSharedKeyAuth(sharedKeyAuth);
                  apModified = true;
                }
              }
            }
  
            NetParams netParams = null;
            
            // Manual mode builds NetParams from params 5 to 10. Any other mode removes saved
            // static settings so that DHCP is used.
            if ( ipmode.equals("manual") ) 
            {
              apModified = true; // this might not be modified, but get new
                                 // parameters anyway - not big deal
              
              netParams = new NetParams(params[5], params[6], params[7],
                                        params[8], params[9], params[10]);
              ap.setNetParams(netParams);
            }
            else { // check if anything was manually configured...
              
              netParams = ap.getNetParams();
              if (netParams != null)
              {
                apModified = true;
                ap.setNetParams(null);
                netParams = null;
                clearNetParams = true;
              }
            } 
            AccessPoint desiredAP = ap;
            
            int associateState = associate(js, CONNECT_CALLBACK, desiredAP);
            
            if (associateState == 0) {

                // couldn't associate
                enableConnectButton(true); 
                connectActionThread.setThreadCompletedText(binder.getMessage(COULD_NOT_ASSOC, ap.getESSID()));
                return;
            }
            int count = 0;
            boolean showErrorDialog = false;
            String errMsg = EMPTY_STRING;
              
            log.debug("connectActionRunner() starting loop");
            
            // This waits until the user cancels the progress dialog or stop() is called by
            // connect(), a failure, a timeout or the IP helper.
            while (!CancellableThread.isThreadCancelled() && !stop) {
                
                try { Thread.sleep(1000); } catch (Exception ex) { break; }
            }
            if (CancellableThread.isThreadCancelled()) {
                
                // The flag is set so that a connect() event still to come cleans up instead of
                // configuring the network.
                connectCancelled = true;
                log.debug("connectActionRunner was cancelled calling doCancelCleanup()");
                doCancelCleanup(ap.getESSID()); // do clean-up in thread
            }
            enableConnectButton(true);
            log.debug("connectActionRunner() ending loop for " + ap.getESSID() + 
                         " wasCancelled=" + CancellableThread.isThreadCancelled());
        }

        public void stop()
        {
            stop = true;
        }
    }
    // END ConnectActionRunner

    /** 
     * WiFi popup menu w/ currently scanned network mappings.
     */
    static class WifiMenu extends JPopupMenu {
        
        private int aplistIndex; // used to clear AP list
        private JMenuItem enableItem;
        
        private final WIFIHelper helper;
       
        WifiMenu(WIFIHelper helper) {
            
            this.helper = helper;
            
            // -1 means the menu holds no network items, and the tests below skip any work on them.
            aplistIndex = -1; // no APs in the list yet
            enableItem = null;
            makeMenu();
        }
        
        public void makeMenu() { // WifiMenu

            JMenuItem showWifi = new JMenuItem(new ShowPepperPageAction(helper.binder.getPackageId(),
                    helper.binder.getMessage(SHOWWIFI_KEY), "data/Settings/Network", "data/Settings"));
              
            // initialize the enable button's text
            String label;
            
            if (helper.isWiFiEnabled()) {
                
                label = helper.binder.getMessage(DISABLE_WIFI_KEY);
            } else {
                
                label = helper.binder.getMessage(ENABLE_WIFI_KEY);
            }
            
            enableItem = new JMenuItem(helper.binder.getAction(ACTION_POWER));
            enableItem.setText(label);
            
            add(showWifi);
            add(enableItem);
            
            updateMenu();
        }
        
        public void updateMenu() { // WifiMenu
            
            // remove all AP items
            if (aplistIndex > 0) {
                
                // This removes from the last component down to aplistIndex, so the separator goes
                // too. The next call adds a fresh separator when there are networks. Counting down
                // keeps the remaining indexes valid while removing.
                for (int i=getComponentCount()-1; i >= aplistIndex; i--)
                remove(i);
            }
            
            // add each found network
            Map aps = helper.getAvailableNets();
            String[] ids = helper.makeNetsKeyArray(aps);
            AccessPoint ap = null;
            Collection nets = aps.values();
            Iterator netIt = nets.iterator();
            int i = 0;
            
            if (ids.length > 0) {
            
                // if this is first AP in list, add separator
                addSeparator();
                // aplistIndex becomes the separator's position, not the first network's. With
                // "show Wi-Fi" at 0, the power item at 1 and the separator at 2, aplistIndex is 2.
                // The first network item is component 3, and its action carries index 2, which is
                // aplistIndex + 0.
                aplistIndex = getComponentIndex(enableItem) + 1;
                while(netIt.hasNext()) {
                    
                    ap = (AccessPoint)netIt.next();
                    add( new JCheckBoxMenuItem( new ConnectAPAction(helper, ap.getESSID(), 
                                                        aplistIndex + i, ap)) );
                    i++;
                }
            }
            else {
                
                aplistIndex = -1; // reset b/c no APs
            }
        }
        
        public void setWiFiEnable() {
   
            enableItem.setText(helper.binder.getMessage(ENABLE_WIFI_KEY));
        }
        
        public void setWiFiDisable() {
            
            enableItem.setText(helper.binder.getMessage(DISABLE_WIFI_KEY));
        }
        
        public void clearAP(int index) {
            
            JCheckBoxMenuItem mi;
            
            if (aplistIndex > 0) {
                
                // The index given is the action's own index, so index + 1 is the slot of the menu
                // item that carries it. With aplistIndex 2, index 2 selects component 3.
                mi = (JCheckBoxMenuItem)getComponent(index+1);
                mi.setSelected(false);
            }   
        }
        
        public void clearCurrentAP() {
           
            JCheckBoxMenuItem mi;
            
            if (aplistIndex > 0) {
                
                for (int i=aplistIndex+1; i < getComponentCount(); i++) {
                    
                    mi = (JCheckBoxMenuItem)getComponent(i);
                    mi.setSelected(false);
                }
           }
        }
        
        public void setCurrentAP() {
           
            JCheckBoxMenuItem mi;
            ConnectAPAction action;
            AccessPoint ap;
            
            if (aplistIndex > 0 ) {
                
                for (int i=aplistIndex+1; i < getComponentCount(); i++) {
                
                    mi = (JCheckBoxMenuItem)getComponent(i);
                    action = (ConnectAPAction)mi.getAction();
                    ap = action.getAccessPoint();
                    // The check mark follows currentAp and is cleared on every other item.
                    if (helper.isConnected() && helper.currentAp.equals(ap)) {
                        
                        mi.setSelected(true);
                    } else {
                     
                        mi.setSelected(false);
                    }
                }
            }
        }
    }
    // END WifiMenu
    
    /**
     * Class extending AbstractAction to store for - item index and AP 
     * in attempt to initiate an action on selection of a menu item.
     */
    static class ConnectAPAction extends AbstractAction {

        String essid;
        AccessPoint ap;
        int index;
        
        private final WIFIHelper helper;
      
        /**
         * Constructor for AP connect action objects.  Used to dynamically
         *  populate WifiMenu (JPopupMenu)
         * @param helper
         * @param essid
         * @param index
         * @param ap
         */
        ConnectAPAction(WIFIHelper helper, String essid, int index, AccessPoint ap) {
        
            super(essid);
            this.helper = helper;
            this.essid = essid;
            this.index = index;
            this.ap = ap;
        }
  
        public void actionPerformed(ActionEvent ae) {
            
            // #CLEAR the other APs
            helper.popup.clearAP(index);
            helper.enableConnectButton(false);
            
            // Connect to the new AP
            ConnectAction cAction = (ConnectAction)helper.binder.getAction(ACTION_CONNECT);
            cAction.doConnect(ap);
            }
    
        public AccessPoint getAccessPoint() { return ap; }
    }

/**
 * Used if more parameters are discovered when looking up by
 *  ESSID in savedNets.
 */
  static class MultipleResultsException extends Exception
  {
      private final WIFIHelper helper;

        public MultipleResultsException(WIFIHelper helper, String message)
        {
            super(message);
            this.helper = helper;
        }
  }
}
