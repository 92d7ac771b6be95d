package com.pelnono.platform.SIP;

import com.pelnono.platform.voip.CallEvent;
import com.pelnono.platform.voip.VoipCallListener;

public class SEventListener implements VoipCallListener {

	public void callEvent(CallEvent e) {
		switch(e.getMajorType())
		{
		case 1000:
			System.out.println("New call");
			break;
		case 7000:
			System.out.println("Alerting");
			SIPStack.getSIPStack().answerCall(e.getCallId());
			break;
		case 4000:
			System.out.println("Connected");
			break;
		case 8000:
			System.out.println("Destroyed");
			break;
		case 2000:
			System.out.println("Dialtone");
			break;
		case 5000:
			System.out.println("Disconnected");
			break;
		case 9000:
			System.out.println("Audio event");
			break;
		case 6000:
			System.out.println("Offering");
			break;
		case 3000:
			System.out.println("Remote Alerting");
			break;
		case 2500:
			System.out.println("Remote Offering");
			break;
		case 10000:
			System.out.println("Transfer");
			break;
		case 0:
			System.out.println("Unkown");
			break;
		default:
			break;
		}
		System.out.println("CallEvent="+e.toString());
	}

}
