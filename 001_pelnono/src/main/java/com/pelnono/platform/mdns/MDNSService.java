package com.pelnono.platform.mdns;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.InetUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MDNSService is a singleton that wraps all functionality of the JMDNS
 * package, plus some additional functionality related specifically
 * to Pepper services.
 * NOTE: IMPORTANT - setPlatformSuffix() must be called before using
 * this class!.
 */
public class MDNSService implements ServiceListener {
	
	// delimeter characters for names
	private static final char BACKSLASH_CHAR = '\\';
	/**
	 * The dot separates the instance name from the service type in a full name, which is why a dot
	 * inside an instance name has to be escaped.
	 */
	private static final char DOT_CHAR = '.';
	
	// relevant message key names defined in the message catalog
	private static final String LINUX_SUFFIX_KEY = "MDNS.Suffix.Linux";
	private static final String MAC_SUFFIX_KEY = "MDNS.Suffix.Mac";
	private static final String PAD_SUFFIX_KEY = "MDNS.Suffix.Pad";
	private static final String PC_SUFFIX_KEY = "MDNS.Suffix.PC";
	
	// maximum length of an instance name w/o any escape characters (i.e.
	// backslashes in the name).  Instance names over this limit will get
	// truncated by escapeName()
	private static final int MAX_INSTANCE_NAME_LEN = 50;
	
	// maximum length of an instance name after escaping (i.e. adding
	// a backslash to special characters in the name)
	private static final int MAX_ESCAPED_NAME_LEN = 63;
	
	// module specific logger
    static Log log = LogFactory.getLog("com.pelnono.platform.mdns");
	
    // jmdns package object
	private JmDNS jmdns = null;
	// service map is local cache of services - maps service names to service info
	private Map serviceMap = null;
	// map of PepperServiceListener objects to jmdns service types - 
	// used to update PepperServiceListeners of their respective service types
	protected Map serviceListeners;
	
	// singleton class instance variables
	private static MDNSService mdnsService = null;
	/**
	 * This stays null until setPlatformSuffix() runs. String concatenation in escapeName() would
	 * then append the text "null".
	 */
	private static String platformSuffix;

	/**
	 * Constructor for the singleton MDNSService object - need to call init() to
	 * properly initialize it.
	 */
	private MDNSService() {
		
        // set the DNS_TTL property to a sane value unless it was
        // user-defined
        //
        // first check to see if this property was user-defined
        int ttl = -1;
        String value = System.getProperty("DNS_TTL");
        if ((value != null) && (value.length() > 0)) {
        	
            try {
            	
                // A value that does not parse leaves ttl at -1, so the default below overrides it.
                // An explicit "-1" is overridden the same way.
                ttl = Integer.parseInt(value);
                log.debug("DNS_TTL property is: " + value + "s.");
            } catch (Exception e) {}
        }

        // user did not set this, so set it to 4 mins as a workable default
        if (ttl == -1) {
        	
        	log.debug("DNS_TTL property not set, setting to 240s.");
            // 240 seconds is the 4 minutes mentioned above.
            System.setProperty("DNS_TTL", "240");            
        }
        
		// Each listener maps to exactly one type. Adding the same listener again with another type
		// replaces its earlier type.
		serviceListeners = new HashMap();
	}
	
	/**
	 * Add a PepperServiceListener for a particular service type -
	 * when a service of this type comes/goes online, a call will be
	 * made to that listener.
	 * @param listener The PepperServiceListener implementor to be notified of
	 * service status changes
	 * @param type The type of service to be watched
	 */
	public void addPepperListener(PepperServiceListener listener, String type) {
		
		// isListener() has to run before the put below; otherwise the new entry would make the
		// type look already watched, and JmDNS would never be asked for it.
		synchronized (serviceListeners) {

			// trigger a jmdns request for this type of service if we aren't
			// already watching for it
			if (!isListener(type)) {

				log.debug("calling jmdns.addServiceListener() for - " + type);				
				jmdns.addServiceListener(type, this);
			}
			// add the listener/type association to our local store - if this
			// is the first of this type then we'll store it but there just
			// won't be any triggered callbacks, but it will be there once
			// the JMDNS request is answered and the service comes online
			serviceListeners.put(listener, type);
		}
	}
	
