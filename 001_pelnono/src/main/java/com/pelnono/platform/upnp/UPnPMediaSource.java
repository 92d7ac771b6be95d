package com.pelnono.platform.upnp;

import com.pelnono.platform.media.sources.MediaSource;
import com.pelnono.platform.program.ClientManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Represents a UPnP content source
 */
public class UPnPMediaSource implements MediaSource {
	private static Log log = LogFactory.getLog("com.pelnono.platform.upnp.UPnPMediaSource");
	
	// The UPnP device
	private Device dev;

	// The content directory service that we use to interact with the source
	private Service cdSvc;

	// Icon used to represent a photo container
	private static ImageIcon photoIcon = null;
		
	/**
	 * Constructor takes the UPnP device for the media source, and the content directory service for that device
	 * @param dev
	 * @param cdSvc
	 */
	public UPnPMediaSource(Device dev, Service cdSvc) {
		// photoIcon is static: the first source constructed loads it, and every later source
		// shares it. ClientManager's GUI provider must therefore be available at that first
		// construction.
		this.dev = dev;
		this.cdSvc = cdSvc;

		if (photoIcon == null) {
			photoIcon = new ImageIcon(ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getCommonResource("resources/icons/folder-blue-rght.png"));
		}
	}
	
	/**
	 * The name of the source is just the name of its associated UPnP device
	 */
	public String getName() {
		return dev.getFriendlyName();
	}
	
	/**
	 * Returns a string representation of this source
	 */
	public String toString() {
		return dev.getFriendlyName();
	}
	
	/**
	 * Returns the UPnP device represented by this source
	 * @return UPnP device of this source
	 */
	public Device getUPnPDevice() {
		return dev;
	}
	
	/**
	 * Get the list of objects that is at the root container of the specified type.
	 */
	public List getContainerList(int contentType) {
		// "0" is the ContentDirectory root container ID.
		return getContainerList(contentType, "0");
	}

	/**
	 * Gets the list of objects within the specified subcontainer.
	 * @param contentType The type of content that the container holds
	 * @param objectID The id of the root container
	 * @return list of objects as an <code>ArrayList</code> of <code>MediaContainer</code>
	 */
	public List getContainerList(int contentType, String objectID) {
		try {
			// Filter "*" asks for all properties. Starting index 0 with requested count 0 asks the
			// device for all matches in one response.
			String xmlDoc = search(objectID, contentType, "*", 0, 0);

			return getContentList(xmlDoc, contentType);
		}
		catch (Exception ex) {
			// Every failure is logged and ends in an empty list, indistinguishable from a search
			// with no results. This includes an illegal content type, an unreachable device and
			// unparsable XML.
			log.error("Unable to search UPnP source " + dev.getFriendlyName() + ": " + ex.getMessage());
		}
		
		// If it fails for whatever reason, just return an empty list
		return new ArrayList();
	}
	
	/**
	 * Use UPnP search action to find all containers of the various content types
	 * @param containerId The container to search within.
	 * @param searchType The type of search to perform. Current types include:
	 * 0 All. Returns all containers, videos, music, photos
	 * 1 Artist. Search within music for folders containing artists
	 * 2 Album. Search within music for folders containing albums
	 * 3 Genre. Search within music for folders containing genres
	 * 4 Playlist. Search within music for folders containing playlists
	 * 11 Photo. Search within photos for folders containing photos or photo albums
	 * 21 Video. Search within videos for folders containing video albums
	 * @param filter See UPnP spec for description of these parameters
	 * @param startingIndex ""
	 * @param count ""
	 * @return The resulting didl-lite document containing the container items
	 */
	public String search(String containerId, int searchType, String filter, int startingIndex, int count) throws Exception {
		String s;
		
		// An unknown search type throws before the device is contacted. Type 0 sends empty search
		// criteria.
		switch (searchType) {
			case 0:
				s = "";
				break;
			case 1:
				s = "upnp:class = \"object.container.person.musicArtist\"";
				break;
			case 2:
				s = "upnp:class = \"object.container.album.musicAlbum\"";
				break;
			case 3:
				s = "upnp:class = \"object.container.genre.musicGenre\"";
				break;
			case 4:
				s = "upnp:class = \"object.container.playlistContainer\"";
				break;
			case 11:
				s = "upnp:class = \"object.container.album.photoAlbum\"";
				break;
			case 21:
				s = "upnp:class = \"object.container.album.videoAlbum\"";
				break;
			default:
				throw new Exception("Illegal search type");
		}

        // Get the search action
		Action searchAction = cdSvc.getAction("Search");
		
		// Checked before any argument is set, since not every content directory implements Search.
		if (searchAction == null) {
			throw new Exception("Content directory service on UPnP device " + cdSvc.getDevice().getFriendlyName() + " does not support the search action");
		}
		
        // Set the action arguments
		searchAction.setArgumentValue("ContainerID", containerId);
		searchAction.setArgumentValue("SearchCriteria", s);
		searchAction.setArgumentValue("Filter", filter);
		searchAction.setArgumentValue("StartingIndex", startingIndex);
		searchAction.setArgumentValue("RequestedCount", count);
		// Empty sort criteria leave the result order to the device.
		searchAction.setArgumentValue("SortCriteria", "");

        // Execute the action, and throw an exception if it fails
		if (searchAction.postControlAction() == false) {
			UPnPStatus status = searchAction.getControlStatus();
			throw new Exception("UPnP Search error: " + status.getDescription()); 
		}
		
		ArgumentList outArgList = searchAction.getOutputArgumentList();
		Argument result = outArgList.getArgument("Result");
		// Result carries DIDL-Lite XML as a string; getContentList turns it into containers.
		String xmlDoc = result.getValue();

		return xmlDoc;
	}

