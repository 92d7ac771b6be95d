/*
 * Declares integer codes for call event types, from NEWCALL through TRANSFER, and a callback that
 * receives one of them; these names match the CallEvent constants switched on in SEventListener,
 * but the values here are separate constants.
 */
package com.pelnono.platform.SIP;

public interface SIPEventCallListener
{
	public static final int NEWCALL = 0;
	public static final int DIALTONE = 1;
	public static final int REMOTE_OFFERING = 2;
	public static final int REMOTE_ALERTING = 3;
	public static final int CONNECTED = 4;
	public static final int DISCONNECTED = 5;
	public static final int OFFERING = 6;
	public static final int ALERTING = 7;
	public static final int DESTROYED = 8;
	public static final int UNKNOWN = 9;
	public static final int AUDIO_EVENT = 10;
	public static final int TRANSFER = 11;

	public void sipCallEvent(int major);
}