	/**
	 * Get an instance of the singleton MDNSService class.
	 * @return MDNSService An instance of the MDNSService.
	 */
	public static MDNSService getInstance() {
		
		// The instance is created lazily with no locking. serviceMap and jmdns stay null until
		// init() runs.
		if (mdnsService == null)
			mdnsService = new MDNSService();
		
		return mdnsService;
	}
	
	/**
	 * Set the platform-specific suffix using info from the message catalog.  This 
	 * MUST be called before other methods of this class can be used.
	 * @param catalog MessageCatalog reference so that JMDNS related messages can
	 * be fetched.
	 */
	public static void setPlatformSuffix(MessageCatalog catalog) {

		// set platform suffix string based on the platform on which we're 
		// running - we'll add this suffix to all registered services to 
		// help remove name collisions
		if (Env.isWindows())
			platformSuffix = catalog.getString(PC_SUFFIX_KEY);
		else if (Env.isPadOS())
			platformSuffix = catalog.getString(PAD_SUFFIX_KEY);
		else if (Env.isMacOS())
			platformSuffix = catalog.getString(MAC_SUFFIX_KEY);
		else if (Env.isLinuxOS())
			platformSuffix = catalog.getString(LINUX_SUFFIX_KEY);
		else
			platformSuffix = "";
	}
	
    /**
     * Return the List of service names for the given type.
     * @param type The service type for which names will be retrieved.
     * @return List The List of retrieved service names.
     */
    public List getServiceNames(String type) {

    	List result = new ArrayList();
    	ServiceInfo info = null;    	
    	    	
    	// walk through our local service cache and find all entries 
    	// that match the requested service type
    	synchronized(serviceMap) {

	    	// Collections.synchronizedMap requires holding the map's own lock while iterating; the
	    	// synchronized block supplies that.
	    	Iterator iter = serviceMap.values().iterator();
    		while (iter.hasNext()) {
    			
    			info = (ServiceInfo) iter.next();
    			// found a match, so add the name to the List
    			if (info.getType().equals(type))
    				result.add(unescapeName(info.getName()));
    		}
    	}
    	
    	return result;
    }
    	
    /**
     * Return set of service information matching the given service name.
     * @param name The service name for which the service information
     * will be retrieved.  This method does not make an direct calls
     * to JmDNS, but rather pulls from the cache created by the 
     * service listener callbacks
     * @return ServiceInfo The retrieved service information
     */
    public ServiceInfo getServiceInfo(String name) {

    	ServiceInfo info = null;
    	if (name != null) {

    		synchronized (serviceMap) {

        		info = (ServiceInfo) serviceMap.get(name);            		
    		}
    	}

    	return info;
    }
	
	/**
	 * Initialize the JMDNS stack and local data structures.
	 * @return boolean Indicates whether initialization was successful
	 * (this call will fail if there is no active TCP/IP interface)
	 */
	public boolean init() throws IOException {
		
		// Re-initialising closes the previous stack first. An interrupted sleep is ignored and
		// init continues.
		if (jmdns != null) {

			jmdns.close();
			
			// wait a little for deregistration
			try {
				
				Thread.sleep(2000);
		    }
		    catch (InterruptedException iex) {
		    }
		}
		
		InetAddress localInetAddr = InetUtils.getLocalHost();
		// Returning here leaves the previous jmdns closed but still assigned, and the old
		// serviceMap in place.
		if (localInetAddr == null)
			return false;
		
		log.info("Initializing JmDNS; local server ip - " + localInetAddr);

	    jmdns = new JmDNS(localInetAddr);
	    
	    // init the service map and synchronize all method calls
	    serviceMap = Collections.synchronizedMap(new HashMap());
	    
	    return true;
	}
	
