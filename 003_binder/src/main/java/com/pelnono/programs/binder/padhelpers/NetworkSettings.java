/*
 * Keeps the saved wireless-network settings as the XML data of one page that the binder program
 * loads and saves. Each saved network is a "network" element under the page root, with its
 * identity and security in attributes and its key and static IP settings in child elements.
 * Root-level "autoConnect", "disabled" and "MAC" elements hold global flags. createAccessPoint and
 * newNetworkElement convert between these elements and AccessPoint objects. Instance methods that
 * read or change the document lock on networkDoc, and each change is written back through
 * savePage, so load must have set networkDoc before any of them runs.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.wifi.AccessPoint;
import com.pelnono.platform.wifi.BadESSIDException;
import com.pelnono.platform.wifi.KeyHexException;
import com.pelnono.platform.wifi.KeyLengthException;
import com.pelnono.platform.wifi.NetParams;
import com.pelnono.platform.xml.JDOMUtils;
import com.pelnono.programs.binder.BinderProgram;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * An instance is bound to the single page document read by load in the constructor; nothing
 * reloads it later, so every later change works on that in-memory tree.
 */
public class NetworkSettings {
	
	/* Pages */
	
	private static final String NETWORK_SETTINGS_PAGE = "data/Settings/Network";
	/**
	 * Used only by onNetworkSettingsPage, which treats this setup page like the settings page when
	 * deciding whether to refresh.
	 */
	private static final String SETUP_PAGE = "data/Setup/Network";
	private static final String EMPTY_STRING = "";
	
	public static final String NORMAL_MODE = "normal";
	public static final String ADHOC_MODE = "adhoc";
	
	/**
	 * setIPMode writes these same literal strings, so a value read back with getIPMode is
	 * "manual", "dhcp" or whatever else the page held.
	 */
	public static final String MANUAL = "manual";  // ipmode attribute value
	public static final String DHCP = "dhcp";
	/**
	 * Also the default returned by getSecurity and getSharedKeyAuth when their attribute is
	 * absent.
	 */
	public static final String OPEN = "open";  // security attribute value
	public static final String SHARED_KEY = "shared";
	public static final String WEP = "wep";
	public static final String WPA = "wpa";
	public static final String WPA2 = "wpa2";
	
	/* xpaths  */

	private static final String NETWORKS_XPATH = "/page/network";
	
	/* page elements */
	
	private static final String ADDRESS_EL = "address";
	private static final String AUTH_ATTR = "auth";         // shared key authentication attribute for 'network' element
	private static final String AUTOCONNECT_EL = "autoConnect";
	private static final String BSSID_ATTR = "bssid";		// AP MAC for network element
	private static final String BROADCAST_EL = "broadcast";
	private static final String DISABLED_EL = "disabled";   // disabled network
	private static final String DOMAINS_EL = "domains"; 
	private static final String ENABLED_ATTR = "enabled"; // booleans autoconnect enabled
	private static final String ESSID_ATTR = "essid"; 
	private static final String FALSE_VAL = "false"; // boolean attr values
	private static final String GATEWAY_EL = "gateway";
	private static final String IPMode_ATTR = "ipmode";		// ipmode attribute for network elements
	private static final String KEY_EL = "key";
	private static final String LAST_CONNECT_ATTR = "last-connect";        // last connect attribute of network element
	private static final String MAC_EL = "MAC";  // MAC address
	private static final String NAMESERVERS_EL = "nameservers";
	private static final String NETMASK_EL = "netmask";
	private static final String NETWORK_EL = "network";
	private static final String SECURITY_ATTR = "security"; // WEP & WPA flags
	private static final String TRUE_VAL = "true"; // boolean attribute values
	private static final String TYPE_ATTR = "type"; // type attribute of network elements

	private static final Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");
	
	private BinderProgram binder;
	/**
	 * Kept so savePage can hand the same page object back to the binder for writing.
	 */
	private Page networkPage = null;
	/**
	 * The page's JDOM tree; it is both the settings data and the lock object for every
	 * synchronized block here.
	 */
	private Document networkDoc = null;

