/*
 * Carries the request-time state for one page of a section. It holds the page and its index, the
 * owning SectionPageMgr, and the page URL with query parameters parsed on demand. It also has
 * slots, set and read by callers, for the transformed output stream, the generated page and the
 * load flags.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.SectionPageMgr;
import com.pelnono.platform.util.URLUtils;
import com.pelnono.platform.xml.GeneratedPage;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
  * Class to hold Page information
  */
public class PageInfo
{

	private Page m_page = null;
	private int m_index = 0;
	private SectionPageMgr m_sectionPageMgr = null;
    private InputStream transformedPageIS = null;
    private GeneratedPage generatedPage;
	private boolean inFrame = false;
	private int loadFlags = 0;
	private URL theURL = null;
	private HashMap queryMap = null;
	
	public PageInfo(SectionPageMgr sectionPageMgr, Page page, int index) {
		m_sectionPageMgr = sectionPageMgr;
		m_page = page;
		m_index = index;
	}
	
	public void setURL (URL url) {
		theURL = url;
	}
	
	public URL getURL () {
		return theURL;
	}
	
	public void setQueryMap (HashMap queryMap) {
		this.queryMap = queryMap;
	}
	
	public HashMap getQueryMap () {
		// The map is parsed from the URL on first use and cached. A map given through setQueryMap
		// takes precedence, and with neither a map nor a URL the result is null. A later setURL
		// does not change a cached map unless setQueryMap(null) is called first.
		if (queryMap == null && theURL != null) {
			queryMap = URLUtils.parseQueryString(theURL);
		}
		
		return queryMap;
	}
	
	public String getProperty (String propName) {
		HashMap map = getQueryMap();
		if (map != null) {
			// Values are cast to String. A missing name, or no map at all, gives null.
			return (String)map.get(propName);
		}
        return null;
	}
	
	public int getIndex() {
		return m_index;
	}
	
	public void setIndex(int index) {
		m_index = index;
	}
	
	public Page getPage() {
		return m_page;
	}
	
	public Section getSection() {
		// Delegates to the manager, so a PageInfo built with a null manager throws
		// NullPointerException here.
		return m_sectionPageMgr.getSection();
	}
	
	public SectionPageMgr getSectionPageMgr() {
		return m_sectionPageMgr;
	}
	
	public void setTransformedPageInputStream(InputStream stream) {
		transformedPageIS = stream;
	}
	
	public InputStream getTransformedPageInputStream() {
		return transformedPageIS;
	}

    public void setGeneratedPage (GeneratedPage thePage) {
        generatedPage = thePage;
    }
    
    public GeneratedPage getGeneratedPage () {
        return generatedPage;
    }
	
	public int getLoadFlags () {
		return loadFlags;
	}
	
	public void setLoadFlags (int loadFlags) {
		this.loadFlags = loadFlags;
	}
	
}
