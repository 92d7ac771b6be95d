/*
 * Downloads and parses an XML update descriptor for the running version as soon as it is
 * constructed. It keeps the root version plus, for the current platform, the updater version,
 * restart and reboot flags and two description-document URLs. Any failure during the fetch or
 * parse is logged and only sets valid to false, so callers must check isValid, because the getters
 * otherwise return defaults. The description getters fetch their documents over the network on
 * every call. getMergedDescription splices the addendum's body into the update description just
 * before its closing body tag.
 */
package com.pelnono.platform.launch;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.ServerProperties;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This implementation requires reading an XML file from a server
 * containing information about the newest version of the software.
 * The format is something like this:
 * 
 * <updateInfo>
 *   <version>60.1.0</version>
 *   <updaters>
 *   	<pad2>
 *   		<updaterVersion>60.0.0</updaterVersion>
 *   		<restartRequired>true</restartRequired>
 *   		<rebootRequired>true</rebootRequired>
 *   		<updateDescDoc>http://host/updates/60.1.0/desc.doc</updateDescDoc>
 *   		<addendumDescDoc>http://host/updates/60.1.0/all-addendum.doc</addendumDescDoc>
 *   	</pad2>
 *   	<winDesktop>
 *   		<updaterVersion>60.0.0</updaterVersion>
 *   		<updateDescDoc>http://host/updates/60.1.0/desc.doc</updateDescDoc>
 *   		<addendumDescDoc>http://host/updates/60.1.0/all-addendum.doc</addendumDescDoc>
 *   	</winDesktop>
 *   </updaters>
 * </updateInfo>
 */

public class UpdateInfo 
{
	// XML tags
	private static final String UPDATE_INFO_EL		= "updateInfo";
	private static final String VERSION_EL			= "version";
	private static final String UPDATERS_EL			= "updaters";
	private static final String PAD2_EL				= "pad2";
	private static final String PAD3_EL				= "pad3";
	private static final String WIN_DESKTOP_EL		= "winDesktop";
	private static final String UPDATER_VERSION_EL	= "updaterVersion";
	private static final String RESTART_REQUIRED_EL	= "restartRequired";
	private static final String REBOOT_REQUIRED_EL	= "rebootRequired";
	private static final String UPDATE_DESC_DOC_EL	= "updateDescDoc";
	private static final String ADDENDUM_DESC_DOC_EL = "addendumDescDoc";

	/**
	 * A system property key, not the separator itself. Each use looks up the platform separator,
	 * so all text this class builds ends its lines with it.
	 */
	private static final String LINE_SEPARATOR = "line.separator";

	// logging information
	protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");

	/**
	 * Matched against trimmed lines with startsWith, so "<body" also matches an opening tag that
	 * carries attributes.
	 */
	private static final String	BODY_TAG_OPEN	= "<body";
	private static final String	BODY_TAG_CLOSE	= "</body>";

	// version information
	private String		version = "";						// version from root level
	/**
	 * Defaults that remain when the fetch fails or the platform element is absent: an empty
	 * version, updater version "0.0.0", both flags true and empty document URLs.
	 */
	private String		updaterVersion = "0.0.0";			// updater version specific to platform
	private boolean		restartRequired	= true;
	private boolean		rebootRequired	= true;
	private String		updateDescDoc		= "";
	private String		addendumDescDoc	= "";

	/**
	 * Starts true and is cleared by any failure in the constructor; parseDocument never changes
	 * it.
	 */
	private boolean		valid = true;