	/**
	 * Loads the page at once, so a constructed instance already has networkDoc set.
	 */
	public NetworkSettings(BinderProgram binder) throws Exception{
		this.binder = binder;
		load();
	}
	
	/**
	 * Builds the element from the AP and appends it after any existing network elements; pass
	 * save=false when the caller saves later itself, as updateNetwork and updateNetParams do.
	 */
	Element addNetwork(AccessPoint ap, boolean save, boolean manual) {
		Element network = null; 
		log.debug("addNetwork called for ESSID - " + ap.getESSID());
		synchronized (networkDoc) {
			List networks = networkDoc.getRootElement().getChildren(NETWORK_EL);
			network = newNetworkElement(ap, manual);
			networks.add(network);
		}
		if (save) {
			savePage();
		}
		return network;
	}

	/**
	 * Removing the root's "disabled" element is what makes getEnabled return true; the page is
	 * saved even when nothing was removed.
	 */
	void clearDisabled() {
		Element rootEl = null;
		Element disabledEl = null;
		
		synchronized (networkDoc) {
			rootEl = networkDoc.getRootElement();
			disabledEl = rootEl.getChild(DISABLED_EL);
			if (disabledEl != null) {
				rootEl.removeChild(DISABLED_EL);
			}
		}
		savePage();
	}

	/**
	 * Drops the static IP children and marks the network as dhcp, the reverse of setNetParams.
	 */
	static void clearNetParams(Element network) {
		network.removeChild(ADDRESS_EL);
		network.removeChild(BROADCAST_EL);
		network.removeChild(DOMAINS_EL);
		network.removeChild(GATEWAY_EL);
		network.removeChild(NAMESERVERS_EL);
		network.removeChild(NETMASK_EL);
		setIPMode(network, true);
	}
	
