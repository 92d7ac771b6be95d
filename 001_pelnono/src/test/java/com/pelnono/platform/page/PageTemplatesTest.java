/*
 * Checks PageTemplates against fixture files under data/. One test builds it from a path that
 * names no file and expects an IOException. The other builds it from a music master package, calls
 * load(), and then compares the results of its getters with values and XML files parsed separately
 * through JDOMUtils. Cache rule elements are wrapped in new Documents so that JDOMUtils.compare
 * can test them against the fixture files as whole trees. Page types are compared by position, so
 * their order matters.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.xml.ElementWSFilter;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Tests for the PageTemplates class.
 */
public class PageTemplatesTest extends TestCase
{
	/**
	 * Names no file, so the constructor is expected to throw IOException for it.
	 */
	private static final String INVALID_PATH = "invalidpath";
	private static final String MUSIC_MAIN_PAGE_CACHE = "data/music-main-page-cache.xml";
	private static final String MASTER_MUSIC_PKG = "data/master-file-music1.xml";
	private static final String MUSIC_PKG_LIST = "data/music1-package-list.xml";
	private static final String MUSIC_PLAYLIST_CACHE = "data/music-playlist-cache.xml";
	private static final String MUSIC_RADIOLIST_CACHE = "data/music-radiolist-cache.xml";
	private static final String MUSIC_PKG1_NAME = "MusicPlayer";
	private static final String MUSIC_PKG1_VERSION = "1.0";
	private static final String PAGE_TYPE = "page";
	private static final String PLAYLIST_TYPE = "playlist";
	private static final String RADIOLIST_TYPE = "radiolist";
	private static final String SONG_TYPE = "song";
	private static final String STATION_TYPE = "station";
	private static final String PLAYLIST_SECTION_TEMPLATE = "design/playlist.xsl";
	private static final String RADIOLIST_SECTION_TEMPLATE = "design/radiolist.xsl";
	private static final String DEFAULT_COVER_TEMPLATE = "design/cover.xsl";
	
	/**
	 * These are the page types expected for the "main" section, in order: each is compared to the
	 * result at the same index after trimming, so both the count (3) and the order must match.
	 */
	private static final String[] pageTypes = { "song", "station", "artist" };
 	
	/**
	 * Create the test.
	 * @param name test name
	 */
	public PageTemplatesTest(String name)
	{
		super(name);
	}

	protected void setUp() throws Exception
	{
	}
	
	/**
	 * If the constructor throws, the assignment to master never happens and master is still null
	 * inside the catch block.
	 */
	public void testInvalidPath()
	{
		// Check for exception if invalid path is passed in
		PageTemplates master = null;
		try
		{
			master = new PageTemplates(null, INVALID_PATH);
		}
		catch(IOException e)
		{
			assertEquals(null, master);
		}
	}
	
	public void testMusicMasterPackage() throws Exception
	{
		// Load source music master page package
		PageTemplates master = null;
		master = new PageTemplates(null, MASTER_MUSIC_PKG);
		// The test calls load() after construction and before it calls any getter.
		master.load();
		
		// Load the source package list and cache pages
		Document musicPkgListDoc = JDOMUtils.parse(new File(MUSIC_PKG_LIST));
		Element rootEl = musicPkgListDoc.getRootElement();
		ElementWSFilter wsFilter = new ElementWSFilter();
		rootEl.getContent(wsFilter);
		
		File tmpFile = new File(MUSIC_PLAYLIST_CACHE);
		Document playListCache = JDOMUtils.parse(tmpFile);
		tmpFile = new File(MUSIC_RADIOLIST_CACHE);
		Document radioListCache = JDOMUtils.parse(tmpFile);
		tmpFile = new File(MUSIC_MAIN_PAGE_CACHE);
		Document mainPageCacheDoc = JDOMUtils.parse(tmpFile);
		
		// Check package attributes
		assertEquals(MASTER_MUSIC_PKG, master.getPath());
		assertEquals(MUSIC_PKG1_NAME, master.getPackageName());
		assertEquals(MUSIC_PKG1_VERSION, master.getPackageVersion());
		// The "cover" page type is expected to map to design/cover.xsl.
		assertEquals(DEFAULT_COVER_TEMPLATE, master.getPageTemplate("cover"));
		
		// Get playlist and radiolist cache elements
		List playlistCacheList = master.getSectionCacheRules(PLAYLIST_TYPE);
		List radiolistCacheList = master.getSectionCacheRules(RADIOLIST_TYPE);
		
		// Only the first rule of each list is used; it is wrapped as the root of a new Document
		// because JDOMUtils.compare takes Documents.
		Document newPlayListCache = new Document((Element)playlistCacheList.iterator().next());
		Document newRadioListCache = new Document((Element)radiolistCacheList.iterator().next());
				
		// Check against file
		assertTrue(JDOMUtils.compare(playListCache, newPlayListCache));
		assertTrue(JDOMUtils.compare(radioListCache, newRadioListCache));
		
		// Get main cache rules
		List mainCacheRules = master.getSectionCacheRules("main");
		// The main section must have exactly two cache rules, but only the one whose match
		// attribute is "page" is compared with a file; the other is only counted.
		assertEquals(mainCacheRules.size(), 2);
		Iterator it = mainCacheRules.iterator();
		Document mainCacheRulesDoc = null;
		Element mainCacheRulesEl = null;
		
		while(it.hasNext()) {
			mainCacheRulesEl = (Element)it.next();
			mainCacheRulesDoc = new Document(mainCacheRulesEl);
			// JDOM's getAttributeValue returns null when the attribute is missing, and calling
			// equals on null throws, so every main rule needs a match attribute.
			if(mainCacheRulesEl.getAttributeValue("match").equals(PAGE_TYPE)) {
				assertTrue(JDOMUtils.compare(mainCacheRulesDoc,mainPageCacheDoc));
			}
		}
		
		// Check for supported page types
		List resultPageTypes = master.getSectionPageTypes("main");
		// The sizes are checked first, so the loop below can index both lists without going out of
		// range.
		assertEquals(resultPageTypes.size(), pageTypes.length);
		for(int i = 0; i < pageTypes.length; i++) {
			assertEquals(pageTypes[i].trim(), ((String)resultPageTypes.get(i)).trim());
		}
		
		// Get templates and page types
		assertEquals(PLAYLIST_SECTION_TEMPLATE, master.getSectionTemplate(PLAYLIST_TYPE));
		assertEquals(RADIOLIST_SECTION_TEMPLATE, master.getSectionTemplate(RADIOLIST_TYPE));
		// Each section also names one page type: song for the playlist section and station for the
		// radiolist section.
		assertEquals(SONG_TYPE, master.getSectionPageType(PLAYLIST_TYPE));
		assertEquals(STATION_TYPE, master.getSectionPageType(RADIOLIST_TYPE));
	}
}
