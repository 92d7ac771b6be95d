package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.xml.JDOMUtils;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

public class PowerHelper {
    /**
     * Names under which the constructor registers the four actions with the binder.
     */
    private static final String ACTION_POWER_LCD   = "SetLCD";
    private static final String ACTION_POWER_SLEEP = "SetSleep";
    private static final String ACTION_POWER_WIFI = "SetWiFiPS";
    private static final String ACTION_INIT = "InitValues";

    private static final String OFF_LABEL_KEY = "Power.Label.Off";
    private static final String TWENTY_MINUTES_KEY = "Power.Label.20min";
    private static final String TEN_MINUTES_KEY = "Power.Label.10min";

    private static final int DEFAULT_TIME_SLEEP = 600;
    private static final int DEFAULT_TIME_DIM   = 60;

    /**
     * Text stored in the wifiPowerSave element and accepted as the SetWiFiPS parameter.
     */
    private static final String DISABLED = "disabled";
    private static final String ENABLED = "enabled";
    
    /**
     * Loaded at construction, and compared with the current page's id to decide whether to show
     * the page again; the section is passed along to showPage.
     */
    private static final String POWER_SETTINGS_PAGE = "data/Settings/Power";
    private static final String POWER_SETTINGS_SECTION = "data/Settings";

    private static final String WIFI_PS_EL = "wifiPowerSave";

    /**
     * Static, yet assigned through the instance in the constructor; the reshow runnable and the
     * InitAction thread read it through the class.
     */
    static BinderProgram binder = null;

    /**
     * Held by getInstance; it stays null when construction throws, so the next getInstance call
     * tries again.
     */
    private static PowerHelper power = null;

    private static String currentDim   = Integer.toString(DEFAULT_TIME_DIM);
    private static String currentSleep = Integer.toString(DEFAULT_TIME_SLEEP);

    private static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");

    /**
     * Contents of the sleep config file, loaded once in the constructor; the Lcd and Sleep actions
     * change one key, then write every key back.
     */
    Properties props = new Properties();
    private File propsFile;
    private FileInputStream propsStream;
    private FileOutputStream propsOutStream;

    private Hashtable labelTable = null;
    private Page powerPage = null;
    private Document powerDoc = null;
    /**
     * Set true by the first claim and false when the count drops back to zero, matching the last
     * DIMOFF/DIMON or SLEEPOFF/SLEEPON sent.
     */
    private boolean powerSaveOff = false;
    private boolean powerSleepOff = false;

    private PowerHelper() {
    }


    /**
     * Tracks number of objects claiming power save is off (0 means no claims).
     */
    private static int sleepRef = 0;
    /**
     * The same kind of count as sleepRef, kept for powerSaveOff.
     */
    private static int dimRef = 0;
    /**
     * Caps both counts, so claims beyond five are not counted. Example: six true calls followed by
     * five false calls bring dimRef from 5 down to 0, and the fifth false call sends DIMON.
     */
    private static final int REF_MAX = 5;

    /* Constants for the pad-sleep daemon's UDP control socket. */
    static final int PAD_SLEEP_PORT = 3889;
    /**
     * Each command is sent as its ASCII bytes; READ_CONFIG follows a rewrite of the sleep config
     * file.
     */
    static final String POWER_SLEEP_OFF = "SLEEPOFF";
    static final String POWER_SLEEP_ON = "SLEEPON";
    static final String POWER_SAVE_OFF = "DIMOFF";
    static final String POWER_SAVE_ON = "DIMON";
    static final String READ_CONFIG = "READCONFIG";