	/**
	 * Rebuilds an AccessPoint from a stored element, or returns null when the element has no
	 * ESSID, an unparsable last-connect or an ESSID the AccessPoint constructor rejects.
	 */
	static AccessPoint createAccessPoint(Element network) {
		AccessPoint ap=null;
		NetParams netParams = null;
		Element keyEl = null;
		String address = null;
		String bssid = null;
		String essid = null;
		String key = null;
		String type = null;
		String tmp = null;
		int keyLen=0;
		long lastConnect = 0;
		boolean adhoc = false;
		boolean broadcast = true; 
		boolean sharedKey = false;
		boolean wpa = false;
		boolean wpa2 = false;
		boolean wep = false;
		
		// A null element yields null, which getSavedNetworks logs and skips.
		if (network == null) return null;
		
		// Process attributes
		
		tmp = network.getAttributeValue(ESSID_ATTR);
		// The ESSID is required; without it there is nothing to build the AP from.
		if ( (tmp == null) || (tmp.length() == 0) ) {
			log.error("Invalid network; no essid.");
			return ap;
		}
		// The attribute is stored URL-encoded by newNetworkElement, so it is decoded here; the
		// one-argument decode uses the platform default charset.
		essid = URLDecoder.decode(tmp);
		
		tmp = network.getAttributeValue(BSSID_ATTR);
		if ( (tmp != null) && (tmp.length() != 0) ) {
			bssid = tmp;
		} else {
			log.info("No BSSID for SSID: "+ essid);
		}
		
		// Prefix matching: "wep..." sets WEP and then checks auth; "wpa2" also starts with "wpa",
		// so it enters the WPA branch and only an exact "wpa2" sets wpa2.
		tmp = network.getAttributeValue(SECURITY_ATTR);
		if (tmp != null) {
			String security = tmp.trim();
			if (security.startsWith(WEP)) {
				wep = true;
				tmp = network.getAttributeValue(AUTH_ATTR);
				if (tmp != null && tmp.trim().startsWith(SHARED_KEY))
					sharedKey = true;
			} else if (security.startsWith(WPA)) {
				wpa = true;
				if (security.equals(WPA2))
					wpa2 = true;
			}
		} 
		
		// type "manual" marks a hidden network (no ESSID broadcast) and "adhoc" an ad-hoc one;
		// "scan" or any other value leaves both defaults.
		type = network.getAttributeValue(TYPE_ATTR);
		if (type != null) {
			if (type.trim().startsWith(MANUAL)) {
				broadcast = false;
			} else if (type.trim().startsWith(ADHOC_MODE)) {
				adhoc = true;
			}
		} 
		
		// A missing last-connect keeps 0, but a malformed one returns the still-null AP, so the
		// whole network is dropped.
		tmp = network.getAttributeValue(LAST_CONNECT_ATTR);
		if (tmp != null) {
			try {
				lastConnect = Long.parseLong(tmp);
			} catch (NumberFormatException e) {
				log.error("Invalid last-connect value in network - " +essid);
				return ap;
			}
		} else {
				log.debug("No last-connect attribute - "+ essid);
		}
		
		// Process child elements
		
		keyEl = network.getChild(KEY_EL);
		// The key text is used untrimmed here, unlike getKey, which trims it.
		if (keyEl != null) {
			key = keyEl.getText();
			keyLen = key.length();
		}
		
		// Static IP settings are loaded only when an address is present; the other fields may then
		// be empty strings.
		address = getAddress(network);
		if (address.length() > 0) {
			netParams = new NetParams(address,  getNetmask(network), getNameservers(network), 
					 getGateway(network), getDomains(network), getBroadcast(network));
		}
		
		// If the secure constructor throws a key length or hex error, ap stays null and the
		// network falls through to an open AP below with the same ESSID.
		if (wep || wpa) {
			try {
				ap =  new AccessPoint(essid, key, wpa);
				if (sharedKey) ap.setSharedKeyAuth(true);
				if (wpa2) ap.setWPA2(true);
				log.debug("created new secure AP instance for essid - "+ essid);
			} catch (BadESSIDException e) {
				log.error("bad essid for network - " + essid);
				return null;
			} catch (KeyLengthException e) {
				// No return here, so the open-AP fallback below runs.
				log.error("bad key length for network - " + essid);
			} catch (KeyHexException e) {
				log.error("invalid hexidecimal key for network - "+ essid);
			}
		} 
		
		// Reached for open networks and for secure ones whose key was rejected.
		if (ap == null) {
			try {
				ap =  new AccessPoint(essid);
				log.debug("created new open AP instance for essid - "+ essid);
			} catch (BadESSIDException e) {
				log.error("bad essid for network - " + essid);
				return null;
			}
		}
		
		ap.setLastConnect(lastConnect);
		
		if (adhoc) ap.setAdhoc(true);
		
		if (bssid != null) {
			ap.setBSSID(bssid);
		}
		
		if (!broadcast) {
			ap.setBroadcastESSID(false);
		}
		
		if (netParams != null) {
			ap.setNetParams(netParams);
		}
		// Marks the freshly built AP as unmodified so the setters above do not make updateNetwork
		// rewrite its element.
		ap.clearModified();
		
		return ap;
	}
	
	/**
	 * Map key for getSavedNetworks: the BSSID when stored, otherwise the trimmed decoded ESSID.
	 */
	private String createNetsMapKey(Element networkEl) {
		String result = null;
		
		String bssid = getBSSID(networkEl);
		if ( bssid.length() > 0) {
			result = bssid;
		} else {
			String essid = getESSID(networkEl);
			result = essid.trim();
		}
		return result;
	}

	/**
	 * Removes only the first element whose BSSID or ESSID equals the AP's; each element is checked
	 * for a BSSID match first, then an ESSID match, before moving on. Returns whether one was
	 * removed.
	 */
	boolean deleteSavedNetwork(AccessPoint ap) {
		boolean result = false;
		Element network = null;
		String bssid = ap.getBSSID();
		String essid = ap.getESSID();
		String tmpBSSID = null;
		String tmpESSID = null;
		
		synchronized (networkDoc) {
			List networkList = networkDoc.getRootElement().getChildren(NETWORK_EL);
			int removeIndex = -1;
			for (int i = 0; i < networkList.size(); i++ ) {
				network = (Element) networkList.get(i);
				tmpBSSID = getBSSID(network);
				// getBSSID returns an empty string for a missing attribute, so an AP with a null
				// BSSID never matches on it.
				if ( (bssid != null) && (bssid.equals(tmpBSSID))) {
					removeIndex = i;
					result = true;
					break;
				} 
				tmpESSID = getESSID(network);
				if ( (essid != null) && (essid.equals(tmpESSID))) {
					removeIndex = i;
					result = true;
					break;
				}
			}
			// The page is saved only when an element was removed.
			if (removeIndex != -1) {
				log.debug("deleting network index - " + removeIndex);
				networkList.remove(removeIndex);
				savePage();
			}
			return result;
		}
	}
	
