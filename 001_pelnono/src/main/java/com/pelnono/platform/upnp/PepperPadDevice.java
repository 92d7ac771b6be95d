/*
 * Publishes a UPnP media-renderer device whose device description and its only service's SCPD both
 * come from embedded XML strings. The constructor loads the device description, loads the SCPD
 * into the timer service found by its type, and only then looks up the actions, because they exist
 * only once the SCPD is loaded. The instance registers itself as the listener for both actions and
 * for state queries. Action calls fill their out-arguments with fixed or echoed text, and every
 * query returns a fixed value. HTTP requests under the presentation path get a small HTML page,
 * and all others go to the base Device.
 */
package com.pelnono.platform.upnp;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.control.QueryListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;

public class PepperPadDevice extends Device implements ActionListener,
		QueryListener {
	/**
	 * Matches the presentationURL in the device description; httpRequestRecieved uses a prefix
	 * test, so "/presentation/x" and "/presentationx" are served here too.
	 */
	private final static String PRESENTATION_URI = "/presentation";

	/**
	 * Declares exactly one service, of type timer:1, with its SCPD, control and event URLs; the
	 * constructor finds that service by this serviceType string, so the two must stay identical.
	 */
	private final static String DEVICE_DESCRIPTION = "<?xml version=\"1.0\" ?>  \n"
			+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"> \n"
			+ " \t<specVersion> \n"
			+ " \t\t<major>1</major>  \n"
			+ " \t\t<minor>0</minor>  \n"
			+ " \t</specVersion> \n"
			+ " \t<device> \n"
			+ " \t\t<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>  \n"
			+ " \t\t<friendlyName>Pepper Pad</friendlyName>  \n"
			+ " \t\t<manufacturer>Sample Devices Inc.</manufacturer>  \n"
			+ " \t\t<manufacturerURL>http://www.devices.example</manufacturerURL>  \n"
			+ " \t\t<modelDescription>Pepper Pad</modelDescription>  \n"
			+ " \t\t<modelName>Pad2</modelName>  \n"
			+ " \t\t<modelNumber>1.0</modelNumber>  \n"
			+ " \t\t<modelURL>http://www.devices.example/products/pad.html</modelURL>  \n"
			+ " \t\t<serialNumber>1234567890</serialNumber>  \n"
			+ " \t\t<UDN>uuid:PepperPad</UDN>  \n"
			+ " \t\t<UPC>123456789012</UPC>  \n"
			+ " \t\t<iconList> \n"
			+ " \t\t\t<icon> \n"
			+ " \t\t\t\t<mimetype>image/gif</mimetype>  \n"
			+ " \t\t\t\t<width>48</width>  \n"
			+ " \t\t\t\t<height>32</height>  \n"
			+ " \t\t\t\t<depth>8</depth>  \n"
			+ " \t\t\t\t<url>icon.gif</url>  \n"
			+ " \t\t\t</icon> \n"
			+ " \t\t</iconList> \n"
			+ " \t\t<serviceList> \n"
			+ " \t\t\t<service> \n"
			+ " \t\t\t\t<serviceType>urn:schemas-upnp-org:service:timer:1</serviceType>  \n"
			+ " \t\t\t\t<serviceId>urn:upnp-org:serviceId:timer:1</serviceId>  \n"
			+ " \t\t\t\t<SCPDURL>/service/timer/description.xml</SCPDURL>  \n"
			+ " \t\t\t\t<controlURL>/service/timer/control</controlURL>  \n"
			+ " \t\t\t\t<eventSubURL>/service/timer/eventSub</eventSubURL>  \n"
			+ " \t\t\t</service> \n"
			+ " \t\t</serviceList> \n"
			+ " \t\t<presentationURL>/presentation</presentationURL>  \n"
			+ " \t</device> \n" 
			+ "</root>";

	/**
	 * Declares SetTime (in NewTime, out Result) and GetTime (out CurrentTime);
	 * actionControlReceived reads and writes arguments by these exact names, so renaming one here
	 * means changing it there too.
	 */
	private final static String SERVICE_DESCRIPTION = "<?xml version=\"1.0\"?> \n"
			+ "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\" > \n"
			+ " \t<specVersion> \n"
			+ " \t\t<major>1</major> \n"
			+ " \t\t<minor>0</minor> \n"
			+ " \t</specVersion> \n"
			+ " \t<actionList> \n"
			+ " \t\t<action> \n"
			+ " \t\t\t<name>SetTime</name> \n"
			+ " \t\t\t<argumentList> \n"
			+ " \t\t\t\t<argument> \n"
			+ " \t\t\t\t\t<name>NewTime</name> \n"
			+ " \t\t\t\t\t<relatedStateVariable>Time</relatedStateVariable> \n"
			+ " \t\t\t\t\t<direction>in</direction> \n"
			+ " \t\t\t\t</argument> \n"
			+ " \t\t\t\t<argument> \n"
			+ " \t\t\t\t\t<name>Result</name> \n"
			+ " \t\t\t\t\t<relatedStateVariable>Result</relatedStateVariable> \n"
			+ " \t\t\t\t\t<direction>out</direction> \n"
			+ " \t\t\t\t</argument> \n"
			+ " \t\t\t</argumentList> \n"
			+ " \t\t</action> \n"
			+ " \t\t<action> \n"
			+ " \t\t\t<name>GetTime</name> \n"
			+ " \t\t\t<argumentList> \n"
			+ " \t\t\t\t<argument> \n"
			+ " \t\t\t\t\t<name>CurrentTime</name> \n"
			+ " \t\t\t\t\t<relatedStateVariable>Time</relatedStateVariable> \n"
			+ " \t\t\t\t\t<direction>out</direction> \n"
			+ " \t\t\t\t</argument> \n"
			+ " \t\t\t</argumentList> \n"
			+ " \t\t</action> \n"
			+ " \t</actionList> \n"
			+ " \t<serviceStateTable> \n"
			+ " \t\t<stateVariable sendEvents=\"yes\"> \n"
			+ " \t\t\t<name>Time</name> \n"
			+ " \t\t\t<dataType>string</dataType> \n"
			+ " \t\t</stateVariable> \n"
			+ " \t\t<stateVariable sendEvents=\"no\"> \n"
			+ " \t\t\t<name>Result</name> \n"
			+ " \t\t\t<dataType>string</dataType> \n"
			+ " \t\t</stateVariable> \n"
			+ " \t</serviceStateTable> \n" 
			+ "</scpd>";

	//--------------------------------------------------
	// Constructor
	//--------------------------------------------------

	public PepperPadDevice() throws InvalidDescriptionException {
		// Load device description from string constant
		loadDescription(DEVICE_DESCRIPTION);

		// Load service description from string constant
		Service timeService = getService("urn:schemas-upnp-org:service:timer:1");
		// The service object exists only because the device description listed it; the SCPD then
		// supplies its actions and state variables.
		timeService.loadSCPD(SERVICE_DESCRIPTION);

		// Add action listeners
		Action getTimeAction = getAction("GetTime");
		// getAction resolves names across the device's services, so it works only after loadSCPD
		// above has run.
		getTimeAction.setActionListener(this);
		Action setTimeAction = getAction("SetTime");
		setTimeAction.setActionListener(this);

		// Add query listeners
		ServiceList serviceList = getServiceList();
		// Index 0 is the timer service, the single service in the description.
		Service service = serviceList.getService(0);
		service.setQueryListener(this);
		getStateVariable("Time");

		// Change lease time
		setLeaseTime(60);
	}

	//--------------------------------------------------
	// actionControlReceived
	//--------------------------------------------------

	public boolean actionControlReceived(Action action) {
		// Returning true reports the action as handled; any name other than the two below falls
		// through to false.
		String actionName = action.getName();
		if (actionName.equals("GetTime")) {
			// GetTime ignores any state and always answers "Midnight".
			String dateStr = "Midnight";
			Argument timeArg = action.getArgument("CurrentTime");
			timeArg.setValue(dateStr);
			return true;
		}
		if (actionName.equals("SetTime")) {
			Argument timeArg = action.getArgument("NewTime");
			String newTime = timeArg.getValue();
			Argument resultArg = action.getArgument("Result");
			// SetTime stores nothing and only echoes its input: NewTime "10:00" yields Result "Not
			// implemented (10:00)".
			resultArg.setValue("Not implemented (" + newTime + ")");
			return true;
		}
		return false;
	}

	//--------------------------------------------------
	// queryControlReceived
	//--------------------------------------------------

	public boolean queryControlReceived(StateVariable stateVar) {
		// Every query, for any variable, is answered with "January", independent of what GetTime
		// reports.
		stateVar.setValue("January");
		return true;
	}

	//--------------------------------------------------
	// httpRequestRecieved
	//--------------------------------------------------

	public void httpRequestRecieved(HTTPRequest httpReq) {
		String uri = httpReq.getURI();
		// Non-presentation requests must reach Device so the description, control and event URLs
		// keep being served.
		if (uri.startsWith(PRESENTATION_URI) == false) {
			super.httpRequestRecieved(httpReq);
			return;
		}
		String contents = "<HTML><BODY><H1>Pepper Pad</H1></BODY></HTML>";
		HTTPResponse httpRes = new HTTPResponse();
		httpRes.setStatusCode(200);
		httpRes.setContent(contents);
		// The 200 response with the fixed page is sent back over the request's own connection.
		httpReq.post(httpRes);
	}

}
