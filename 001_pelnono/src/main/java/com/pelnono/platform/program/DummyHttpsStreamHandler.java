/*
 * Supplies a URL stream handler whose HTTP connection objects do no network work: connecting and
 * disconnecting only log a warning, and no proxy is ever reported.
 */
package com.pelnono.platform.program;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Stream handler whose connections do nothing but log a warning.
 */
public class DummyHttpsStreamHandler extends java.net.URLStreamHandler
{
		static Log log = LogFactory.getLog("com.pelnono.platform.program");

	public DummyHttpsStreamHandler()
	{
	}
	public java.net.URLConnection openConnection(java.net.URL u)
	{
		log.warn("Using DummyHttpsStreamHandler and shouldn't be!!!!");
		// Each call logs a warning and returns a new connection bound to the given URL without
		// opening anything.
		return(new DummyHttpsURLConnection(u));
	}
	public class DummyHttpsURLConnection extends java.net.HttpURLConnection
	{
		public DummyHttpsURLConnection(java.net.URL u)
		{
			super(u);
		}
		public void connect()
		{
			log.warn("Not implemented");
		}
		public void disconnect()
		{
			log.warn("Not implemented");
		}
		public boolean usingProxy()
		{
			return(false);
		}
	}
}