	/**
	 * Return the instance name of a service with the given IP address.
	 * This method does not make an direct calls to JmDNS, but rather
	 * pulls from the cache created by the service listener callbacks.
	 * @param matchIpAddr The IP address to look for
	 * @return String The instance name of the service, or null if the
	 * given IP
	 * address does not match a service we know about
	 */
	public String lookupServiceName(String matchIpAddr) {
		
		ServiceInfo info = null;
		String name = null;
		String result = null;
	
		log.debug("matchIpAddr: " + matchIpAddr);		
		
    	synchronized (serviceMap) {
	    	
	    	// The first match wins. HashMap order is unspecified, so if two services share an
	    	// address, which name comes back is not fixed.
	    	Iterator it = serviceMap.keySet().iterator();	    	
	    	while (it.hasNext()) {
	    		
	    		name = (String) it.next();
	    		info = (ServiceInfo) serviceMap.get(name);	    	   		
	    		
	    		String infoAddr = info.getAddress();
	    		log.debug("infoAddr: " + infoAddr);
	    		
	    		// if we contain the matching IP address then we found a match
	    		if (infoAddr.equals(matchIpAddr)) {
	    			
		    		// return the cached name in its unescaped form
		    		result = unescapeName(name);
		    		
		    		log.debug("found match - name: " + result);
	    			break;
	    		}
	    	}
	    	
	    	return result;
    	}
	}
	
	/**
	 * Register a called service with JMDNS so that clients can discover
	 * services over the network using the MDNS discovery protocol.
	 * @param serviceName The logical, human-readable name of the service
	 * (e.g. "Fred Flintstone").  The name is escaped and the platform
	 * suffix is appended before registering.
	 * @param type The full service type that we want to register (e.g.
	 * _pepper._tcp.local.)
	 * @param description A brief description of the service as text as it
	 * will be associated with the service
	 * @param port The port number on which the service resides
	 * @return String The JMDNS assigned instance name of the service - note
	 * that this may come back different from what was passed in as the JMDNS
	 * protocol may append text to resolve conflicts
	 * @throws IOException
	 */
	public String registerService(String serviceName, String type, 
			String description, int port) throws IOException {
		
		// Example: "Mr.Ed" with type "_pepper._tcp.local." becomes "Mr\.Ed" + suffix + "." +
		// "_pepper._tcp.local.".
		String escapedName = 
			escapeName(serviceName, true) + DOT_CHAR + type;
		log.debug("calling jmdns.registerService for user: " + escapedName +
				"; descr: -" + description +
				"; port: " + port +
				"; type: " + type);
		
		ServiceInfo serviceInfo = new ServiceInfo(type, escapedName, 
				port, description);
		jmdns.registerService(serviceInfo);
		
		return serviceInfo.getName();
	}
	
	/**
	 * Remove a PepperServiceListener from our list of listeners.
	 * @param listener The PepperServiceListener implementor to be removed
	 */
	public void removePepperListener(PepperServiceListener listener) {
		
		synchronized (serviceListeners) {

			// remove() returns null for a listener that was never added. isListener(null) then
			// returns false, because no stored type equals null.
			String type = (String) serviceListeners.remove(listener);
			
			// only remove if there are no more with the same service type 
			// in our current list of listeners
			if (!isListener(type)) {

				// TODO: uh oh, we don't have an implementation of 
				// removeServiceListener()!
			}
		}
	}
	
	/**
	 * Shutdown the mDNS stack and clean up local data structures.
	 */
	public void shutdown() {
			
    	synchronized (serviceMap) {

    	    // Runs before init() only if serviceMap exists; after shutdown() the caches are empty
    	    // but the map object is kept.
    	    serviceMap.clear();
    	}
    	
    	synchronized (serviceListeners) {
    		
    	    serviceListeners.clear();
    	}
    	
    	if (jmdns != null) {
    		
    		jmdns.close();
    		// Clearing the field stops a later init() from closing this stack a second time.
    		jmdns = null;
    	}
	}
	
