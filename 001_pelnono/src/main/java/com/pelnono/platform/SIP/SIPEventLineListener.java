/*
 * Declares integer codes for SIP line registration states, covering unknown, registering,
 * registered, unregistering, unregistered, the two failure cases and provisioned, plus a callback
 * that receives one such code.
 */
package com.pelnono.platform.SIP;

public interface SIPEventLineListener
{
    public static final int SIPX_LINE_EVENT_UNKNOWN = 0;
    public static final int SIPX_LINE_EVENT_REGISTERING = 1;
    public static final int SIPX_LINE_EVENT_REGISTERED = 2;
    public static final int SIPX_LINE_EVENT_UNREGISTERING = 3;
    public static final int SIPX_LINE_EVENT_UNREGISTERED = 4;
    public static final int SIPX_LINE_EVENT_REGISTER_FAILED = 5;
    public static final int SIPX_LINE_EVENT_UNREGISTER_FAILED = 6;
    public static final int SIPX_LINE_EVENT_PROVISIONED = 7;

	public void sipLineEvent(int major);
}
