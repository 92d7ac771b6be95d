/*
 * Serves this program's URLs by taking a package ID from the URL host or its packageId attribute.
 * connect then takes one of three paths: it renders a generated page when isPage is true, launches
 * a package when a ppld attribute is present, and otherwise opens a resource stream through the
 * package's class loader. The page, stream and content type are stored in fields that the getters
 * read later. getInputStream and getContentType run connect first only if it has not run yet.
 * getOutputStream writes files under the class loader's base directory and rejects paths that
 * resolve outside it.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.process.PepperClassLoader;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.util.URLUtils;
import com.pelnono.platform.xml.GeneratedPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.Permission;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PepperURLConnection extends URLConnection
{
	static Log log = LogFactory.getLog("com.pelnono.platform.program");
	private InputStream theInputStream = null;
	private GeneratedPage thePage = null;
	/**
	 * Set at the very start of connect, even when connect then throws, so the getters never retry
	 * a failed or stream-less connection.
	 */
	private boolean alreadyConnected = false;
	/**
	 * Only the page path and package-resource path overwrite this, so the ppld path and
	 * PageFactory resources report text/html.
	 */
	private String contentType = "text/html";

	public PepperURLConnection(URL url)
	{
		super(url);
	}

	public void connect() throws IOException
	{
		alreadyConnected = true; // keeps the getters from connecting again
		URL srcURL = getURL();
		log.debug("URL : " + srcURL);
		// Never null here: getPackageID falls back to the binder package name and then to
		// "PageFactory".
		String packageID = getPackageID(srcURL);
		HashMap queryMap = URLUtils.parseQueryString(srcURL);
		String isPage = (String) queryMap.get("isPage");
		// Matched case-insensitively, so isPage=TRUE also renders a page; the package must already
		// be registered because makePage uses it without a check.
		if((isPage != null) && isPage.equalsIgnoreCase("true"))
		{
			if(ProcessMgr.getInstance().getPackage(packageID) == null)
			{
				throw new IOException("Could not find package:" + packageID + " for URL:" + srcURL.toString());
			}
			thePage = makePage(packageID, queryMap);
			theInputStream = thePage.getStream();
			contentType = thePage.getContentType();
			return;
		}
		// The ppld path leaves the stream null; since alreadyConnected is true, a later
		// getInputStream returns null rather than connecting again.
		String ppldURL = URLUtils.getAttrValue(srcURL, "ppld");
		if(ppldURL != null)
		{
			launchPackage(ppldURL, srcURL);
			theInputStream = null;
			return;
		}
		ClassLoader classLoader = findClassLoader(packageID);
		if(classLoader == null)
		{
			throw new IOException("Could not find class loader for " + srcURL.toString());
		}
		// Decodes the path and drops its leading slash, e.g. "/data/a%20b.xml" becomes "data/a
		// b.xml".
		String resourceName = com.pelnono.platform.util.StringUtils.stripPrefix(URLDecoder.decode(srcURL.getPath()), "/");
		if(packageID.equals("PageFactory"))
		{
			theInputStream = classLoader.getResourceAsStream(resourceName);
		} else
		{
			// Resources are dispatched by a plain name prefix ("design", "data", or anything
			// else). Each helper tries the program's own URL first and falls back to the class
			// loader.
			AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage(packageID);
			if(prog == null)
			{
				throw new IOException("Could not find package:" + packageID + " for URL:" + srcURL.toString());
			}
			// design-time ID resources get getDesignResource
			if(resourceName.startsWith("design"))
				getDesignResource(prog, resourceName, classLoader);
			else if(resourceName.startsWith("data"))
			{
				getDataResource(prog, resourceName, classLoader);
			} else
			{
				getCommonResource(prog, resourceName, classLoader);
			}
			String fileName = srcURL.getFile();
			// getFile includes any query string, so the lookup sees the path plus query.
			contentType = MimeMapper.lookupContentType(fileName);
		}
		// A null stream from any resource path ends up here as an IOException.
		if(theInputStream == null)
		{
			throw new IOException("Could not find resource:" + resourceName + " using classLoader: " + classLoader + " for URL:" + srcURL.toString());
		} else
		{
			log.debug("inputStream is:" + theInputStream);
			return;
		}
	}

	/**
	 * Resolves the PageInfo for this URL and attaches the query map. The section page manager
	 * shows it in the active view without the three flagged options, and the generation time is
	 * recorded before the rendered page is returned.
	 */
	private GeneratedPage makePage(String packageID, HashMap queryMap)
	{
		AbstractPepperProgram program = ProcessMgr.getInstance().getPackage(packageID);
		PageInfo pageInfo = HyperlinkHelper.getPage(program, getURL());
		pageInfo.setQueryMap(queryMap);
		pageInfo.getSectionPageMgr().showPage(program.getBrowserContainer().getActiveView(), pageInfo, false, false, false);
		program.getPageMgr().setLastGenTime(pageInfo.getPage().getId(), System.currentTimeMillis());
		return pageInfo.getGeneratedPage();
	}

	/**
	 * PageFactory uses this class's loader; other IDs use their process's loader, falling back to
	 * this class's loader when there is no process or it has no loader.
	 */
	private ClassLoader findClassLoader(String packageID)
	{
		if(packageID.equals("PageFactory"))
		{
			return getClass().getClassLoader(); 
		}
		ClassLoader classLoader = null;
		PepperProgramProcess process = ProcessMgr.getInstance().getProcess(packageID);
		if(process != null)
		{
			classLoader = process.getClassLoader();
		}
		if(classLoader == null)
		{
			classLoader = getClass().getClassLoader();
		}
		return classLoader;
	}

	public GeneratedPage getGeneratedPage()
	{
		return thePage;
	}

	/**
	 * Errors from the lazy connect are only logged, so callers may get the default type after a
	 * failure.
	 */
	public String getContentType()
	{
		if((theInputStream == null) && !alreadyConnected)
			try
			{
				connect();
			} catch(IOException ioe)
			{
				log.error("IOException during getContentType", ioe);
			}
		return contentType;
	}

	public InputStream getInputStream() throws IOException
	{
		if((theInputStream == null) && !alreadyConnected)
		{
			connect();
		}
		return theInputStream;
	}

	/**
	 * The base directory comes from a PepperClassLoader, or is "." for any other loader. Missing
	 * parent directories and the file are created, and FileOutputStream truncates an existing
	 * file.
	 */
	public OutputStream getOutputStream() throws IOException
	{
		File theFile = null;
		String packageID = getPackageID(getURL());
		ClassLoader foundLoader = findClassLoader(packageID);
		PepperClassLoader classLoader = (foundLoader instanceof PepperClassLoader) ? (PepperClassLoader) foundLoader : null;
		String baseDir = null;
		if(classLoader == null)
			baseDir = ".";
		else
			baseDir = classLoader.getBaseDirPath();
		//strip leading / from path
		String resourceName = com.pelnono.platform.util.StringUtils.stripPrefix(URLDecoder.decode(getURL().getPath()), "/");
		// open output stream
		theFile = new File(baseDir, resourceName);
		if(!isInsideBaseDir(baseDir, theFile))
		{
			throw new IOException("Resource path is outside the package directory: " + resourceName);
		}
		// if doesn't exist, create it.
		if(!theFile.exists())
		{
			File destDir = theFile.getParentFile();
			destDir.mkdirs();
			log.debug("trying to create file: " + theFile.toString());
			theFile.createNewFile();
		}
		log.debug("returning an output stream to " + theFile.toString());
		FileOutputStream outStream = new FileOutputStream(theFile);
		log.debug("outStream= " + outStream);
		return outStream;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The added separator stops sibling matches: base "/pkg" gives prefix "/pkg/", so "/pkgX/a"
	 * fails.
	 */
	private static boolean isInsideBaseDir(String baseDir, File theFile) throws IOException
	{
		String basePath = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String filePath = theFile.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	public Permission getPermission() throws IOException
	{
		String path = getURL().getPath();
		return new FilePermission(path, "read");
	}

	/**
	 * The host wins, so a URL with host "MyPkg" yields "MyPkg"; otherwise the packageId attribute
	 * is used. A blank result falls back, with the warning skipped for paths containing
	 * "resources".
	 */
	protected static String getPackageID(URL pepperURL)
	{
		String packageID = null;
		String host = pepperURL.getHost();
		if(host != null && !host.equals(""))
			packageID = host;
		else 
			packageID = URLUtils.getAttrValue(pepperURL, "packageId");
		if(packageID == null || packageID.trim().equals(""))
		{
			if(pepperURL.getPath().indexOf("resources") == -1)
				log.warn("couldn't find packageID in URL " + pepperURL);
			packageID = ClientManager.getBinderPackageName();
			if(packageID == null)
				packageID = "PageFactory";
		}
		return packageID;
	}

	protected void getDesignResource(AbstractPepperProgram prog, String resourceName, ClassLoader classLoader) throws IOException
	{
		URL url = prog.getDesignResource(resourceName);
		if(url != null)
			theInputStream = url.openStream();
		else
			theInputStream = classLoader.getResourceAsStream(resourceName);
	}

	/**
	 * If the program's URL exists but fails to open, the retry uses the current program's class
	 * loader rather than the one passed in.
	 */
	protected void getDataResource(AbstractPepperProgram prog, String resourceName, ClassLoader classLoader) throws IOException
	{
		URL url = prog.getDataResource(resourceName);
		if(url != null)
		{
			try
			{
				theInputStream = url.openStream();
			} catch(IOException ioe)
			{
				String packageID = ClientManager.getInstance().getCurrentProgram().getPackageId();
				classLoader = findClassLoader(packageID);
				theInputStream = classLoader.getResourceAsStream(resourceName);
			}
		} else
		{
			theInputStream = classLoader.getResourceAsStream(resourceName);
		}
	}

	/**
	 * Any exception while opening the program's URL falls back to the given class loader.
	 */
	protected void getCommonResource(AbstractPepperProgram prog, String resourceName, ClassLoader classLoader) throws IOException
	{
		URL url = prog.getCommonResource(resourceName);
		if(url != null)
			try
			{
				theInputStream = url.openStream();
			} catch(Exception ex)
			{
				theInputStream = classLoader.getResourceAsStream(resourceName);
			}
		else
			theInputStream = classLoader.getResourceAsStream(resourceName);
	}

	public static void launchPackage(String ppldURL, URL srcURL) throws IOException
	{
		log.info("ppldURL is:" + ppldURL);
		// Built outside the try, so a malformed ppld URL propagates as MalformedURLException;
		// later failures are only logged.
		URL theppldURL = new URL(ppldURL);
		String sectionId = URLUtils.getAttrValue(srcURL, "sectionId");
		String thePackageId = URLUtils.getAttrValue(srcURL, "packageId");
		try
		{
			final PepperProgramProcess process = (PepperProgramProcess) HyperlinkHelper.handlePPLDLink(theppldURL, thePackageId, sectionId, true);
			if(process != null)
			{
				// The resulting process is made current later on the Swing event thread, after
				// this method returns.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						ClientManager.getInstance().getGuiServicesProvider().setCurrentProcess(process);
					} // run()
				}); 
			} 
		} catch(Exception e)
		{
			log.error(e);
		} 
	} 
}
