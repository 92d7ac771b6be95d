package com.pelnono.platform.mail;

import com.pelnono.platform.util.Roaster;
import com.pelnono.platform.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * A class to encapsulate incoming and outgoing server
 * configurations used for email
 *  
 */
public class ServerInfo {
	

	/**
	 * server type constant for incoming servers
	 */
	public static final int INCOMING_SERVER = 0;
	
	/**
	 * server type constant for outgoing servers
	 */	
	public static final int OUTGOING_SERVER = 1;
	
	/**
	 * Pop3 type
	 */
	public static final String POP3_TYPE = "pop3";

	/**
	 * Pop3S type
	*/
	public static final String POP3S_TYPE = "pop3s";

	/**
	 * Imap type
	 */
	public static final String IMAP_TYPE = "imap";
	
	/**
	 * ImapS type
	 */
	public static final String IMAPS_TYPE = "imaps";
	
	/**
	 * Smtp type
	 */
	public static final String SMTP_TYPE = "smtp";
	
	/**
	 * SmtpS type
	 */
	public static final String SMTPS_TYPE = "smtps";
	
	/**
	 * Acceptable List of Provider Types
	 */
	public static final String[] PROVIDER_TYPES = { POP3_TYPE, POP3S_TYPE, IMAP_TYPE, 
			IMAPS_TYPE, SMTP_TYPE, SMTPS_TYPE };
	
	/**
	 * No authorization type
	 */
	public static final String AUTH_NONE = "none";

	/**
	 * User/password authorization
	 */
	public static final String AUTH_PASSWORD = "password";
	
	/**
	 * Acceptable List of Authentication Types
	 */
	public static final String[] AUTH_TYPES = { AUTH_NONE, AUTH_PASSWORD };
	
	/**
	 * Default SMTP port
	 */
	public static final int DEFAULT_SMTP_PORT = 25;
	
	/**
	 * Default POP3 port
	 */
	public static final int DEFAULT_POP3_PORT = 110;
	
	/**
	 * Default IMAP port
	 */
	public static final int DEFAULT_IMAP_PORT = 143;
	
	/**
	 * Default SMTPS port
	 */
	public static final int DEFAULT_SMTPS_PORT = 465;
	
	/**
	 * Default POP3S port
	 */
	public static final int DEFAULT_POP3S_PORT = 995;

	/**
	 * Default IMAPS port
	 */
	public static final int DEFAULT_IMAPS_PORT = 993;
	
	// element constants
	private static final String INCOMING_EL 	= "incomingServer";
	private static final String OUTGOING_EL 	= "outgoingServer";
	/**
	 * These child names are shared by the XML constructor and toElement(); renaming one means
	 * elements written before the change no longer read back.
	 */
	private static final String TYPE_EL 		= "type";
	private static final String USERNAME_EL 	= "username";
	private static final String PASSWORD_EL 	= "password";	
	private static final String HOST_EL 		= "host";
	private static final String PORT_EL 		= "port";
	private static final String AUTH_EL 		= "auth";	
	

	private String type;
	private String host;
	private int port;
	private String username;
	private String password;
	private String auth;
	/**
	 * toElement() checks only for INCOMING_SERVER, so any other value, including one outside the
	 * two constants, produces an outgoingServer element.
	 */
	private int incomingOutgoingType;
	
    static Log log = LogFactory.getLog("com.pelnono.platform.mail");
	
	/**
	 * ServerInfo constructor
	 * @param The type of server that is created.  The two acceptable values
	 * are INCOMING_SERVER and OUTGOING_SERVER.  
	 * 
	 */
	public ServerInfo(int incomingOutgoingType) {
	
		// The value is stored without a check against INCOMING_SERVER or OUTGOING_SERVER.
		this.incomingOutgoingType = incomingOutgoingType;
	}
	
	/**
	 * ServerInfo constructor
	 * @param Element is an XML element describing the server.
	 * The Element can represent either an <incomingServer> or an <outgoingServer>
	 * element
	 * @param The type of server that is created.  The two acceptable values
	 * are INCOMING_SERVER and OUTGOING_SERVER.
	 */	
	public ServerInfo(Element serverEl, int incomingOutgoingType) {
		
		if (serverEl == null)
			throw new IllegalArgumentException("serverEl must not be null");
			
		this.incomingOutgoingType = incomingOutgoingType;

		// JDOM's getChildText returns null for an absent child, so any of these fields can be null
		// after construction; validate() reports the missing ones.
		type = serverEl.getChildText(TYPE_EL);

		username = serverEl.getChildText(USERNAME_EL);
		
		password = serverEl.getChildText(PASSWORD_EL);
		// The stored element holds the roasted form and toElement() roasts it again on write, so
		// this call and the one in toElement() must change together.
		password = Roaster.unRoast(password);

		host = serverEl.getChildText(HOST_EL);
		
		auth = serverEl.getChildText(AUTH_EL);
		
		// An absent port element gives null, and Integer.parseInt(null) throws
		// NumberFormatException, so a missing port and a non-numeric one both fall through to the
		// defaults below.
		String tmpStr = serverEl.getChildText(PORT_EL);
		try {
			
			// A numeric port outside 1-65535 is kept as given and only rejected by validate().
			port = Integer.parseInt(tmpStr);
		} catch (NumberFormatException e) {
		
			// set default port based on server type						
			if (type == null)
				return;
			else if (type.equals("imap"))
				port = DEFAULT_IMAP_PORT;
			else if (type.equals("imaps"))
				port = DEFAULT_IMAPS_PORT;
			else if (type.equals("pop3"))
				port = DEFAULT_POP3_PORT;
			else if (type.equals("pop3s"))
				port = DEFAULT_POP3S_PORT;				
			else if (type.equals("smtp"))
				port = DEFAULT_SMTP_PORT;	
			else if (type.equals("smtps"))
				port = DEFAULT_SMTPS_PORT;
		}
	}
	