	void deleteNetworks() {
		synchronized (networkDoc) {
			// removeChildren reports whether any network element existed, which skips the save for
			// an already empty list.
			boolean removed = networkDoc.getRootElement().removeChildren(NETWORK_EL);
			if (removed) savePage();
		}
	}
	
	/**
	 * Returns the trimmed address text, or an empty string when the child or its text is missing;
	 * the other getX(Element) readers for child text follow the same rule.
	 */
	public static String getAddress(Element network) {
		Element addressEl = network.getChild(ADDRESS_EL);
		String result = null;
		if (addressEl != null) result = addressEl.getText();
		if (result == null) return EMPTY_STRING;
		else return result.trim();
	}

	/**
	 * Autoconnect defaults to on; only an enabled attribute exactly equal to "false" turns it off,
	 * so "FALSE" or a missing element both give true.
	 */
	boolean getAutoConnect() {
		Element autoEl = null;
		String autoVal = null;
		boolean result = true;
		
		synchronized (networkDoc) {
			autoEl = networkDoc.getRootElement().getChild(AUTOCONNECT_EL);
			if (autoEl != null) {
				autoVal = autoEl.getAttributeValue(ENABLED_ATTR);
			}
		}
		if ( (autoVal != null) && (autoVal.equals(FALSE_VAL))) result = false;
		return result;
	}

	public static String getBroadcast(Element network) {
		Element broadcastEl = network.getChild(BROADCAST_EL);
		String result = null;
		if (broadcastEl != null) result = broadcastEl.getText();
		if (result == null) return EMPTY_STRING;
		else return result.trim();
	}

	/**
	 * Returns the raw, untrimmed attribute, or an empty string when absent.
	 */
	public String getBSSID(Element network) {
		String result = network.getAttributeValue(BSSID_ATTR);
		if (result == null) return EMPTY_STRING;
		else return result;
	}

	public static String getDomains(Element network) {
		Element domainsEl = network.getChild(DOMAINS_EL);
		String result = null;
		if (domainsEl != null) result = domainsEl.getText();
		if (result == null) return EMPTY_STRING;
		return result.trim();
	}
	