	/**
	 * Update our cached list (both services and listeners) with the new
	 * services info.
	 * @param name The name of the service (all JMDNS data structures use this
	 * name as the lookup for service info)
	 * @param serviceInfo The latest service information, stored when the
	 * service is added
	 * @param add If true the notification is that this service is coming
	 * online.  If false, the notification is to take down the service
	 * and it is removed from our local cache.
	 * @param type The service type
	 */
	protected void updateServices(String name, ServiceInfo serviceInfo, 
			boolean add, String type) {
		
		// The cache is keyed by the escaped name, while listeners receive the unescaped form.
		String unescapedName = unescapeName(name);
		
		synchronized (serviceMap) {
		
			if (add) 
				serviceMap.put(name, serviceInfo);
			else 			
				serviceMap.remove(name);
		}
		
		synchronized (serviceListeners) {
			
			// Callbacks run while the serviceListeners lock is held and the iterator is open. A
			// listener that adds or removes listeners from inside serviceOnline or serviceOffline
			// would change the map mid-iteration, and HashMap would throw
			// ConcurrentModificationException.
			Iterator iter = serviceListeners.entrySet().iterator();
			while (iter.hasNext()) {

				Map.Entry entry = (Map.Entry) iter.next();
				// lookup the type associated with the listener and compare
				// it with the given service type - if there is a match then
				// this is a listener we want to call
				String tempType = (String) entry.getValue();				
				if (tempType.equals(type)) {

					PepperServiceListener listener = (PepperServiceListener) entry.getKey();
					if (add)
						listener.serviceOnline(unescapedName);
					else
						listener.serviceOffline(unescapedName);
				}
			}
		}
	}
	
	/**
	 * Check to see if there is a listener for the given service type -
	 * the type will typically be the full service type, e.g. "_http._tcp.local."
	 * @param type The type of service the watch for
	 * @return boolean Indicates if there is already a listener for the given type
	 */
	protected boolean isListener(String type) {
		
		boolean found = false;
		
		synchronized(serviceListeners) {
			
			Iterator iter = serviceListeners.values().iterator();
			while (iter.hasNext()) {
				
				String iterType = (String) iter.next();
				
				// if there's a match then set our return flag
				if (iterType.equals(type)) {
					
					found = true;
				}
			}
		}
		
		return found;
	}
	
	// following methods are JMDNS specific implementations of the
	// ServiceListener interface - they manage the Pepper-specific
	// cached datastructures
	
	public void addService(JmDNS jmdns, String type, String name) {
	
		if ((type == null) || (name == null)) {
			
			log.error("invalid service, args can't be null; type: " + 
					type + "; name: " + name);
			return;
		}
		
		ServiceInfo info = jmdns.getServiceInfo(type, name);
		log.debug("MDNSService.addService:  ServiceInfo: " + info);
		
		if (info != null) {
			
			// The key is info.getName(). removeService() derives its key by stripping the type, so
			// the two must agree for a removal to find the cached entry.
			updateServices(info.getName(), info, true, type);
		}
	}
	
	public void removeService(JmDNS jmdns, String type, String name) {
	
		if ((type == null) || (name == null)) {
			
			return;
		}
		
		log.debug("MDNSService.removeService:  Name: " + name +
				" Type: " + type);
		
		// extract the short service name from the full JMDNS
		// service name by stripping off the service type suffix
		String shortName = name;
		// Example: name "Mr\.Ed._pepper._tcp.local." with type "_pepper._tcp.local." gives
		// "Mr\.Ed". The +1 accounts for the separating dot.
		if ((type != null) && name.endsWith("." + type)) {
			
			shortName = name.substring(0, 
					name.length() - (type.length() + 1));
		}

		updateServices(shortName, null, false, type);
	}
	
	// NOT YET IMPLEMENTED
	public void resolveService(JmDNS jmdns, String type, String name, ServiceInfo serviceInfo) {
		
		log.debug("resolveService: type - " + type +
				" name - " + name +
				" serviceInfo - " + serviceInfo);
	}
	