	/**
	 * convert the ServerInfo object to a JDOM Element
	 * @return the JDOM Element in the form of:
	 * 		<incomingServer> or <outgoingServer>
	 */		 
	public Element toElement() {
		
		Element serverEl = null;
	
		// set the type of Element
		if (incomingOutgoingType == INCOMING_SERVER) {
			
			serverEl = new Element(INCOMING_EL);
		} else {
			
			serverEl = new Element(OUTGOING_EL);
		}
	
		// The constructor looks children up by name, so the order they are added here does not
		// affect reading them back.
		Element type = new Element(TYPE_EL);
		type.setText(getType());
		
		Element host = new Element(HOST_EL);
		host.setText(getHost());
	
		Element port = new Element(PORT_EL);
		port.setText(Integer.toString(getPort()));
		
		Element auth = new Element(AUTH_EL);
		auth.setText(getAuth());
	
		Element username = new Element(USERNAME_EL);
		username.setText(getUsername());

		Element password = new Element(PASSWORD_EL);
		// an account made in MailSettingsPanel has no password until one is typed
		if (getPassword() != null)
			password.setText(Roaster.roast(getPassword()));

		// add the element content to the server element
		serverEl.addContent(type);
		serverEl.addContent(host);
		serverEl.addContent(port);
		serverEl.addContent(auth);
		serverEl.addContent(username);
		serverEl.addContent(password);

		return serverEl;
	}

	/**
	 * get the type of the server object aka the mail protocol
	 * @return the mail protocol
	 */		
	public String getType() {
		return type;
	}

	/**
	 * get the host of the server object 
	 * @return the host name
	 */		
	public String getHost() {
		return host;
	}

	/**
	 * get the port number of the server object 
	 * @return the port number
	 */		
	public int getPort() {
		return port;
	}

	/**
	 * get the username of the server object 
	 * @return the username
	 */		
	public String getUsername() {
		return username;
	}

	/**
	 * get the password of the server object 
	 * @return the password
	 */		
	public String getPassword() {
		return password;
	}

	/**
	 * get the auth string of the server object 
	 * @return the auth string
	 */		
	public String getAuth() {
		return auth;
	}
	
	/**
	 * set the type of the server object aka the mail protocol
	 * @param type the mail protocol
	 */		
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * set the host of the server object
	 * @param host the host name
	 */		
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * set the port number of the server object 
	 * @param port the port number for the server
	 */		
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * set the username of the server object 
	 * @param username the username of this server
	 */		
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * set the password of the server object 
	 * @param password the password of this server
	 */		
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * set the auth string of the server
	 * @param auth the auth string
	 */		
	public void setAuth(String auth) {
		this.auth = auth;
	}


	/**
	 * validate the server info object, throws an exception
	 * if invalid
	 */		
	public void validate() throws ServerInfoValidationException {
		
		// Errors are collected rather than thrown at the first one, so the caller gets every
		// problem in one exception, in the order type, host, port, auth, user, pass.
		ServerInfoValidationException sive = new ServerInfoValidationException();
		
		// Validate the type: must be non-blank and a valid provider type
		if (!StringUtils.isBlank(type)) {
			
			boolean found = false;
			for (int i=0; i<PROVIDER_TYPES.length; i++) {
				
				// The comparison is case-sensitive: "IMAP" is reported as INVALID_TYPE.
				if (PROVIDER_TYPES[i].equals(type)) {
					
					found = true;
					break;
				}
			}
			
			// If not a valid provider type, then record an error
			if (!found) 
				sive.addError(ServerInfoValidationException.INVALID_TYPE);
		} else {
			
			sive.addError(ServerInfoValidationException.INVALID_TYPE);
		}
		
		// Validate the host: must be non-blank
		if (StringUtils.isBlank(host)) {
			
			sive.addError(ServerInfoValidationException.MISSING_HOST);
		}
		
		// Validate the port: must be in the range 1-65535
		if (port <= 0 || port > 65535){
			
			sive.addError(ServerInfoValidationException.INVALID_PORT);
		}
		
		// Auth must be specified and be a valid auth type (None or Password)
		if (!StringUtils.isBlank(auth)) {
			
			boolean found = false;
			for (int i=0; i<AUTH_TYPES.length; i++) {
				
				if (AUTH_TYPES[i].equals(auth)) {
					
					found = true;
					break;
				}
			}
			
			// If not a valid auth type, then record an error
			if (!found) 
				sive.addError(ServerInfoValidationException.INVALID_AUTH);
			
		} else {
			
			sive.addError(ServerInfoValidationException.INVALID_AUTH);
		}
		
		// If Password Auth is specified, then a username and password
		// are required.  Otherwise username and password
		// values are optional.
		if (auth != null && auth.equals(AUTH_PASSWORD)) {
			
			if (StringUtils.isBlank(username)) 
				sive.addError(ServerInfoValidationException.MISSING_USER);
		
			if (StringUtils.isBlank(password))
				sive.addError(ServerInfoValidationException.MISSING_PASS);
		}
		
		// If an invalid state is found, then throw the exception
		if (sive.getErrorCodes().size() > 0) {
		
			throw sive;
		}
	}
}
