/*
 * Represents one ContentDirectory object of a remote device as a tree node. computeChildren asks
 * the source for sub-containers and passes them this node's selection listener. containerSelected
 * browses the object once, parses the XML with JDOM, and turns each item that has at least one
 * usable res URL into a URLMediaItem. Both the parsed document and the item list are kept, so
 * later selections reuse them. The icon is static and loaded on the first construction.
 */
package com.pelnono.platform.upnp;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.media.sources.MediaContainer;
import com.pelnono.platform.media.sources.URLMediaItem;
import com.pelnono.platform.program.ClientManager;

import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class UPnPMediaContainer extends MediaContainer {
	
    private static Log log = LogFactory.getLog("com.pelnono.platform.upnp.UPnPMediaContainer");
	private String objectId;
	private Document doc = null;
	private int contentType;
	private List containerList = null;
	private static ImageIcon containerIcon = null;

	public UPnPMediaContainer(UPnPMediaSource source, int contentType){
		// Top-level containers use the source's name and object ID "0", the ContentDirectory root.
		this(source, source.getName(), contentType, "0");
		}
	
	public UPnPMediaContainer(UPnPMediaSource source, String name, int contentType, String objectId){		
		super(objectId,source);				
		this.name = name;
		this.contentType = contentType;
		this.objectId = objectId;
		
		// Loaded once and shared by every container as the leaf, open and closed icon.
		if (containerIcon == null)
			containerIcon = new ImageIcon(ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().getCommonResource("resources/icons/remote_computer.png"));
		
		setLeafIcon(containerIcon);
		setOpenIcon(containerIcon);
		setClosedIcon(containerIcon);
	}
	
	public List computeChildren(){
		// Replaces any earlier result; every entry is cast to UPnPMediaContainer and inherits this
		// node's selectionListener, so selections anywhere below reach the same listener.
		containerList = ((UPnPMediaSource)source).getContainerList(this.contentType, this.objectId);
		Iterator itr = containerList.iterator();
		while(itr.hasNext()){
			UPnPMediaContainer childContainer = (UPnPMediaContainer)itr.next();
			childContainer.selectionListener = this.selectionListener;
		}
		return containerList;
	}
	
	protected boolean containerSelected(){
		
		GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();		

		// First check to see if the items have already been loaded from 
		// a previous selection. Keep around in case the user reenters 
		// the selection element directly.
		if (mediaItemList != null){
			// A cached list is reused even when empty, so a container with no items is never
			// browsed again.
			gsp.writeStatus("Found "+ mediaItemList.size() + " items.",true);
			return true;
		}
		
		// Item hasn't been selected before - so perform a subbrowse query in
		// order to retrieve the items contained in the browsed (container) 
		// object.
		try {
				// The parsed document survives a cancelled load, so the next attempt walks it
				// again without a new browse.
				if (doc == null){
					String xmlDoc = ((UPnPMediaSource)source).browse(objectId,0,0,"*",true);
					SAXBuilder parser = new SAXBuilder();
					// The browse result comes from a remote device; don't resolve external entities
					parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					doc = parser.build(new StringReader(xmlDoc));
				}
			mediaItemList = new ArrayList();
		
			Element rootEl = doc.getRootElement();
			Namespace dcNS = rootEl.getNamespace("dc");
			rootEl.getNamespace("upnp");
			Namespace defaultNS = rootEl.getNamespace("");
			
			// Only item elements directly under the root are turned into media items; container
			// elements are ignored here.
			List itemList = rootEl.getChildren("item", defaultNS);
			Iterator itr = itemList.iterator();
			// Cancellation is checked before each item, so a cancelled load stops after the item
			// in progress.
			while(itr.hasNext() && ! CancellableThread.isThreadCancelled()){
				String title = "";
				Date dateCreated = null;
				Element itemEl = (Element)itr.next();
				Element titleEl = itemEl.getChild("title",dcNS);
				if (titleEl != null){
					title = titleEl.getText();
				}
				Element dateEl = itemEl.getChild("date",dcNS);
				if (dateEl != null){
					try{
						// Only a leading yyyy-MM-dd is read, and trailing text such as a time is
						// ignored; a date that fails to parse is logged and leaves the date null.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						dateCreated = df.parse(dateEl.getText());
					} catch (java.lang.Exception e){
						log.error(new StringBuffer().append("Exception parsing date: ").append(e).toString() );
					}
				}
				List resList = itemEl.getChildren("res", defaultNS);
				ArrayList urlList = new ArrayList();
				Iterator itr2 = resList.iterator();
				while(itr2.hasNext()){
					Element resEl = (Element)itr2.next();
					String resText = resEl.getText();					
					try{
						// A res whose text is not a valid URL is logged and skipped, while the
						// item's other res entries are still tried.
						urlList.add(new URL(resText));
					} catch (Exception e){
						log.error(new StringBuffer().append("UPnP resource ").
								  append(resText).
								  append(" cannot be converted to a URL").toString() );
					} 
				}
				// Items with no valid URL are dropped entirely.
				if (urlList.size() > 0 ){
					URLMediaItem mediaItem = new URLMediaItem(urlList, title);
					mediaItem.setCreationDate(dateCreated);
					mediaItemList.add(mediaItem);
				}
			}
		} catch (Exception e){
			log.error(new StringBuffer().append("Exception browsing UPnP container: ").append(e).toString() );
			// Any browse or parse failure reports the selection as failed without writing a status
			// message.
			return false;
		}		
		// The count is written even for a cancelled load, and it reflects only the items processed
		// before the cancel.
		gsp.writeStatus("Found "+ mediaItemList.size() + " items.",true);
		// A cancelled load returns false and discards the items found so far, so the next selection loads again.
		if (CancellableThread.isThreadCancelled()){
			mediaItemList = null;
			return false;
		} else {
			return true;
		}
	}
}
