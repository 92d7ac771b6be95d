/*
 * Builds web bookmark pages in a section of the current program. The short createBookmark fills in
 * the program and its web section. The URL form derives the host, description and site icon. The
 * full form packs all metadata into XPath-keyed init data for a new "web-bookmark" page. The icon
 * comes from the document's shortcut-icon link or the domain's favicon, is saved under the
 * program's base dir, and otherwise stays the default image. Marking a bookmark as homepage first
 * clears the flag on every page in the section page's homepage list.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.w3c.dom.NodeList;

public class BookmarkFactory {
    /**
     * Page ids are this prefix plus the current time in millis, and fetched icons are written
     * under this same relative folder.
     */
    private static final String PAGES_PATH = "data/Web/";
    /**
     * This is the section looked up by the no-argument createBookmark.
     */
    public static final String SECTION_ID = "data/Web";

	// main data paths that can be used to get/set values in a page XML doc
	private static final String DESCRIPTION_XPATH = "/page/description";
	private static final String THUMBNAIL_XPATH = "/page/thumbImage";
	private static final String URL_XPATH = "/page/url";
	private static final String TITLE_XPATH = "/page/title";
	private static final String HOST_XPATH = "/page/host";
	private static final String CREATED_XPATH = "/page/created";
	private static final String DATE_XPATH = "/page/date";
	private static final String VISITED_XPATH = "/page/visited";
    private static final String HOMEPAGE_XPATH = "/page/@homepage***attribute";

	private static final String HISTORY_ELEMENT = "history";
	private static final String URL_ELEMENT = "url";
	private static final String TITLE_ELEMENT = "title";
	private static final String CLIPPING_ELEMENT = "clipping";
	private static final String HREF_ATTR = "href";
	private static final String TITLE_ATTR = "title";
	private static final String HOST_ATTR = "host";

	// default image for web pages
	private static final String DEFAULT_IMAGE = "design/images/webpage.png";

	static Log log = LogFactory.getLog("com.pelnono.platform.program");
	
    /**
     * Makes an untitled, URL-less, non-homepage bookmark, so host and description stay null and
     * the icon is the default image.
     */
    public static Page createBookmark() {
    	return createBookmark(getProgram(), getProgram().getSection(SECTION_ID), null, null, false);
    }

	/**
	 * Return the title for the current page.
	 */
	public static String getTitleFromPage() {
    	AbstractPepperProgram theProg = getProgram();
		theProg.getActiveBrowserContainer();
		String title = "";
		try { 
			Section theSection = theProg.getCurrentSection();
			// Only a web section has a current title; any other section leaves the title empty.
			if ((theSection != null) && (theSection.isWebSection())) {
				title = ((WebSection) theSection).getCurrentTitle();
            }
        } catch (Exception e) {
			log.error("Couldn't get title", e);
		}
		return utf8ize(title);
	}
	
	/**
	 * Create a new bookmark given its metadata.
	 */
	public static Page createBookmark(AbstractPepperProgram program, Section section, String title,
            String url, boolean isHomepage) {
    	getProgram();
		String urlPath = null;
		String description = null;
		String host = null;
		String icon = DEFAULT_IMAGE;
		// The id is time-based, for example data/Web/12345, and it also names any icon file saved
		// for this bookmark.
		String pageId = PAGES_PATH + System.currentTimeMillis();

		try {
			if (url != null) {
				// A malformed URL throws here and lands in the catch below, which logs it and
				// returns null.
				URL u = new URL(url);
				host = u.getHost();
				description = host;
				// the site's icon, for the page the program shows
				WebBrowserView view = program.getWebBrowserContainer().getActiveView();
				// The icon is fetched only when the URL is the one the active browser view is
				// showing, since that view's DOM is what gets searched for an icon link.
				if (view != null && url.equals(view.getCurrentURL())) {
					// getSiteIcon is an instance method, so a new factory instance is made just to
					// call it.
					icon = new BookmarkFactory().getSiteIcon(pageId, view.getDOM(), u.getAuthority(), url);
				}
			}

			Page page = createBookmark(program, section, pageId, url, utf8ize(title), description, host, icon, isHomepage);
			return page;
		} catch (Exception e) {
			log.error("Problem making a bookmark", e);
			return null;
        }
    }

	/**
	 * create a new bookmark page given all of the various metadata
	 */	
    public static Page createBookmark(AbstractPepperProgram program, Section section, String pageId , String url,
            String title, String description, String host, String thumbnail, boolean isHomepage) throws Exception
    {
		AbstractPepperProgram theProg = program;
		// With no section, no page is made and no homepage flags are cleared.
		if (section == null) {
			return null;
        }

	    HashMap initData = new HashMap();

        // Setup the data for the page
		DateFormat dft = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		
		// created and visited both get this medium date-time stamp, while date holds only the
		// full-style date, all in the default locale.
		String created = dft.format(new Date());
		String date = df.format(new Date());
        
		initData.put(HOST_XPATH, host);
		initData.put(THUMBNAIL_XPATH, thumbnail);
		initData.put(TITLE_XPATH, title);
		initData.put(DESCRIPTION_XPATH, description);
		initData.put(URL_XPATH, url);
		initData.put(DATE_XPATH, date);
		initData.put(CREATED_XPATH, created);
		initData.put(VISITED_XPATH, created);
        // The flag is stored as the text true or false.
        initData.put(HOMEPAGE_XPATH, (isHomepage ? "true" : "false"));

        // Clearing runs before the new page exists, so the new bookmark is never among the pages
        // reset.
        if (isHomepage) {
            clearHomepage(theProg, section);
        }
        
        Page page = program.createNewPage(section.getId(), pageId, title, "web-bookmark", initData, false);
		return page;
	}
	
    /**
     * Each page id in the homepage list is loaded if needed, has its homepage attribute set to
     * false, and is saved. A failure on one page is logged and the remaining pages are still
     * processed.
     */
    public static void clearHomepage(AbstractPepperProgram program, Section section) {
        SectionPage sectionPage = section.getSectionPage();
        List pageIds = sectionPage.getHomepageList();
        String pageId = null;
        Page page = null;
        for (int i = 0; i < pageIds.size(); i++) {
            try {
                pageId = (String) pageIds.get(i);
                page = program.getPage(pageId, sectionPage.getId());
                if (!page.isLoaded()) {
                    page.load();
                }
                Document doc = page.getPageData();
                // Holding the document's lock keeps this edit from interleaving with other code
                // that synchronizes on the same document.
                synchronized (doc) {
					Element pageEl = page.getPageData().getRootElement();
					pageEl.setAttribute("homepage", "false");
            	}
				program.savePage(page, section, false, true);
            } catch (Exception ex) {
                log.error("error clearing homepage", ex);
            }
        }
    }

   	private static String saveHTML(String title) {
		String pageData = null;

		return pageData;
   	}

	private String getSiteIcon(String pageId, org.w3c.dom.Document doc, String domain, String urlPath) throws Exception {
		// At most this many bytes of the icon are read and written.
		final int SIZE = 4096;
		String theIcon = DEFAULT_IMAGE;

		String urlString = null;
		//Check for icon link in head
        urlString = getIconLink(doc, urlPath, domain);
		//default to ...com/favicon.ico in not specified in head
		if (urlString == null) {
			// With no icon link in the document, the fallback is the favicon at the domain root
			// over http.
			urlString = "http://" + domain + "/favicon.ico";
		}

		if (urlString != null) {
			log.debug("Getting url: " + urlString);
			try {
				URL url = new URL(urlString);
				URLConnection uc = url.openConnection();
				InputStream stream = uc.getInputStream();
				try {
				String contentType = uc.getContentType();
				log.debug("Content type is: " + contentType);

				//Only store image content
				if (contentType.indexOf("image") != -1) {
					byte[] imageData = new byte[SIZE];
					//Just read the first 4K
					int count = 0;
					int n;
					// The loop is needed because one read may return fewer bytes than asked; it
					// stops at end of stream or once SIZE bytes are in.
					while (count < SIZE && (n = stream.read(imageData, count, SIZE - count)) != -1) {
						count += n;
					}
					stream.close();
					//keep the same extension as we saw on the server
					String ext = urlString.substring(urlString.length() - 4, urlString.length());
					theIcon = pageId + ext;

					log.info("image path is: " + theIcon);
					
					File d = new File(getProgram().getBaseDir(), PAGES_PATH);
					if (!d.exists()) {
						d.mkdirs();
					}
					
					File f = new File(getProgram().getBaseDir(), theIcon);
					// createNewFile returns false when the file already exists; then nothing is
					// written, but theIcon still names that path.
					if (f.createNewFile()) {
						FileOutputStream imageFile = new FileOutputStream(f);
						try {
							//Flush out what we found
							imageFile.write(imageData, 0, count);
						} finally {
							imageFile.close();
						}
					} else {
						log.info("Failed to create new file");
					}
				}
				} finally {
					stream.close();
				}
			} catch (MalformedURLException e) {
				log.error("Created a bad url: " + urlString, e);
			} catch (IOException e) {
				log.error("Got IO Exception reading the icon: " + e.getMessage(), e);
            } catch (Exception e) {
                // fall back to the current icon
			}
		}
		return theIcon;
	}

	private String getIconLink(org.w3c.dom.Document doc, String pageURL, String domain) {
		String theURL = null;
		// The search starts at the document's root element, so link elements anywhere in the
		// document are found.
		org.w3c.dom.Element head = doc.getDocumentElement();
		if (head == null) return null;

		NodeList list = head.getElementsByTagName("LINK");
		log.debug("Found link elements: " + list.getLength());

		if (list.getLength() == 0) return null;

		//Search the head for the favicon shortcut
		for (int i = 0; i < list.getLength(); i++) {
			org.w3c.dom.Element link = (org.w3c.dom.Element) list.item(i);
			String rel = link.getAttribute("REL");
			// The first link whose REL equals SHORTCUT ICON, ignoring case, wins, and its HREF is
			// resolved by fixURL.
			if (rel != null && rel.equalsIgnoreCase("SHORTCUT ICON")) {
				//We have a match
				theURL = link.getAttribute("HREF");
				log.debug("Found it in the link element" + theURL);
				return fixURL(theURL, pageURL, domain);
			}
		}
		return null;
	}

	private String fixURL(String theURL, String pageURL, String domain) {
		String url = null;
		log.debug("url is now: " + theURL);

		//Clean up the URL
		if (theURL.startsWith("..")) {
			//Build a real URL if there is a path of ../../icon.gif
			int slashIndex = pageURL.lastIndexOf("/");
			url = pageURL.substring(0, slashIndex);
            while (theURL.startsWith("..")) {
            	slashIndex = url.lastIndexOf("/");
                url = url.substring(0, slashIndex);
                // Each step drops three characters, one leading ../, while also trimming one path
                // segment from url.
                theURL = theURL.substring(3, theURL.length());
                log.debug("url is now: " + url);
			}
			url = url + "/" + theURL;
			log.debug("url is now: " + url);
		} else {
			//Add missing http and full domain if not found in URL
			if (!theURL.startsWith("http")) {
				if (theURL.indexOf(domain) == -1) {
					//Does not contain the domain
					url = domain + "/" + theURL;
				} else {
					url = theURL;
				}
				url = "http://" + url;
			} else {
				//Starts with http
				if (theURL.indexOf(domain) == -1) {
					//Does not contain the domain
					url = theURL;
				} else {
					url = theURL;
				}
			}
		}

		log.debug("url is now: " + url);
		
		return url;
	}
	
	/**
	 * The program is resolved from ClientManager at each call, so it is whichever program is
	 * current at that moment.
	 */
	private static AbstractPepperProgram getProgram() {
		return ClientManager.getInstance().getCurrentProgram();
	}

	/**
	 * Encodes the title to UTF-8 bytes and decodes them back, and null becomes the empty string.
	 */
	private static String utf8ize(String title) {
		if (title == null) {
			return "";
		} else {
			try {
				byte[] utf8bytes = title.getBytes("UTF8");
				return new String(utf8bytes, "UTF8");
			} catch (UnsupportedEncodingException e) {
				log.error("WTF - UTF8 not supported", e);
				return title;
			}
		}
	}
}
