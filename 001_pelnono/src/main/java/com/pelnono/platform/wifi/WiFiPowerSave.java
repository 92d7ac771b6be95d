package com.pelnono.platform.wifi;

/**
 * WiFiPowerSave class.
 *
 * It is used to configure wifi power save settings.
 *
 * @see WiFiControl
 */
public class WiFiPowerSave {

    private boolean enabled = false;
    private boolean multicast = false;
    /**
     * -1 means not set, for both period and timeout.
     */
    private int period = -1;
    private int timeout = -1;

    /**
     * Constructor
     */
    public WiFiPowerSave() {
        // Nothing to do.
    }

    /**
     * Constructor
     */
    public WiFiPowerSave(boolean enabled) {
        // Unlike the no-argument constructor, this also turns multicast on, whatever the value of
        // enabled.
        this.enabled = enabled;
        multicast = true;
    }

    /**
     * Getter
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Getter
     */
    public boolean getMulticast() {
        return multicast;
    }

    /**
     * Getter
     */
    public int getPeriod() {
        return period;
    }

    /**
     * Getter
     */
    public int getTimeout() {
        return timeout;
    }
    /**
     * Setter
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Setter
     */
    public void setMulticast(boolean multicast) {
        this.multicast = multicast;
    }

    /**
     * Setter
     */
    public void setPeriod(int period) {
        this.period = period;
    }

    /**
     * Setter
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
