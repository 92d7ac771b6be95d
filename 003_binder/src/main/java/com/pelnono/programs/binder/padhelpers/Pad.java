/*
 * Holds the program paths, command arrays, file locations and property keys that the pad helper
 * classes share, so each command is spelled out in one place. Each array holds a program path
 * followed by its arguments, one element per argument. The Bluetooth state, gas gauge, wireless
 * and sleep config paths are passed through Env.padPath once, when the class loads.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.util.Env;

/**
 * Contains constants referenced repeatedly in the pad helper classes.
 */
class Pad {

    static final String BLUETOOTH_DAEMON = "/usr/bin/hidd";
    static final String BLUETOOTH_POWER  = "/usr/bin/btpower";
    static final String BLUETOOTH_STATE  = Env.padPath("/var/run/btpower");

    static final String CONNECT_SWITCH = "-c";

    static final String SETTIMEZONE = "/usr/bin/settimezone";
    static final String SETTIME = "/sbin/peppertime";
    static final String SYNCTIME = "/usr/bin/syncclocks";

    /**
     * The time server rdate asks: the setting pad.timeserver, default the pad vendor's server.
     */
    static final String TIMESERVER = System.getProperty("pad.timeserver", "time.padvendor.example");

    static final String RDATE = "/usr/sbin/rdate";
    /**
     * Built once when the class loads, so a pad.timeserver value set after that does not change
     * this array; its "-s" is the same text as SET_SWITCH.
     */
    static final String[] NETWORKTIME = {RDATE, "-s", TIMESERVER};

    static final String SET_SWITCH = "-s";

    static final String RECALIBRATE = "/usr/bin/recalibrate";

    static final String PUMP = "/sbin/pump";
    static final String[] START_PUMP_CMD = {PUMP,"-iwlan0"};
    static final String[] START_INTF_PUMP_CMD = {PUMP,"-iwlan0"};
    static final String[] STOP_PUMP_CMD = {PUMP,"-k"};
    static final String[] RELEASE_PUMP_CMD = {PUMP,"-r"};
    static final String[] KILL_PUMP_CMD = {"/usr/bin/killall", "-w", "-9", "pump"};
    static final String CARDCTL_CMD = "/sbin/cardctl";
    static final String[] PAD_SLEEP_STOP = {"/sbin/service","pad-sleep","stop"};
    static final String[] PAD_SLEEP_START = {"/sbin/service","pad-sleep","start"};
    static final String[] INSERT_CARD_CMD = {CARDCTL_CMD,"insert","0"};

    static final String WIFI = "/etc/init.d/wifi";
    static final String[] START_WIFI_CMD = {WIFI,"start"};
    static final String[] STOP_WIFI_CMD = {WIFI,"stop"};

    static final String GAS_GAUGE = Env.padPath("/proc/gasgauge");
    static final String PROC_WIRELESS = Env.padPath("/proc/net/wireless");

    /**
     * PowerHelper loads this file as Properties and writes it back, keeping the dim and sleep
     * timeouts under PROPERTY_DIM and PROPERTY_SLEEP.
     */
    static final String SLEEP_CONF = Env.padPath("/etc/pad-sleep.conf");

    static final String TIMEZONE_PROPERTY = "user.timezone";
    static final String PROPERTY_SLEEP = "auto-sleep_time";
    static final String PROPERTY_DIM = "dim_time";

    static final String START = "start";
    static final String STOP  = "stop";

}
