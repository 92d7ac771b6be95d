/*
 * Runs a UPnP control point that registers itself for device changes, notifications, search
 * replies and events. It turns each device that offers ContentDirectory:1 into a UPnPMediaSource,
 * records it and announces it to registered MediaSourceListeners. Removals are matched by the
 * device's root node. getMediaSources builds fresh top-level containers from the control point's
 * current device list, not from the recorded sources. Changes to the listener and source lists are
 * synchronized on this instance.
 */
package com.pelnono.platform.upnp;

import com.pelnono.platform.media.sources.MediaSource;
import com.pelnono.platform.media.sources.MediaSourceListener;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.wifi.NetConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;

/**
 * 	Manages the interactions with the UPnP network. Provides a List of current
 *  UPnP media containers, and maintains the List of MediaSourceListeners.
 */
public class UPnPControlPoint extends ControlPoint implements
		DeviceChangeListener, NotifyListener, EventListener,
		SearchResponseListener {

	private static Log log = LogFactory.getLog("com.pelnono.platform.upnp.UPnPControlPoint");
	/**
	 * Holds the sources announced through performAddMediaSource; performRemoveMediaSource casts
	 * every entry to UPnPMediaSource.
	 */
	private ArrayList mediaSourceList = new ArrayList();
	private ArrayList mediaSourceListenerList = new ArrayList();
	private PepperPadDevice ppdev;
	private int contentFilter = 0;

	public UPnPControlPoint() {

		// Lock the network interface to the specific IP
		if (Env.isPadOS() == true){
			// On the pad OS, binds the UPnP stack to the configured IP, so discovery runs only on
			// that interface.
			HostInterface.setInterface(NetConfig.getInstance().getIPAddress());
		}
		
		// Add listeners
		addDeviceChangeListener(this);
		addNotifyListener(this);
		addSearchResponseListener(this);
		addEventListener(this);

		// Turns off the library's debug output.
		Debug.off();
	}

	public void deviceAdded(Device dev) {
		Service cdSvc = getContentDirSvc(dev);
		// Devices without a ContentDirectory service are ignored and not logged.
		if (cdSvc != null){
			log.info("UPnP Device added: " + dev.getFriendlyName() );
			performAddMediaSource(new UPnPMediaSource(dev, cdSvc));
		}		
	}

	public void deviceRemoved(Device device) {
		log.info("UPnP Device removed: " + device.getFriendlyName() );
		// Called for every removed device, even ones never added; in that case nothing matches and
		// no listener is told.
		performRemoveMediaSource(device);
	}

	public void eventNotifyReceived(String uuid, long seq, String name,
			String value) {
	}
	
	public void deviceNotifyReceived(SSDPPacket packet) {		
		packet.getLocation();
	}

	public void deviceSearchResponseReceived(SSDPPacket packet) {
		packet.getUSN();
		packet.getST();
		packet.getLocation();
	}

	public List getMediaSources() {		
		ArrayList sourceList = new ArrayList();
		DeviceList rootDevList = getDeviceList();		
		// Each call creates new UPnPMediaSource objects, each wrapped in a root container with
		// content type 0 and object ID "0".
		for (int i=0; i < rootDevList.size(); i++){
			Device dev = rootDevList.getDevice(i);
			Service cdSvc = getContentDirSvc(dev);
			if (cdSvc != null){
				UPnPMediaSource source = new UPnPMediaSource(dev, cdSvc);
				sourceList.add(new UPnPMediaContainer(source, 0));
			}
		}	
		return sourceList;
	}

	private Service getContentDirSvc(Device dev){
		return dev
			.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
	}
	
	public synchronized void addMediaSourceListener(MediaSourceListener listener){
			this.mediaSourceListenerList.add(listener);
	}
	
	public synchronized void removeMediaSourceListener(MediaSourceListener listener){
		this.mediaSourceListenerList.remove(listener);
	}
	
	/**
	 * Listeners run in registration order while this lock is held; a callback that adds or removes
	 * a listener would change the list being iterated.
	 */
	public synchronized void performAddMediaSource(MediaSource source) {
		this.mediaSourceList.add(source);
		java.util.Iterator itr = mediaSourceListenerList.iterator();
		while(itr.hasNext()){
			MediaSourceListener listener = (MediaSourceListener)itr.next();
			listener.mediaSourceAdded(source);
		}
	}

	public synchronized void performRemoveMediaSource(Device dev) {
		java.util.Iterator itr = mediaSourceList.iterator();
		while(itr.hasNext()){
			UPnPMediaSource source = (UPnPMediaSource)itr.next();
			// Compares root nodes by identity, so only a source built from the same parsed device
			// tree matches; the break stops after the first match.
			if (source.getUPnPDevice().getRootNode() == dev.getRootNode()){
				itr.remove();
				java.util.Iterator itr2 = mediaSourceListenerList.iterator();
				while(itr2.hasNext()){
					MediaSourceListener listener = (MediaSourceListener)itr2.next();
					listener.mediaSourceRemoved(source);
				}
				break;
			}			
		}
	}
}