	/**
	 * BrowseDirectChildren lists the children of objectId, while BrowseMetadata describes objectId
	 * itself. Returns the raw DIDL-Lite Result string.
	 */
	public String browse(String objectId, int startingIndex, int count, String filter, boolean browseChildren) throws Exception {
		String browseFlag;
		
		if (browseChildren) {
			browseFlag = "BrowseDirectChildren";
		}
		else {
			browseFlag = "BrowseMetadata";
		}

		Action browseAction = cdSvc.getAction("Browse");
		browseAction.setArgumentValue("ObjectID", objectId);
		browseAction.setArgumentValue("BrowseFlag", browseFlag);
		browseAction.setArgumentValue("Filter", filter);
		browseAction.setArgumentValue("StartingIndex", startingIndex);
		browseAction.setArgumentValue("RequestedCount", count);
		browseAction.setArgumentValue("SortCriteria", "");
		
		if (browseAction.postControlAction() == false) {
			UPnPStatus status = browseAction.getControlStatus();

			throw new Exception("UPnP Browse error: " + status.getDescription()); 
		}
		
		ArgumentList outArgList = browseAction.getOutputArgumentList();
		Argument result = outArgList.getArgument("Result");
		String xmlDoc = result.getValue();
		
		return xmlDoc;
	}
	
	/**
	 * Builds one UPnPMediaContainer per direct container child of the DIDL-Lite root. Item
	 * elements are ignored, and parse errors propagate to the caller.
	 */
	public List getContentList(String xmlDoc, int contentType) throws Exception {
		ArrayList contentList = new ArrayList();

		// XML doc is null if search fails to reach the device or something
		if (xmlDoc == null) {
			return contentList;
		}
			
		// Parse the xml doc into a jdom object; the document comes from a remote device,
		// so external entities are not resolved
		SAXBuilder parser = new SAXBuilder();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = parser.build(new StringReader(xmlDoc));
		Element rootEl = doc.getRootElement();
		// Namespaces are looked up by the prefixes declared on the root element.
		Namespace dcNS = rootEl.getNamespace("dc");
		rootEl.getNamespace("upnp");
		Namespace defaultNS = rootEl.getNamespace("");
		List list = rootEl.getChildren("container", defaultNS);

		Iterator itr = list.iterator();
		
		while (itr.hasNext()) {
			Element el = (Element) itr.next();
			
			Element titleEl = el.getChild("title", dcNS);
			
			// Containers without a dc:title are skipped rather than shown untitled.
			if (titleEl == null) {
			    continue;
			}	
				
			String title = titleEl.getText();
			// JDOM returns null when the id attribute is absent, and that null is passed on as the
			// object ID.
			String objectId = el.getAttributeValue("id");

			UPnPMediaContainer container = new UPnPMediaContainer(this, title, contentType, objectId);

			// Photo containers get the photo folder icon
			if (contentType == 11) {
			    container.setLeafIcon(photoIcon);
			    container.setOpenIcon(photoIcon);
			    container.setClosedIcon(photoIcon);
			}

			contentList.add(container);
		}
		
		return contentList;
	}	
}