	/**
	 * The download runs synchronously on the calling thread, so construction blocks for as long as
	 * the connection takes.
	 */
	public UpdateInfo() 
	{
		URL updateInfoURL = null;
		String infoURL = null;
		
		// Get info from update server
		InputStreamReader infoReader = null;
		
		try 
		{
			// no update server in pup.conf: nothing is asked of "null"
			if (ServerProperties.getAppUpdateServer() == null)
			{
				// Throwing here sends the missing-server case to the MalformedURLException
				// handler, which logs and marks the info invalid.
				throw new MalformedURLException("no APPSERVER");
			}
			// The path ends in the running version from the version.major, version.minor and
			// version.patch system properties. For example, 60, 1 and 0 give
			// .../60.1.0/UpdateInfo.xml under the configured prefix directory.
			StringBuffer infoURLBuff = 
				new StringBuffer("http://").
					append(ServerProperties.getAppUpdateServer()).
					append("/").
					append(ServerProperties.getAppUpdatePrefixDir()).
					append("/").
					append(System.getProperty("version.major")).
					append(".").
					append(System.getProperty("version.minor")).
					append(".").
					append(System.getProperty("version.patch")).
					append("/").
					append("UpdateInfo.xml");
	
			infoURL = infoURLBuff.toString();
			updateInfoURL = new URL(infoURL);
	
			URLConnection conn = updateInfoURL.openConnection();

			InputStream infoInStream = conn.getInputStream();
			infoReader = new InputStreamReader(infoInStream);
			// parse from input stream
			Document infoDoc = JDOMUtils.parse(infoReader);
			// Exceptions thrown while parsing also land in the catch blocks below, leaving valid
			// false with whatever fields parseDocument had already set.
			parseDocument(infoDoc);
			infoReader.close();
			infoInStream.close();
		}

		catch(MalformedURLException mue)
		{
			String msg = 
				new StringBuffer("MalformedURLException encountered for ").
					append("Keeper updater info URL: ").
					append(infoURL).
					toString();
			
			log.warn(msg);

			valid = false;
		}
		
		catch(IOException ioe)
		{
			String msg = 
				new StringBuffer("Checked but could not reach Update Info file at: ").
					append(updateInfoURL.toString()).
					toString();

			log.info(msg);
			
			valid = false;
		}
		
		catch(JDOMException jde)
		{
			String msg = 
				new StringBuffer("JDOMException encountered when checking Update Info file at: ").
					append(updateInfoURL.toString()).
					toString();

			log.warn(msg);
			valid = false;
		}
		
		catch (Exception e) 
		{
			String msg = 
				new StringBuffer("Checked but could not reach Update Info file at: ").
					append(updateInfoURL.toString()).
					toString();

			log.info(msg);

			valid = false;
		}
		
		finally
		{
			// Closes the reader on failure paths. On success it was already closed above, and
			// closing it again has no effect.
			if (infoReader != null) try { infoReader.close(); } catch (Exception ex) {}
		}
		
	}
	

	public boolean isValid()
	{
		return valid;
	}
	
	
	/**
	 * Reads the root version, then the platform's child under updaters. Pad2 is tested before Pad3
	 * and Windows, so only the first matching platform is read. On any other platform only an
	 * error is logged and the defaults remain.
	 */
	protected void parseDocument(Document infoDoc) 
	{
		Element infoRoot = infoDoc.getRootElement();
		version = infoRoot.getChildText(VERSION_EL);
		if ((version == null) || version.equals("")) 
		{
			log.warn("Update info document has a null or blank version value");
		}

		Element updatersEl = infoRoot.getChild(UPDATERS_EL);
		if (Env.isPad2()) 
		{
			Element pad2El = updatersEl.getChild(PAD2_EL);
			if (pad2El != null) 
			{
				updaterVersion = pad2El.getChildText(UPDATER_VERSION_EL);
				// Boolean.valueOf yields true only for "true", in any letter case. So once the
				// platform element exists, a missing or misspelled flag element turns the default
				// true into false.
				restartRequired = Boolean.valueOf(pad2El.getChildText(RESTART_REQUIRED_EL)).booleanValue();
				rebootRequired = Boolean.valueOf(pad2El.getChildText(REBOOT_REQUIRED_EL)).booleanValue();
				updateDescDoc = pad2El.getChildText(UPDATE_DESC_DOC_EL);
				addendumDescDoc = pad2El.getChildText(ADDENDUM_DESC_DOC_EL);
			}
		}
		
		else if (Env.isPad3()) 
		{
			Element pad3El = updatersEl.getChild(PAD3_EL);
			if (pad3El != null) 
			{
				updaterVersion = pad3El.getChildText(UPDATER_VERSION_EL);
				restartRequired = Boolean.valueOf(pad3El.getChildText(RESTART_REQUIRED_EL)).booleanValue();
				rebootRequired = Boolean.valueOf(pad3El.getChildText(REBOOT_REQUIRED_EL)).booleanValue();
				updateDescDoc = pad3El.getChildText(UPDATE_DESC_DOC_EL);
				addendumDescDoc = pad3El.getChildText(ADDENDUM_DESC_DOC_EL);
			}
		}
		
		else if (Env.isWindows()) 
		{
			Element winDesktopEl = updatersEl.getChild(WIN_DESKTOP_EL);
			if (winDesktopEl != null) 
			{
				// The Windows branch leaves both flags at their default of true.
				updaterVersion = winDesktopEl.getChildText(UPDATER_VERSION_EL);
				// restart and reboot flags are not read on desktops
				updateDescDoc = winDesktopEl.getChildText(UPDATE_DESC_DOC_EL);
				addendumDescDoc = winDesktopEl.getChildText(ADDENDUM_DESC_DOC_EL);
			}
		}
		
		else 
		{
			log.error("Update info currently supported on " +
				"Pad2, Pad3 and Windows platforms only");
		}

		// A blank updater version read from the platform element is replaced by "0.0.0", the same
		// value used when nothing was read.
		if (StringUtils.isBlank(updaterVersion)) 
		{
			log.warn("Update info document has a missing or blank updater version" +
				" value for this platform");
			updaterVersion = "0.0.0";
		}
	}
	
	public String getVersion() 
	{
		return version;
	}

	public String getUpdaterVersion() 
	{
		return updaterVersion;
	}