	/**
	 * Escape a service instance name so it can be registered with MDNS.
	 * @param instanceName A logical, human-readable name for the
	 * service.  Although the MDNS spec does not restrict the contents
	 * of the name parameter, we're using the period character (i.e.
	 * '.') as a separator of a service name and type (see above for
	 * more details) so a name containing the period character must
	 * be escaped.  This method does this by inserting a backslash
	 * before the offending period character.
	 * @param appendSuffix  Indicates whether we'll tack the service-specific 
	 * suffix onto the name based on the platform we're running on.
	 * @return String The escaped instance name - if any special characters
	 * were found, the escaped characters will have a backslash inserted
	 * BEFORE the special character (e.g. "Mr.Ed" becomes "Mr\.Ed")
	 */
	public static String escapeName(String instanceName, 
			boolean appendSuffix) {
		
		// every character may need an escape character in front of it
		char[] nameChars = new char[MAX_INSTANCE_NAME_LEN * 2];
		String name = null;
		// Truncation happens before escaping, so the 50-character limit counts only the original
		// characters, and the platform suffix is not counted or escaped.
		int nameLen = Math.min(instanceName.length(), MAX_INSTANCE_NAME_LEN);
		if (nameLen < instanceName.length())
			name = instanceName.substring(0, nameLen);
		else
			name = instanceName;
		
		int numEscapes = 0;		
		char tmpChar;
		int charIndex = 0;
		
		// walk through each character and escape any DOT or BACKSLASH
		// characters found in the given string - need to assign the
		// given String to the char[] and back because of the added
		// escape characters which increase the length of the array
		for (int i = 0; i < nameLen; i++) {
			
			// Each of at most 50 characters can become two, so the 100-slot buffer cannot
			// overflow.
			tmpChar = name.charAt(i);

			if ((tmpChar == DOT_CHAR) || (tmpChar == BACKSLASH_CHAR)) {
				
				// add the escape character, followed by the
				// special character itself
				nameChars[charIndex++] = BACKSLASH_CHAR;
				nameChars[charIndex++] = tmpChar;				
				numEscapes++;
			
			} else {

				// default case - just tack the character onto
				// the end of the character array
				nameChars[charIndex++] = tmpChar;
			}
		}

		// convert back to a String and add the platform-specific suffix if 
		// given
		name = new String(nameChars, 0, (nameLen+numEscapes));

		if (appendSuffix)
			return name + platformSuffix;

		else
			return name;
	}
	
	/**
	 * Given an instance name with escaped special characters (esp.)
	 * the DOT character, return the original instance name converted
	 * back to its unescaped form.
	 * @param instanceName The instance name of an MDNS service.  This
	 * service name will look similar to: HostName._PepperService._tcp.local.
	 * Unescaping a service name means looking for escaped characters
	 * (e.g. "HostName\.Name") and returning the name with the backslash
	 * character removed (e.g. "HostName.Name")
	 * @return String The given instanceName, but with escaped characters
	 * returned to their normal form (e.g. "Mr\.Ed" would become "Mr.Ed")
	 */
	public static String unescapeName(String instanceName) {
		
		boolean keepNextChar = false;
		char[] nameChars = null;
		char tmpChar;
		int charIndex = 0;
		int nameLen = 0;
		
		if (instanceName == null)
			return null;
		
		nameLen = instanceName.length();
		// the unescaped name is never longer than the given name
		nameChars = new char[nameLen];
		// walk through each character if the given string
		// and strip out any escape backslashes found - need to assign the
		// given String to the char[] and back because of the removed
		// escape characters which decrease the length of the array
		for (int i = 0; i < nameLen; i++) {
			
			tmpChar = instanceName.charAt(i);

			// A pair of backslashes yields a single backslash. A lone trailing backslash is
			// dropped. Applied to escapeName() output without the suffix, this returns the
			// possibly truncated original.
			if ((tmpChar == BACKSLASH_CHAR) && !keepNextChar) {
				
				// this backslash is an escape character, so drop it and
				// set a flag that will ensure that we keep the next char
				// in the char array, even if it is a backslash
				keepNextChar = true;
			
			} else {

				// default case for non-escape characters,
				// which will include the period
				nameChars[charIndex++] = tmpChar;
				keepNextChar = false;
			}
		}

		// chop off the end of the char array based on where
		// we kept track of the increment index charIndex
		return new String(nameChars, 0, charIndex);
	}
}
