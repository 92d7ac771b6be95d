/*
 * Handles audio links from the embedded browser. If the URL's extension is one the audio player
 * supports, a single Media entry replaces the net playlist. Otherwise the URL is opened
 * asynchronously in the active browser view with this object as the stream listener:
 * onDataAvailable appends the bytes to a growing buffer, and onStopRequest passes them to the net
 * playlist to parse and then resets the count. The buffer and readcount are shared by all the
 * callbacks, so they assume one request at a time.
 */
package com.pelnono.guiutils.browser;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.NetPlaylist;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.io.JRexInputStream;
import org.mozilla.jrex.io.JRexStreamListener;

public class AudioContentHandler implements ContentHandler,
		JRexStreamListener {

	private static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");
	
	/**
	 * Starts at MAXSIZE bytes and only doubles, never shrinking, so it keeps its largest size for
	 * later requests.
	 */
	private byte[] buffer = new byte[MAXSIZE];
	private int readcount;
	private final static int MAXSIZE = 4096;
	
	public AudioContentHandler() {
		super();
	}

	
	public void handleContent(String contentType, String urlString) {
		log.debug("urlString = " + urlString);
		AbstractPepperProgram app = ClientManager.getInstance().getCurrentProgram();
		URL url = null;
		try {
			// A malformed URL is logged and nothing else happens.
			url = new URL(urlString);
		} catch (Exception e) {
			log.error("error",e);
			return;
		}
		
		// Some file names have extra stuff, such as session Ids, strip off the excess		
		String location = urlString;
		int index = location.lastIndexOf("?");
		if (index > 0) {
			location = location.substring(0,index);
		} 
		String fileExt = location.substring(location.lastIndexOf(".") + 1, location.length());
				
		// Supported media is played directly; anything else is fetched as a playlist stream.
		List list = ClientManager.getInstance().getAudioPlayer().getSupportedFileTypes();
		URL theURL = url;
		// The match is exact and case-sensitive against the player's list.
		if (list.contains(fileExt)) {
			Media m = new Media(theURL);
			m.setTitle(theURL.getPath());
			ArrayList mediaList = new ArrayList();
			mediaList.add(m);
			NetPlaylist npl = ClientManager.getInstance().getNetPlaylist();
			// The location is cleared before the single-item list replaces the playlist.
			npl.setLocation(null);
			npl.updateList(mediaList);
		} else {
			WebBrowserView theView = app.getWebBrowserContainer().getActiveView();
			// With no active view, the link is silently ignored.
			if (theView != null) {
				try {
					theView.asyncOpen(urlString, this );
				} catch (Exception e) {
					log.error("AsyncOpen error getting a playlist", e);
				}
			}
		}
	}


	public boolean onStartRequest(String requestURI, int requestStatus,
			boolean isRequestPending, Object ctxt, Hashtable connectionInfo ) {
		return true;
	}

	public boolean onDataAvailable(String requestURI, int requestStatus, boolean isRequestPending, Object ctxt, 
			JRexInputStream in, int off, int count ) {
		
		// Doubles until the data fits: with a 4096 buffer, readcount 4000 and count 5000, 8192 is
		// too small, so 16384 is used.
		if (readcount + count> buffer.length ) {  // need to grow the buffer
			int newLength = buffer.length*2;
			while (readcount + count > newLength) {
				newLength *= 2;
			}
			byte[] tmp = new byte[newLength];
			System.arraycopy(buffer, 0, tmp, 0, buffer.length);
			buffer = tmp;
		}
		try {
			// read may return fewer than count bytes, so readcount advances by the number actually
			// read.
			int results = in.read(buffer, readcount, count);
			readcount = readcount + results;
		} catch (IOException ie) {
			log.error("Error reading playlist stream");
			return false;
		}

		return true;
	}
	
	public void onStopRequest(String requestURI, int requestStatus,
			boolean isRequestPending, Object ctxt, int code ) {
		// A non-zero code or an empty body is logged and the count reset, so the next request
		// starts from an empty buffer.
		if (code != 0 || readcount == 0) {		
				log.error("Processing  a playlist failed, code = " + code);
				readcount = 0;
				return;
		}
		
		NetPlaylist npl = ClientManager.getInstance().getNetPlaylist();
		// Only the first readcount bytes are handed over, together with the request URI.
		npl.updateList(new ByteArrayInputStream(buffer, 0, readcount),requestURI);	
		
		readcount = 0;
	}	
}