	public boolean getRestartRequired() 
	{
		return restartRequired;
	}

	public boolean getRebootRequired() 
	{
		return rebootRequired;
	}

	public String getUpdateDescDoc() 
	{
		return updateDescDoc;
	}

	public String getAddendumDescDoc() 
	{
		return addendumDescDoc;
	}

	/**
	 * Fetches the document on each call; a malformed or unreachable URL gives an empty string.
	 */
	public String getUpdateDescription() 
	{
		return readDoc(getUpdateDescDoc());
	}

	public String getAddendumDescription() 
	{
		return readDoc(getAddendumDescDoc());
	}

	/**
	 * Keeps only the addendum lines strictly between a line starting with "<body" and one starting
	 * with "</body>", dropping the tag lines themselves. It then copies the update description and
	 * inserts that fragment, padded by separators, before every line starting with "</body>".
	 * Example: addendum lines <body>, A, </body> and update lines <body>, U, </body> merge to
	 * <body>, U, an empty line, A, an empty line, </body>. Text on the same line as an opening
	 * tag, as in "<body>A", is dropped.
	 */
	public String getMergedDescription(String updateDescription, 
				String addendumDescription) 
	{
		// parse the addendum to discard prefix and suffix html
		StringBuffer addendumFragment = new StringBuffer();
		BufferedReader addendumReader = 
			new BufferedReader(new StringReader(addendumDescription));
		String line = null;

		try 
		{
			boolean fragment = false;
			while ((line = addendumReader.readLine()) != null) 
			{
				if (line.trim().startsWith(BODY_TAG_OPEN)) 
				{
					fragment = true;
				} 
				
				else if (line.trim().startsWith(BODY_TAG_CLOSE)) 
				{
					fragment = false;
				} 
				
				else if (fragment) 
				{
					addendumFragment.append(line);
					addendumFragment.append(System.getProperty(LINE_SEPARATOR));
				}
			}
		} 
		
		catch (IOException ioe) 
		{
			log.warn("Couldn't parse update description addendum fragment");
			// discard any partial fragment
			addendumFragment = new StringBuffer();
		}
		
		finally
		{
			if (addendumReader != null) 
			{
				try { addendumReader.close(); } catch (Exception ex) {}
			}
		}

		// parse the update description and append the addendum fragment
		// before the suffix html
		StringBuffer mergedDescription = new StringBuffer();
		BufferedReader updateDescReader =
			new BufferedReader(new StringReader(updateDescription));

		try 
		{
			while ((line = updateDescReader.readLine()) != null) 
			{
				if (line.trim().startsWith(BODY_TAG_CLOSE)) 
				{
					mergedDescription.append(System.getProperty(LINE_SEPARATOR));
					mergedDescription.append(addendumFragment.toString());
					mergedDescription.append(System.getProperty(LINE_SEPARATOR));
					mergedDescription.append(line);
					mergedDescription.append(System.getProperty(LINE_SEPARATOR));
				} 
				
				else 
				{
					mergedDescription.append(line);
					mergedDescription.append(System.getProperty(LINE_SEPARATOR));
				}
			}
		} 
		
		catch (IOException ioe) 
		{
			log.warn("Couldn't merge the update and addendum descriptions");
			// discard any partial merged description
			mergedDescription = new StringBuffer();
		}
		
		finally
		{
			if (updateDescReader != null)
			{
				try { updateDescReader.close(); } catch (Exception ex) {}
			}
		}

		return mergedDescription.toString();
	}


	/**
	 * Reads the whole document line by line with the platform default charset and rejoins the
	 * lines with the platform separator. Any failure is logged and returns an empty string rather
	 * than a partial document.
	 */
	private String readDoc(String url) 
	{
		URL docURL = null;
		BufferedReader docReader = null;
		
		try 
		{
			docURL = new URL(url);
		} 
		
		catch(MalformedURLException mue)
		{
			String msg = 
				new StringBuffer("MalformedURLException encountered for ").
					append("Keeper updater info URL: ").
					append(url).
					toString();
			
			log.warn(msg);

			return "";
		}	
		
		try 
		{
			URLConnection conn = docURL.openConnection();

			InputStream infoInStream = conn.getInputStream();
			docReader = new BufferedReader(new InputStreamReader(infoInStream));
			StringBuffer docBuff = new StringBuffer();
			String line = null;
			while ((line = docReader.readLine()) != null) 
			{
				docBuff.append(line);
				docBuff.append(System.getProperty(LINE_SEPARATOR));
			}
			docReader.close();
			infoInStream.close();
			return docBuff.toString();
		}

		catch (Exception e) 
		{
			String msg = 
				new StringBuffer("No file found at: ").
					append(docURL.toString()).
					toString();
			
			log.info(msg);

			return "";
		}
		
		finally
		{
			if (docReader != null) try { docReader.close(); } catch (Exception ex) {}
		}
		
	}
}
