/*
 * Carries one telephony event: a call id, a major type, a minor type, a caller-info string and an
 * optional CallLogInfo record. One constructor is for state changes and sets the minor type and
 * caller info. The other attaches a call-log record and leaves the minor type at 0 and the caller
 * info null. The major codes are spaced in thousands, with REMOTE_OFFERING at 2500, so each minor
 * code below stays numerically inside its major band.
 */
package com.pelnono.platform.voip;

/**
 * This class represents a call event reported back to the app.
 *
 **/
public class CallEvent
{
	public static final int NEWCALL             = 1000;
	public static final int DIALTONE            = 2000;
	public static final int REMOTE_OFFERING     = 2500;
	public static final int REMOTE_ALERTING     = 3000;
	public static final int CONNECTED           = 4000;
	public static final int DISCONNECTED        = 5000;
	public static final int OFFERING            = 6000;
	public static final int ALERTING            = 7000;
	public static final int DESTROYED           = 8000;
	/**
	 * UNKNOWN is 0, which is also the default of majorType and minorType, so an event built with
	 * the no-argument constructor reports unknown types.
	 */
	public static final int UNKNOWN             = 0;
	public static final int AUDIO_EVENT         = 9000;
	public static final int TRANSFER = 10000;
    public static final int REGISTRATION_SUCCESS = 11000;
    public static final int REGISTRATION_FAILURE = 12000;

    public static final int CALL_LOG_UPDATE = 13000;

    public static final int VIDEO_CONNECTED = 14000;

	/**
	 * Minor types are their major type plus a small number: NEW_CALL_NORMAL is 1001, and
	 * DIALTONE_CONFERENCE equals DIALTONE at 2000. Each reason within a major type has its own value,
	 * e.g. DISCONNECTED_BADADDRESS is 5001 and DISCONNECTED_UNKNOWN 5009.
	 */
	public static final int NEW_CALL_NORMAL = NEWCALL + 1;
	public static final int DIALTONE_UNKNOWN = DIALTONE + 1;
	public static final int DIALTONE_CONFERENCE = DIALTONE + 0;
	public static final int REMOTE_OFFERING_NORMAL = REMOTE_OFFERING + 1;
	public static final int REMOTE_ALERTING_NORMAL = REMOTE_ALERTING + 1;
	public static final int REMOTE_ALERTING_MEDIA = REMOTE_ALERTING + 2;
	public static final int CONNECTED_ACTIVE = CONNECTED + 1;
	public static final int CONNECTED_ACTIVE_HELD = CONNECTED + 2;
	public static final int CONNECTED_INACTIVE = CONNECTED + 3;
	public static final int DISCONNECTED_BADADDRESS = DISCONNECTED + 1;
	public static final int DISCONNECTED_BUSY = DISCONNECTED + 2;
	public static final int DISCONNECTED_NORMAL = DISCONNECTED + 3;
	public static final int DISCONNECTED_RESOURCES = DISCONNECTED + 4;
	public static final int DISCONNECTED_NETWORK = DISCONNECTED + 5;
	public static final int DISCONNECTED_REDIRECTED = DISCONNECTED + 6;
	public static final int DISCONNECTED_NO_RESPONSE = DISCONNECTED + 7;
	public static final int DISCONNECTED_AUTH = DISCONNECTED + 8;
	public static final int DISCONNECTED_UNKNOWN = DISCONNECTED + 9;
	public static final int OFFERING_ACTIVE = OFFERING + 1;
	public static final int ALERTING_NORMAL = ALERTING + 1;        
	public static final int DESTROYED_NORMAL = DESTROYED + 1;

	/**
	 * Package-private and not final, so same-package code can change an event after construction;
	 * no setters exist here.
	 */
	int callId              = 0;
	int majorType           = 0;
	int minorType           = 0;
	String callerInfo       = null;
        CallLogInfo callLogInfo = null;
    
        /**
         * Leaves every field at its default: id 0, both types 0 (UNKNOWN), caller info and
         * call-log record null.
         */
        public CallEvent()
        {
        }

	/**
	 * Constructor for a call event with the given types and caller info.
	 **/
	public CallEvent(int callId, int majorType, int minorType, String callerInfo)
	{
		this.callId = callId;
		this.majorType = majorType;
		this.minorType = minorType;
		this.callerInfo = callerInfo;
	}

        /**
         * minorType stays 0 and callerInfo stays null here, so consumers of these events should
         * read the record from getCallLogInfo instead.
         */
        public CallEvent(int callId, int majorType, CallLogInfo callLogInfo)
        {
            this.callId = callId;
            this.majorType = majorType;
            this.callLogInfo = callLogInfo;
        }

        /**
         * Non-null only when the event was built with the three-argument constructor.
         */
        public CallLogInfo getCallLogInfo()
        {
            return callLogInfo;
        }
     
	public int getMajorType()
	{
		return majorType;
	}
    
	public int getMinorType()
	{
		return minorType;
	}

	public int getCallId()
	{
		return callId;
	}

	public String getCallerInfo()
	{
		return callerInfo;
	}

	/**
	 * Null fields print as "null"; the call-log record is appended through its own toString, which
	 * spans several lines.
	 */
	public String toString()
	{
            return new StringBuffer().append( "callId=" ).append( callId ).append( " majorType=" ).append( majorType ).append( " minorType=" ).append( minorType ).append( " callerInfo=" ).append( callerInfo ).append( " callLogInfo=" ).append( callLogInfo ).toString();
        }
}
