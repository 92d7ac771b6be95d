package com.pelnono.guiutils.browser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.io.JRexStreamListener;

/**
 * Decides which MIME types Pepper's own content handlers take over from the embedded browser.
 */
public class BaseURIContentListener
	implements PepperURIContentListener
{
	private String packageId = null;
	
	/**
	 * These types are always refused, so the browser always renders them itself.
	 */
	private final static String[] REJECT_MIME_TYPES = {"text/html","multipart/x-mixed-replace"};
	
	static Log log = LogFactory.getLog( "com.pelnono.guiutils.browser" );

	/**
	 * Creates a new <code>BaseURIContentListener</code> object.
	 *
	 */
	public
	BaseURIContentListener(String packageId)
	{
		this.packageId = packageId;
	}

	/**
	 * Called to signal that content has begun to be loaded for 
	 * the view identified in event ().
	 *
	 * @param event  object with content load event data.
	 * @return  either true or false depending on whether we (really)
	 * want to bypass the XPCOM loading of the content associated with the
	 * startContent URI. Returning true means that we want to cancel
	 * the reason docLoaderService wants to load content.
	 */		
	public boolean onStartContent(PepperURIContentEvent event)
	{
		log.debug( "onStartContent event=" + event );
		
		// The one thing logged here is the URL...
		String theURL = event.getRequestURL();
		log.debug("onStartContent url="+theURL);
		// Always false, so the browser always continues loading the content.
		return false;
	}		
		
	/**	
	 * Called on a per URI load basis to ask whether Pepper handles
	 * the content of the request.
	 * 
	 * @return  true if we handle content, false if we reject.
	 */
	public boolean canHandleContent(PepperURIContentEvent event)
	{
		log.debug("canHandleContent event="+event);
		boolean handleIt = false;
		
		String mimeType = event.getMIMEType();

		// Early reject if mime-Type is not for a content we can handle...
		if( canWeHandle(mimeType, null, true))
		{
			log.debug("canHandleContent() - Pepper is handling request for mimeType="+mimeType);
			handleIt = true;
		}
		else
		{
			log.debug("canHandleContent() - Pepper returning false for mimeType="+mimeType);
			handleIt = false;
		}

		return handleIt;
	}

	/**
	 * Check to see if we can handle the mimeType using ContentHandlerManager.
	 * 
	 * @param mimeType
	 * @param url
	 * @param   includeDownloadHandler  If false, the DownloadContentHandler
	 *          does not count as a handler for the content
	 * @return  true if content can be handled
	 */
	public static boolean canWeHandle(String mimeType, String url, boolean includeDownloadHandler)
	{
		// Reject these mimeTypes outright
		for( int i=0; i<REJECT_MIME_TYPES.length; i++) {
			// mimeType must not be null; a null value throws here.
			if (mimeType.equals(REJECT_MIME_TYPES[i]))
				return false;
		}
		
		ContentHandlerManager.getInstance();
		ContentHandlerManager.ContentHandlerInfo info = ContentHandlerManager.canHandleContent(mimeType, url);
		if (info == null) {
			return false;
		}
		// The download handler is recognised by its class name string, so renaming that class
		// breaks this check.
		if (! includeDownloadHandler) {
			if (info.getContentHandlerClass().equals(
					"com.pelnono.guiutils.browser.DownloadContentHandler"))
				return false;
		}
		return true;
	}
	
		
	/**
	 * Hands the content of the request in the event to the matching
	 * Pepper content handler.
	 * 
	 * @param event The <code>URIContentEvent</code> object.
	 * @return Always null.
	 */	
	public JRexStreamListener doContent(PepperURIContentEvent event)
	{
		log.debug( "doContent event=" + event );
		JRexStreamListener result = null;
		String mimeType = event.getMIMEType();
		String theURL = event.getRequestURL();

		log.debug("doContent() - Pepper handling content for mimeType="+mimeType);
		
		ContentHandlerManager.ContentHandlerInfo info = null;
		// Use this to find out if we can handle the mime-type
		try {
			ContentHandlerManager.getInstance();
			info = ContentHandlerManager.canHandleContent(mimeType, theURL);
			if( info == null) {
				log.debug("Couldn't handle content mimeType: "+mimeType+", url: "+theURL);
				return null;
			}		
		} catch (Exception ex) {
			log.error("Couldn't handle content mimeType: "+mimeType+", url: "+theURL, ex);
			return null;
		}
		
		// Lookup and handler failures are only logged, and the browser gets the same null result
		// either way.
		try {
			// Launch concrete Pepper content handler to deal with this..
			ContentHandlerManager.getInstance();
			ContentHandlerManager.handleContent(info,mimeType, theURL);
		} catch (Exception ex) {
			log.error(ex);
		}

		return result;
	}
}
