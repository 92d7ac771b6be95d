/*
 * Creates a PepperURLConnection for each URL; getHostAddress returns null so the host part, which
 * holds a package ID, is not resolved as a network address.
 */
package com.pelnono.platform.program;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class PepperURLStreamHandler extends URLStreamHandler
{

	protected URLConnection openConnection(URL u) throws IOException
	{

		return new PepperURLConnection(u);
	}

	protected InetAddress getHostAddress(URL u)
	{
		return null;
	}
}
