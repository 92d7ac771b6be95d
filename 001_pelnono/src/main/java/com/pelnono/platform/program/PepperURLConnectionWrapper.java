/*
 * Opens a URL through PepperURLConnection and returns its generated page, or wraps the plain
 * resource stream and content type in a new GeneratedPage. Returns null on any exception or when
 * no stream exists.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.xml.GeneratedPage;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PepperURLConnectionWrapper
{
	static Log log = LogFactory.getLog("com.pelnono.platform.program");

	public static Object getPepperResource(String url)
	{
		log.debug("PepperURLConnectionWrapper - url is:" + url);
		URL pepperURL;
		try
		{
			pepperURL = new URL(url);
			PepperURLConnection urlConn = new PepperURLConnection(pepperURL);
			urlConn.connect();
			GeneratedPage genPage = urlConn.getGeneratedPage();
			// Only isPage URLs yield a page directly; a ppld launch leaves both null.
			if(genPage == null)
			{
				InputStream in = urlConn.getInputStream();
				if(in != null)
				{
					genPage = new GeneratedPage(in, urlConn.getContentType());
				}
			}
			log.debug("PepperURLConnectionWrapper returning genPage:" + genPage);
			return genPage;
		} catch(Exception urlE)
		{
			urlE.printStackTrace();
			log.error(urlE);
		}
		return null;
	}
}