	/**
	 * The mere presence of a root "disabled" element means disabled; its content is ignored.
	 */
	boolean getEnabled() {
		synchronized (networkDoc) {
			if (networkDoc.getRootElement().getChild(DISABLED_EL) == null ) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static String getGateway(Element network) {
		Element gatewayEl = network.getChild(GATEWAY_EL);
		String result = null;
		if (gatewayEl != null) result = gatewayEl.getText();
		if (result == null) return EMPTY_STRING;
		else return result.trim();
	}

	public static String getNameservers(Element network) {
		Element nameserversEl = network.getChild(NAMESERVERS_EL);
		String result = null;
		if (nameserversEl != null) result = nameserversEl.getText();
		if (result == null) return EMPTY_STRING;
		else return result.trim();
	}

	public static String getNetmask(Element network) {
		Element netmaskEl = network.getChild(NETMASK_EL);
		String result = null;
		if (netmaskEl != null) result = netmaskEl.getText();
		if (result == null) return EMPTY_STRING;
		else return result.trim();
	}
	
	/**
	 * Reads the root MAC text trimmed, with an empty string when it is not set.
	 */
	public String getHWAddress() {
		String result;
		
		synchronized (networkDoc) {
			result = networkDoc.getRootElement().getChildTextTrim(MAC_EL);
			if (result == null) {
				result = EMPTY_STRING;
			} 
		}
		return result;
	}
	
	/**
	 * Returns the decoded ESSID, or an empty string (with an error logged) when the attribute is
	 * missing.
	 */
	public String getESSID(Element network) {
		String result = EMPTY_STRING;
		String tmp = network.getAttributeValue(ESSID_ATTR);
		if (tmp != null) {
		  result = URLDecoder.decode(tmp);
		} else {
			log.error("network element found with no ESSID attribute - " + network);
		}
		return result;
	}

	public String getKey(Element network) {
		String result = null;
		Element keyEl = null;
		
		keyEl = network.getChild(KEY_EL);
		if (keyEl != null) result = keyEl.getText();
		if (result == null) return EMPTY_STRING;
		else return result.trim();
	}
	
	/**
	 * Trimmed ipmode value, or an empty string when absent.
	 */
	public String getIPMode(Element network) {
		String result = null;
		if ((result = network.getAttributeValue(IPMode_ATTR)) == null) return EMPTY_STRING;
		else return result.trim();
	}
	
	/**
	 * Builds a map from createNetsMapKey to AccessPoint for every stored network that converts.
	 * Example: two elements with BSSID "x" and one with only ESSID "home" give two entries, "x"
	 * and "home"; a second element with BSSID "x" is logged and skipped, so the first one in
	 * document order wins.
	 */
	Map getSavedNetworks() {
		AccessPoint ap = null;
		HashMap result = new HashMap();
		Element networkEl = null;
		String key = null;
		String type = null;
		
		synchronized (networkDoc) {
			List networkEls = JDOMUtils.findNodes(networkDoc, NETWORKS_XPATH);
			for (Iterator networkIt = networkEls.iterator(); networkIt.hasNext(); ) {
				networkEl = (Element) networkIt.next();
				key = createNetsMapKey(networkEl);
				if (result.containsKey(key)) {
					log.error("Duplicate network elements saved in settings page - " + key);
					continue;
				}
				// Elements that fail conversion are left out of the map but stay in the document.
				ap = createAccessPoint(networkEl);
				if (ap != null) {
					log.debug("adding saved network; key: "+ key);
					result.put(key, ap);
				} else {
					log.error("couldn't create access point from network element.");
				}
			}
		}
		return result;
	}

	/**
	 * Finds the stored element for an AP, first by BSSID and then by ESSID, returning null when
	 * neither matches.
	 */
	public Element getNetwork(AccessPoint ap) {
		Element result = null;
    String bssid = ap.getBSSID();
    String xpath = null;
		synchronized(networkDoc) {
		// Only a BSSID of exactly 17 characters is used for lookup; any other value goes straight
		// to the ESSID search.
		if (bssid != null && bssid.length() == 17) {
			xpath = "/page/network[@bssid='" + bssid +"']";
			result = (Element) JDOMUtils.getNode(networkDoc, xpath);
		}
    if (result == null) {
			// The ESSID is URL-encoded to match the stored attribute form; URLEncoder output has
			// no single quote, so it fits inside the quoted XPath literal.
			String encName = URLEncoder.encode(ap.getESSID());
			xpath = "/page/network[@essid='"+ encName +"']";
			result = (Element) JDOMUtils.getNode(networkDoc, xpath);
    }
		}
    return result;
	}
	
	/**
	 * Trimmed security attribute, or "open" when the network has none.
	 */
	public String getSecurity(Element network) {
    String result =  network.getAttributeValue(SECURITY_ATTR);
    if (result == null) {
	    return OPEN;
    } else {
				return result.trim();
    } 
	}
	
	/**
	 * Trimmed auth attribute, or "open" when absent, so only WEP networks written with shared-key
	 * auth report "shared".
	 */
	public static String getSharedKeyAuth(Element network) {
    String result =  network.getAttributeValue(AUTH_ATTR);
    if (result == null) {
	    return OPEN;
    } else {
	    return result.trim();
    } 
	}
	
	/**
	 * Fetches the settings page through the binder and keeps both the page and its data document;
	 * the document is logged in full at debug level.
	 */
	private void load() throws Exception {
		networkPage = binder.loadPage(NETWORK_SETTINGS_PAGE);
		if (networkPage == null) log.error("Can't get network settings page!!!");
		
    networkDoc = networkPage.getPageData();
		if (networkDoc == null) {
			log.error("No PageDate in networksettings page...");
		} else {
			log.debug(JDOMUtils.docToString(networkDoc));
		} 
	}

	/**
	 * WPA networks are written as "wpa" or "wpa2". WEP also gets an auth attribute when shared-key
	 * auth is on. Open networks get no key child. ipmode starts as dhcp and becomes manual only if
	 * netParams are present.
	 */
	private Element newNetworkElement(AccessPoint ap, boolean manual) {
		// bssid is read from the AP and written only when it has exactly 17 characters, the same
		// length rule getNetwork uses to search by it.
		String bssid = null;
		Element network = new Element(NETWORK_EL);
		Element key = new Element(KEY_EL);
		
		// The ESSID is stored URL-encoded; createAccessPoint and getESSID decode it and getNetwork
		// encodes the search value the same way.
		network.setAttribute(new Attribute(ESSID_ATTR, URLEncoder.encode(ap.getESSID())));
		bssid = ap.getBSSID(); 
		if ( (bssid != null) && (bssid.length() == 17)) {
			network.setAttribute(new Attribute(BSSID_ATTR, bssid));
		}

		// "manual" makes createAccessPoint mark the AP as not broadcasting its ESSID; any other
		// type leaves it broadcasting.
		if (manual) {
			network.setAttribute(new Attribute(TYPE_ATTR, "manual"));
		} else {
			network.setAttribute(new Attribute(TYPE_ATTR, "scan"));
		}
		
		// Starts as dhcp; setNetParams below switches it to manual when the AP carries static
		// settings.
		setIPMode(network, true);
		
		if (ap.isWEP()) {
			network.setAttribute(new Attribute(SECURITY_ATTR, WEP)); // WEP flagged network.
      key.setText(ap.getKey());
      network.addContent(key);
      if (ap.isSharedKeyAuth()) {
	      network.setAttribute(new Attribute(AUTH_ATTR, SHARED_KEY));
      }
		} else if ((ap.isWPA())) {
			network.setAttribute(new Attribute(SECURITY_ATTR, ap.isWPA2() ? WPA2 : WPA)); // WPA flagged network.
      key.setText(ap.getKey());
      network.addContent(key);
		}
		// Static IP children are written only when the AP has NetParams.
		NetParams netParams = ap.getNetParams();
		if (netParams != null) {
			setNetParams(network, netParams) ;
      }

		return network;
	}
	
	 /**
	  * True when the binder's current page id is the settings page or the setup page, the two
	  * pages that show this data.
	  */
	 boolean onNetworkSettingsPage() {
		boolean result = false;
		String currentId = binder.getCurrentPage().getId();
		if (currentId.equals(NETWORK_SETTINGS_PAGE) || currentId.equals(SETUP_PAGE)) result = true;
		return result;
	}

	/**
	 * Saves the settings page and then refreshes the current page, but only when it is one that
	 * shows network settings.
	 */
	private void pageChange() {

		try {
			binder.savePage(this.networkPage, false);
		} catch (Exception e) {
			log.error("Error saving network settings", e);
		}
		
		if (onNetworkSettingsPage()) {
			binder.refreshCurrentPage(true);
		}
	}

	/**
	 * Writes the page back through the binder; a failure is logged and swallowed, so callers
	 * cannot tell whether the save succeeded.
	 */
	void savePage() {
		try {
			binder.savePage(this.networkPage, false);
		} catch (Exception e) {
			log.error("Couldn't save network settings page - ", e);
		}
	}
	
	/**
	 * Replaces the address child's text, creating the child when absent; the other private setters
	 * for child elements work the same way.
	 */
	private static void setAddress(Element network, String address) {
		Element ipaddrEl = network.getChild(ADDRESS_EL);
		if (ipaddrEl != null) {
			ipaddrEl.setText(address);
		} else {
			ipaddrEl = new Element(ADDRESS_EL);
			ipaddrEl.setText(address);
			network.addContent(ipaddrEl);
		}
	}
	
	/**
	 * Creates the root autoConnect element on first use and overwrites its enabled attribute with
	 * "true" or "false", then saves.
	 */
	void setAutoConnect(boolean enable) {
		Element rootEl = null;
		Element autoConnectEl = null;
		
		synchronized (networkDoc) {
			rootEl = networkDoc.getRootElement();
			autoConnectEl = rootEl.getChild(AUTOCONNECT_EL);
			if (autoConnectEl == null) {
				autoConnectEl = new Element(AUTOCONNECT_EL);
				rootEl.addContent(autoConnectEl);
			}
			if (enable) {
				autoConnectEl.setAttribute(new Attribute(ENABLED_ATTR, TRUE_VAL));
			} else {
				autoConnectEl.setAttribute(new Attribute(ENABLED_ATTR, FALSE_VAL));
			}
		}
		savePage();
	}
	
	private static void setBroadcast(Element network, String broadcast) {
		Element broadcastEl = network.getChild(BROADCAST_EL);
		if (broadcastEl != null) {
			broadcastEl.setText(broadcast);
		} else {
			broadcastEl = new Element(BROADCAST_EL);
			broadcastEl.setText(broadcast);
			network.addContent(broadcastEl);
		}
	}

	/**
	 * Adds a root "disabled" element once; calling it again leaves a single element. The page is
	 * saved either way.
	 */
	void setDisabled() {
		Element rootEl = null;
		Element disabledEl = null;
		
		synchronized (networkDoc) {
			rootEl = networkDoc.getRootElement();
			disabledEl = rootEl.getChild(DISABLED_EL);
			if (disabledEl == null) {
				disabledEl = new Element(DISABLED_EL);
				rootEl.addContent(disabledEl);
			}
		}
		savePage();
	}
	
	private static void setDomains(Element network, String domains) {
		Element domainsEl = network.getChild(DOMAINS_EL);
		if (domainsEl != null) {
			domainsEl.setText(domains);
		} else {
			domainsEl = new Element(DOMAINS_EL);
			domainsEl.setText(domains);
			network.addContent(domainsEl);
		}
	}

	private static void setGateway(Element network, String gateway) {
		Element gatewayEl = network.getChild(GATEWAY_EL);
		if (gatewayEl != null) {
			gatewayEl.setText(gateway);
		} else {
			gatewayEl = new Element(GATEWAY_EL);
			gatewayEl.setText(gateway);
			network.addContent(gatewayEl);
		}
	}
	
	/**
	 * true writes ipmode="dhcp", false writes ipmode="manual".
	 */
	private static void setIPMode(Element network, boolean dhcp) {
		if (dhcp) {
			network.setAttribute(new Attribute(IPMode_ATTR, "dhcp"));
		} else {
			network.setAttribute(new Attribute(IPMode_ATTR, "manual"));
			
		}
	}
	
	private static void setNameservers(Element network, String nameservers) {
		Element nameserversEl = network.getChild(NAMESERVERS_EL);
		if (nameserversEl != null) {
			nameserversEl.setText(nameservers);
		} else {
			nameserversEl = new Element(NAMESERVERS_EL);
			nameserversEl.setText(nameservers);
			network.addContent(nameserversEl);
		}
	}
	
	private static void setNetmask(Element network, String netmask) {
		Element netmaskEl = network.getChild(NETMASK_EL);
		if (netmaskEl != null) {
			netmaskEl.setText(netmask);
		} else {
			netmaskEl = new Element(NETMASK_EL);
			netmaskEl.setText(netmask);
			network.addContent(netmaskEl);
		}
	}
	
	/**
	 * Creates or overwrites the root MAC element with the given text, then saves.
	 */
	public void setHWAddress(String address) {
		String result = EMPTY_STRING;
		Element rootEl = null;
		Element macAddrEl = null;
		synchronized (networkDoc) {
			rootEl = networkDoc.getRootElement();
			macAddrEl = rootEl.getChild(MAC_EL);
			if (macAddrEl == null) {
				macAddrEl = new Element(MAC_EL);
				macAddrEl.setText(address);
				rootEl.addContent(macAddrEl);
			} else {
				macAddrEl.setText(address);
			}
		}
		savePage();
	}
	
	/**
	 * Writes the key text as given; getKey trims it on read but createAccessPoint does not.
	 */
	static void setKey(Element network, String key) {
		Element keyEl = network.getChild(KEY_EL);
		if (keyEl != null) {
			keyEl.setText(key);
		} else {
			keyEl = new Element(KEY_EL);
			keyEl.setText(key);
			network.addContent(keyEl);
		}
	}
	
	/**
	 * Stamps both the AP and the element with the current time in milliseconds since the epoch, so
	 * the stored value parses back with Long.parseLong in createAccessPoint.
	 */
	private void setLastConnect(AccessPoint ap, Element network) {
		Date current = new Date();
		long time =current.getTime();
		log.debug("setLastConnect() time= " + time);
		ap.setLastConnect(time);
		network.setAttribute(LAST_CONNECT_ATTR, Long.toString(time));
}
	
	/**
	 * Overwrites or adds all six static IP children from the NetParams and sets ipmode to manual.
	 */
	static void setNetParams(Element network, NetParams netParams) {
		setAddress(network, netParams.getAddress());
		setBroadcast(network, netParams.getBroadcast());
		setDomains(network, netParams.getDomains());
		setGateway(network, netParams.getGateway());
		setNameservers(network, netParams.getNameservers());
		setNetmask(network, netParams.getNetmask());
		setIPMode(network, false);
	}

	/**
	 * Sets auth on an existing element; a null element is only logged.
	 */
	static void setSharedKeyAuth(Element network, String authmode) {
		if (network != null) {
			network.setAttribute(AUTH_ATTR, authmode);
		} else {
			log.error("Trying to set auth attribute for nonexistent network");
		}
	}
	
	/**
	 * Makes the stored element match the AP, adding it when missing and rebuilding it when the AP
	 * reports changes; with lastConnect true it also stamps the connect time. One save follows.
	 */
	void updateNetwork(AccessPoint ap, boolean lastConnect) {
		Element rootEl = null;
		boolean manualNetwork=false;
		
		synchronized (networkDoc) {
			Element network = getNetwork(ap);
			if (network == null) {
				log.debug("updateLastConnect() adding network for essid = "+ ap.getESSID());
				network = addNetwork(ap, false, false);
			} else {
				log.debug("updateLastConnect() found network = "+ ap.getESSID());
				// An unmodified AP keeps its existing element untouched.
				if (ap.isModified()) {
					log.debug("updateLastConnect() - AP is modified; updating element.");
					rootEl = networkDoc.getRootElement();
					// The old element is removed and a new one appended, so a rebuilt network
					// moves to the end of the list and does not keep the old last-connect
					// attribute.
					rootEl.removeContent(network);
					
					// A hidden ESSID is stored with type "manual" so that createAccessPoint
					// restores broadcast=false.
					if (ap.getBroadcastESSID() != true) {
						manualNetwork = true;
					}
					// addNetwork and getNetwork lock networkDoc again; Java monitors are
					// reentrant, so the nested lock does not block this thread.
					network = addNetwork(ap, false, manualNetwork);
				}
			}
			// Runs on the new or rebuilt element, so the timestamp ends up on the element now in
			// the document.
			if (lastConnect) { 
				setLastConnect(ap, network);
			}
		}
		savePage();
	}
	
	/**
	 * Ensures the AP has a stored element and then writes its static IP settings there, switching
	 * the element to manual ipmode before one save.
	 */
	void updateNetParams(AccessPoint ap) {
		
		synchronized (networkDoc) {
			Element network = getNetwork(ap);
			if (network == null) {
				log.debug("updateNetConnect() adding network for essid = "+ ap.getESSID());
				network = addNetwork(ap, false, false);
			} else {
				log.debug("updateNetConnect() found network = "+ ap.getESSID());
			}
			// ap.getNetParams() is passed straight to setNetParams, which reads all six fields
			// from it, so callers must have set NetParams on the AP first.
			setNetParams(network, ap.getNetParams());
		}
		savePage();
	}
}
