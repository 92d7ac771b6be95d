/*
 * Prints each VoIP call event to standard output and answers incoming calls automatically: an
 * ALERTING event makes the SIP stack answer the call id carried by the event.
 */
package com.pelnono.platform.SIP;

import com.pelnono.platform.voip.CallEvent;
import com.pelnono.platform.voip.VoipCallListener;

public class SEventListener implements VoipCallListener {

	public void callEvent(CallEvent e) {
		switch(e.getMajorType())
		{
		case CallEvent.NEWCALL:
			System.out.println("New call");
			break;
		case CallEvent.ALERTING:
			System.out.println("Alerting");
			// getSIPStack creates the singleton on first use; AnswerCall is native, so the sip
			// library must have been loaded by the SIPStack constructor.
			SIPStack.getSIPStack().answerCall(e.getCallId());
			break;
		case CallEvent.CONNECTED:
			System.out.println("Connected");
			break;
		case CallEvent.DESTROYED:
			System.out.println("Destroyed");
			break;
		case CallEvent.DIALTONE:
			System.out.println("Dialtone");
			break;
		case CallEvent.DISCONNECTED:
			System.out.println("Disconnected");
			break;
		case CallEvent.AUDIO_EVENT:
			System.out.println("Audio event");
			break;
		case CallEvent.OFFERING:
			System.out.println("Offering");
			break;
		case CallEvent.REMOTE_ALERTING:
			System.out.println("Remote Alerting");
			break;
		case CallEvent.REMOTE_OFFERING:
			System.out.println("Remote Offering");
			break;
		case CallEvent.TRANSFER:
			System.out.println("Transfer");
			break;
		case CallEvent.UNKNOWN:
			System.out.println("Unkown");
			break;
		// Unlisted types print no type name but still reach the generic line below.
		default:
			break;
		}
		System.out.println("CallEvent="+e.toString());
	}

}