    /**
     * load() must succeed first, so a missing power page aborts construction before any action is
     * registered. A failure reading the sleep config is only logged: props stays empty, and
     * InitValues then reports null timeouts.
     */
    public PowerHelper(BinderProgram binder) throws Exception {
        // If the power settings page can't be loaded, load() logs a
        // message and throws an Exception.
        this.binder = binder;

        load();
        try {
            propsFile = new File(Pad.SLEEP_CONF);
            // propsFile is set before this open, so if the file is missing, a later timeout action
            // can still create it.
            propsStream = new FileInputStream(propsFile);

            props.load(propsStream);
            propsStream.close();
        }
        catch(Exception e) {
            log.error("Error loading sleep config file", e);
        }
        finally {
            if (propsStream != null) {
                try { propsStream.close(); } catch (IOException ignored) { }
            }
        }

        binder.registerAction(ACTION_POWER_LCD, new LcdAction(this));
        binder.registerAction(ACTION_POWER_SLEEP, new SleepAction(this));
        binder.registerAction(ACTION_POWER_WIFI, new WiFiAction(this));
        binder.registerAction(ACTION_INIT, new InitAction(this));

        // A start shows the last page shown before the pad helpers are made: a power page shown
        // then asked for its values (InitValues) before there was an action to answer, so it is
        // shown again now.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Runs on the Swing event thread after the constructor has returned and the
                // actions are registered.
                Page shown = PowerHelper.binder.getCurrentPage();
                if (shown != null && POWER_SETTINGS_PAGE.equals(shown.getId())) {
                    PowerHelper.binder.showPage(POWER_SETTINGS_PAGE, POWER_SETTINGS_SECTION);
                }
            }
        });
    }

    /**
     * Later calls return the same helper whatever binder they pass. If construction throws, null
     * is returned and the next call tries again.
     */
    public static PowerHelper getInstance(BinderProgram binder) {
        if(power == null) {
            try {
                power = new PowerHelper(binder);
            } catch(Exception e) {
                log.error("Couldn't create PowerHelper - ", e);
            }
        }

        return power;
    }

    /**
     * Throws only when the page itself cannot be loaded; a page without data is logged and leaves
     * powerDoc null.
     */
    private void load() throws Exception {
        // get power doc
        powerPage = binder.loadPage(POWER_SETTINGS_PAGE);

        if(powerPage == null) {
            log.error("Can't get power settings page!!!");
            throw new Exception("Can't load power settings page");
        }

        powerDoc = powerPage.getPageData();
        if(powerDoc == null) {
            log.error("No PageData in power settings page...");
        } else {
            log.debug(JDOMUtils.docToString(powerDoc));
        }
    }

    /**
     * Reads the wifiPowerSave child of the root while holding powerDoc's lock, which
     * setWiFiPowerSave also holds while writing. A missing element, or any text other than
     * "enabled" after trimming, gives false.
     */
    public boolean isWiFiPowerSaveOn() {
        boolean result = false;

        synchronized (powerDoc) {
            Element psEl = powerDoc.getRootElement().getChild(WIFI_PS_EL);
    
            if(psEl != null) {
                String val = psEl.getText();
                if(val != null && val.trim().equals(ENABLED)) {
                   result = true;
                }
            } else {
                log.error("no wifiPS element in power page.");
            }
        }

        return result;
    }

    public boolean getPowerSaveOff() {
        return powerSaveOff;
    }

    /**
     * Counts claims on dimming. The first true call sends DIMOFF, then counts the claim; each
     * false call releases one claim, and once none remain it sends DIMON. Example: true, true,
     * false leaves dimRef at 1 with only the first DIMOFF sent, and one more false sends DIMON. A
     * false call when there are no claims still sends DIMON.
     */
    public void powerSaveOff(boolean state) {
        if (state) {
            if (dimRef == 0) {
                // first claim: turn power save off
                powerSaveOff = state;
                log.debug("Power Save off");
                notifyDaemon(POWER_SAVE_OFF);
            }
            if (dimRef < REF_MAX) {
                dimRef += 1;
                log.debug("Incremented ref count: " + dimRef);
            }
        } else {
            if (dimRef > 0) {
                dimRef -= 1;
                log.debug("Decremented ref count: " + dimRef);
            }
            if (dimRef == 0) {
                // last claim released: turn power save back on
                powerSaveOff = state;
                log.debug("Power Save on");
                notifyDaemon(POWER_SAVE_ON);
            }
        }
    }

    public boolean getPowerSleepOff() {
        return powerSleepOff;
    }

    /**
     * Counts the same way as powerSaveOff, but on sleepRef with SLEEPOFF and SLEEPON; the two
     * counts are independent.
     */
    public void powerSleepOff(boolean state) {
        if (state) {
            if (sleepRef == 0) {
                // first claim: turn sleep off
                powerSleepOff = state;
                log.debug("Power Sleep off");
                notifyDaemon(POWER_SLEEP_OFF);
            }
            if (sleepRef < REF_MAX) {
                sleepRef += 1;
                log.debug("Incremented ref count: " + sleepRef);
            }
        } else {
            if (sleepRef > 0) {
                sleepRef -= 1;
                log.debug("Decremented ref count: " + sleepRef);
            }
            if (sleepRef == 0) {
                // last claim released: turn sleep back on
                powerSleepOff = state;
                log.debug("Power Sleep on");
                notifyDaemon(POWER_SLEEP_ON);
            }
        }
    }

    /**
     * Saves the whole power page through the binder; a failure is only logged, so the in-memory
     * change stays even when it was not saved.
     */
    void savePage() {
        try {
            binder.savePage(powerPage, false);
        } catch (Exception e) {
            log.error("Couldn't save power settings page - ", e);
        }
    }

    /**
     * Sets the element text, switches WIFIHelper's power save and saves the page, all under
     * powerDoc's lock, so isWiFiPowerSaveOn cannot read between these steps. With no element,
     * nothing changes and nothing is saved.
     */
    public void setWiFiPowerSave(boolean enabled) {

        boolean result = false;
        synchronized(powerDoc) {
            Element psEl = powerDoc.getRootElement().getChild(WIFI_PS_EL);
    
            if(psEl != null) {
                if(enabled) {
                    psEl.setText(ENABLED);
                    WIFIHelper.getInstance(binder).setPowerSave(true);
                    log.debug("Enabling WiFi PowerSave mode.");
                } else {
                    psEl.setText(DISABLED);
                    WIFIHelper.getInstance(binder).setPowerSave(false);
                    log.debug("Disabling WiFi PowerSave mode.");
                }
                savePage();
            } else {
                log.error("No WiFiPS element in power page.");
            }
        }

    }

    private void notifyDaemon(String command)  {
        DatagramSocket socket = null;
        DatagramPacket packet = null;
        InetAddress localHost = null;
        byte[] bytes = null;
        log.debug("Notify Daemon command: " + command);
        try {
            bytes = command.getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            log.fatal("No ASCII encoding!!!", e);
            return;
            // Should never happen.
        }
        try {
            localHost = InetAddress.getByName("127.0.0.1");
            log.debug("localhost IP address is - " + localHost.getHostAddress());
        }
        catch (UnknownHostException e) {
            log.error(" Can't get localhost (127.0.0.1) IP address; can't use control socket.");
            return;
        }
        // Create a socket to send the command from.
        try {
            socket = new DatagramSocket();
        }
        catch (SocketException se) {
            log.error("Error creating socket to daemon", se);
            return;
        }
        // The packet length is exactly the command's byte count; no terminator is added.
        packet = new DatagramPacket(bytes, bytes.length, localHost, PAD_SLEEP_PORT);
        try {
            socket.send(packet);
        }
        catch (IOException ioe) {
            log.error("Error sending command to daemon: " + command, ioe);
        }
        log.debug("Sent packet");
        socket.close();
    }

    /**
     * Handles SetLCD. It stores the parameter as the dim timeout, rewrites the config file and
     * sends READCONFIG so the daemon rereads it.
     */
    static class LcdAction extends ProgramAbstractAction {

        private final PowerHelper helper;

        LcdAction(PowerHelper helper) {
            this.helper = helper;
        }

        public void actionPerformed(ActionEvent event) {
            if(event instanceof ActionEventWithParams) {
                ActionEventWithParams aep = (ActionEventWithParams) event;
                String timeout = aep.getParam();
                // new Integer("060") gives 60, so "60" is stored. A null or non-numeric parameter
                // throws here, before the try block, so nothing is written or sent.
                Integer timeOut = new Integer(timeout);
                helper.props.setProperty(Pad.PROPERTY_DIM, timeOut.toString());
                try {
                    // Writes every key in props, not just the changed one. READCONFIG is sent only
                    // after the store and close have succeeded.
                    helper.propsOutStream = new FileOutputStream(helper.propsFile);
                    helper.props.store(helper.propsOutStream, null);
                    helper.propsOutStream.close();
                    helper.notifyDaemon(READ_CONFIG);
                }
                catch(Exception ex) {
                    log.error("Error writing sleep config file", ex);
                }
                finally {
                    if (helper.propsOutStream != null) {
                        try { helper.propsOutStream.close(); } catch (IOException ignored) { }
                    }
                }
            }

        }

    }

    /**
     * Works like LcdAction but stores under PROPERTY_SLEEP. Both actions share one props object,
     * so a write from either one also carries the other's latest value.
     */
    static class SleepAction extends ProgramAbstractAction {

        private final PowerHelper helper;

        SleepAction(PowerHelper helper) {
            this.helper = helper;
        }

        public void actionPerformed(ActionEvent event) {
            if (event instanceof ActionEventWithParams) {
                ActionEventWithParams aep = (ActionEventWithParams) event;
                String timeout = aep.getParam();
                Integer timeOut = new Integer(timeout);
                helper.props.setProperty(Pad.PROPERTY_SLEEP, timeOut.toString());
                try {
                    helper.propsOutStream = new FileOutputStream(helper.propsFile);
                    helper.props.store(helper.propsOutStream, null);
                    helper.propsOutStream.close();
                    helper.notifyDaemon(READ_CONFIG);
                }
                catch(Exception ex) {
                    log.error("Error writing sleep config file", ex);
                }
                finally {
                    if (helper.propsOutStream != null) {
                        try { helper.propsOutStream.close(); } catch (IOException ignored) { }
                    }
                }
            }
        }

    }

    /**
     * Accepts only "enabled" or "disabled" after trimming; any other value, or none, is logged and
     * changes nothing.
     */
    static class WiFiAction extends ProgramAbstractAction {
        
        private final PowerHelper helper;

        WiFiAction(PowerHelper helper) {
            this.helper = helper;
        }

        public void actionPerformed(ActionEvent event) {
            if (event instanceof ActionEventWithParams) {
                ActionEventWithParams aep = (ActionEventWithParams) event;
                String wifi = aep.getParam();
                if (wifi != null) {
                    String tmp = wifi.trim();
                    if (tmp.equals(ENABLED)) {
                        helper.setWiFiPowerSave(true);
                    } else if (tmp.equals(DISABLED)) {
                        helper.setWiFiPowerSave(false);
                    } else {
                        log.error("Invalid value passed for SetWiFiPS action - " + tmp);
                    }
                } else {
                    log.error("No value passed for SetWiFiPS action.");
                }
            }
        }
    }

    /**
     * Answers InitValues. The parameter names a JavaScript function in the active browser view,
     * which is called with the dim timeout, the sleep timeout (null if absent from props) and
     * "enabled" or "disabled".
     */
    static class InitAction extends ProgramAbstractAction {

        final PowerHelper helper;

        InitAction(PowerHelper helper) {
            this.helper = helper;
        }

        public void actionPerformed(ActionEvent event) {

            if(event instanceof ActionEventWithParams) {
                ActionEventWithParams aep = (ActionEventWithParams) event;
                final String callback = aep.getParam();
                // The WiFi state is read on the calling thread, before the new thread starts.
                boolean wifiPS = helper.isWiFiPowerSaveOn();
                final String wifi;
                if (wifiPS) {
                    wifi = ENABLED;
                } else {
                    wifi = DISABLED;
                }

                // The script call runs on its own thread, so this action returns without waiting
                // for the browser; errors there are only logged.
                Thread t = new Thread() {
                    public void run() {
                        try {
                            binder.getBrowserContainer().getActiveView().getJSObject().call(
                                                    callback, 
                                                    helper.props.getProperty(
                                                    Pad.PROPERTY_DIM), 
                                                    helper.props.getProperty(
                                                    Pad.PROPERTY_SLEEP),
                                                    wifi);
                        } catch (Exception e) {
                            log.error(this.getClass().getName() + 
                                ".powerInitAction couldn't call Javascript callback function - " + 
                                callback, e);
                        }
                    }
                };
                t.start();
            }
            
        }
    }



}
