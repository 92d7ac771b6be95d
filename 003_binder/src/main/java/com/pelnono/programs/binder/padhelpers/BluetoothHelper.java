/*
 * Drives Bluetooth power control and keyboard scanning and pairing for the binder program. Three
 * actions are registered under fixed keys, and each runs its work inside a progress bar from the
 * GSP. They share two pieces of state: btEnabled, the last known power state, and btMap, which
 * maps device names found by a scan to their raw addresses. A scan must therefore run before a
 * connect, because a connect only works with a name the scan stored. Results go back to the page's
 * JavaScript through the active view's JSObject and to the binder status line.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.bluetooth.BluetoothManager;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.bluetooth.RemoteDevice;

import modelobjects.framework.threads.CancellableThread;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BluetoothHelper {
    static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");
    
    // Keys in the binder messages file for Bluetooth status messages.
    private static final String SCANNING_KYBD_KEY = "Bluetooth.Status.ScanningForBluetooth";
    private static final String CONNECTING_KYBD_KEY = "Bluetooth.Status.ConnectingBluetooth";
    private static final String CONNECTED_KYBD_KEY = "Bluetooth.Status.ConnectionSuccess";
    private static final String FAILED_KYBD_KEY = "Bluetooth.Status.ConnectionFail";
    private static final String POWER_KYBD_KEY = "Bluetooth.Status.PowerBluetooth";
    private static final String NO_KYBD_KEY = "Bluetooth.Status.NoBluetooth";
    private static final String FOUND_KYBD_KEY = "Bluetooth.Status.FoundBluetooth";
    
    /**
     * Keys under which the constructor registers the three actions with the binder.
     */
    public static final String ACTION_KEYBOARD_SCAN = "KeyboardScan";
    public static final String ACTION_KEYBOARD_CONNECT = "KeyboardConnect";
    public static final String ACTION_KEYBOARD_POWER = "KeyboardPower";
    private static final String DISABLE_KEY = "PageBar.Bluetooth.Disable";
    private static final String ENABLE_KEY = "PageBar.Bluetooth.Enable";
    
    /**
     * Page id that doPower compares with the current page to decide whether to update the toggle
     * text.
     */
    private static final String BT_SETTINGS_PAGE = "data/Settings/Bluetooth";
    
    BinderProgram binder;
    
    /**
     * Filled by Scanner with friendly name to raw address, read by keyboardConnectAction; a later
     * scan that finds a device with the same name replaces its address.
     */
    private HashMap btMap = new HashMap();
    boolean btEnabled = true;
    
    public BluetoothHelper(BinderProgram binder) {
        this.binder = binder;

        binder.registerAction(ACTION_KEYBOARD_SCAN, new keyboardScanAction(this));
        binder.registerAction(ACTION_KEYBOARD_CONNECT, new keyboardConnectAction(this));
        binder.registerAction(ACTION_KEYBOARD_POWER, new keyboardPowerAction(this));
        
        // The initial power state comes only from whether this marker file exists at startup;
        // later changes are tracked in btEnabled alone.
        File stateFile = new File(Env.padPath("/var/run/btpower"));
        if(stateFile.exists()) {
            btEnabled = true;
            log.info("Bluetooth is enabled");
        } else {
            btEnabled = false;
            log.info("Bluetooth is disabled");
        }
    }
    
    /**
     * Runs doPower in a progress bar, so each invocation flips the power state.
     */
    static class keyboardPowerAction extends ProgramAbstractAction {
        final BluetoothHelper helper;

        keyboardPowerAction(BluetoothHelper helper) {
            this.helper = helper;
        }
        
        public void actionPerformed(ActionEvent e) {
            helper.binder.getGSP().showProgressBar(new Runnable() {
                public void run() {
                    helper.doPower();
                }
            },helper.binder.getMessage(POWER_KYBD_KEY), true);            
        }
    }
    
    /**
     * Synchronized so the power toggle and btEnabled stay consistent when it is called from the
     * power, scan and connect threads.
     */
    final synchronized void doPower(){
        // The text is the label for the next toggle: if power is on now, it will be off
        // afterwards, so the label offers Enable. This matches getProperty after the flip.
        String text = "";
        if(btEnabled){
            text = binder.getMessage(ENABLE_KEY);
        }else{
            text = binder.getMessage(DISABLE_KEY);
        }

        
        try{
            if(!btEnabled){
                log.info("Turning Bluetooth Power On");
                ExecProcess.exec(new String[]{"/usr/bin/btpower", "on"}, true);
                binder.writeStatus("", true); // Clear the status line.
                btEnabled = true;
            }else{    
                log.info("Turning Bluetooth Power Off");
                ExecProcess.exec(new String[]{"/usr/bin/btpower", "off"});
                binder.writeStatus("", true); // Clear the status line.
                btEnabled = false;
            }
        }catch(Exception e){
            log.error("Bluetooth power control failed", e);    
            return;
        }
        
        // Update the Bluetooth power toggle text if the settings page is showing.
        
        String currentId = binder.getCurrentPage().getId();
        // The setPowerText JavaScript call is made only while the Bluetooth settings page is
        // current; other pages get the new label through getProperty.
        if(currentId.equals(BT_SETTINGS_PAGE)){
            JSObject js = binder.getBrowserContainer().getActiveView().getJSObject();
            String [] arguments = new String[1];
            arguments [0] = text;  
            try{
                js.call("setPowerText", arguments );
            }catch(Exception e){
                log.error("Error calling setPowerText", e);
            }      
        }
    }
    
    /**
     * Looks up the event's name parameter in btMap. It does nothing if the event carries no
     * parameter or the name was not found by a scan.
     */
    static class keyboardConnectAction extends ProgramAbstractAction {
        final BluetoothHelper helper;

        keyboardConnectAction(BluetoothHelper helper) {
            this.helper = helper;
        }
        
        public void actionPerformed(ActionEvent e) {
            if(e instanceof ActionEventWithParams) {
                ActionEventWithParams aep = (ActionEventWithParams)e;
                String btName = aep.getParam();
                final String btAddr = (String)helper.btMap.get(btName);
                
                if(btAddr != null) {
                    helper.binder.getGSP().showProgressBar(new Runnable() {
                        public void run() {
                            try {
                                // Powers on first if needed, since doPower toggles and would
                                // otherwise turn the radio off.
                                if(!helper.btEnabled){
                                    helper.doPower();
                                }
                                // Format the raw address as XX:XX:XX:XX:XX:XX
                                StringBuffer addr = new StringBuffer(btAddr);
                                // Each insert shifts later characters, so the offsets grow by
                                // three. Example: 001122334455 becomes 00:1122334455, then
                                // 00:11:22334455, and finally 00:11:22:33:44:55.
                                addr = addr.insert(2,':');          
                                addr = addr.insert(5,':');          
                                addr = addr.insert(8,':');          
                                addr = addr.insert(11,':');          
                                addr = addr.insert(14,':');          

                                log.info("Connecting to Bluetooth device " + addr.toString());
                                
                                // A zero exit status from hidd is reported as success; any other
                                // status, or an exception, is reported as failure on the status
                                // line.
                                int status = ExecProcess.exec(new String[] {"/usr/bin/hidd", "-c", addr.toString()}, true, true);
                                
                                String result = null;
                                if(status == 0) {
                                    result = helper.binder.getMessage(CONNECTED_KYBD_KEY);
                                } else {
                                    result = helper.binder.getMessage(FAILED_KYBD_KEY);
                                }
                                helper.binder.writeStatus(result, true);
                            } catch(Exception ex) {
                                log.error("Bluetooth keyboard connection failed", ex);
                                helper.binder.writeStatus(helper.binder.getMessage(FAILED_KYBD_KEY), true);
                            }
                        }
                    },helper.binder.getMessage(CONNECTING_KYBD_KEY), true);
                }
            }
        }
    }
    
    /**
     * Starts a cancellable progress-bar scan. The event's parameter names the JavaScript function
     * that receives the found device names.
     */
    static class keyboardScanAction extends ProgramAbstractAction {
        /**
         * Returned by showProgressBar and used by Scanner to set the text shown when the scan
         * thread completes.
         */
        CancellableThread scanThread;
        private final BluetoothHelper helper;

        keyboardScanAction(BluetoothHelper helper) {
            this.helper = helper;
            scanThread = null;            
        }
        
        public void actionPerformed(ActionEvent e) {
            // Without a callback name the results could not be delivered, so the scan is not
            // started.
            if(!(e instanceof ActionEventWithParams)) {
                log.error("No callback function name parameter specified.");
                return;
            }
            ActionEventWithParams aep = (ActionEventWithParams)e;
            String callbackFunction = aep.getParam();
            scanThread = helper.binder.getGSP().showProgressBar(
                                new Scanner(callbackFunction), helper.binder.getMessage(SCANNING_KYBD_KEY), 
                                true, true);            
        }
        
        /**
         * Looks for a single keyboard, so the names passed to the callback hold zero or one entry.
         */
        class Scanner implements Runnable {
            String callbackFunction;
             
            public Scanner(String callbackFunction) {
                this.callbackFunction = callbackFunction;
            }
            
            public void run() {
                try {
                    // Same reason as in the connect action: doPower toggles, so it is only called
                    // while power is off.
                    if(!helper.btEnabled){
                        helper.doPower();
                    }
                    BluetoothManager bm = BluetoothManager.getBTManager();
                    ArrayList names = new ArrayList();
                    RemoteDevice rd = bm.findKeyboard();
                    
                    String name = "N/A";
                    String addr = null;
                    // When no device is found, the callback is not called; only the completion
                    // text changes.
                    if(rd == null) {
                        scanThread.setThreadCompletedText(helper.binder.getMessage(NO_KYBD_KEY));
                        log.debug("No Bluetooth devices found");
                        return;
                    }
                    try {
                        // If reading the name or address throws, the device is not stored and the
                        // callback still receives an empty array.
                        name = rd.getFriendlyName(false);
                        addr = rd.getBluetoothAddress();                
                        helper.btMap.put(name,addr);  
                        names.add(name);
                        log.debug("Found Bluetooth device : " + name);
                        scanThread.setThreadCompletedText(helper.binder.getMessage(FOUND_KYBD_KEY));
                    } catch(Exception ex) {
                        log.error("Could not get Bluetooth device name and/or address", ex);
                    }
                    JSObject js = helper.binder.getBrowserContainer().getActiveView().getJSObject();
                    
                    try {
                        log.debug("Calling Javascript callback funtion");
                        // The names are wrapped in an Object array so that JavaScript gets them as
                        // one array argument.
                        js.call(callbackFunction, new Object[]{names.toArray()});
                    } catch(Exception ex) {
                        log.error("Error calling Javascript callback function", ex);
                    }
                } catch(Exception ex) {
                    log.error("Bluetooth initStack or findKeyboard failed", ex);
                }
            }
        }
    }
    
    /**
     * Returns the power toggle label for the page. For an unknown or null name it returns null,
     * and only the unknown case is logged.
     */
    public String getProperty(String propertyName){
        String property = null;
        if(propertyName != null){
            if(propertyName.equals("BTPowerText")){
                if(btEnabled){
                    property = binder.getMessage(DISABLE_KEY);                    
                }else{
                    property = binder.getMessage(ENABLE_KEY);                    
                }
            }else{
                log.error("getProperty() called with invalid propertyName - " + propertyName);
            }
       }
       return property;
    }
}
