/*
 * Each test loads a parent page, one or more child pages and an expected-result page from data
 * resources. It then runs CacheFilter.updateCache with a PageService built from a test
 * PageTemplates file, asserts the changed flag, and compares the parent's document with the
 * expected one. CacheFilter keeps compiled filters in a static map keyed by package name, child
 * root name and parent type or id. So a filter built in one test is reused by later tests in the
 * same JVM that produce the same key.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.program.PageIndex;
import com.pelnono.platform.program.PageList;
import com.pelnono.platform.xml.JDOMUtils;

import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Test Cases for cached data filtering.
 * 
 */
public class CacheFilterTest extends TestCase {
	
	private static final String SECTIONS = "data/sections";

	private static final String SECTIONS_UNFILED = "data/sections-unfiled";

	private static final String SECTIONS_RESULT = "data/sections-result";

	private static final String SECTION_ONE = "data/one";

	private static final String MSGR_TOC = "data/messageTOC";

	private static final String MSG_ONE = "data/message-one";

	private static final String MSGR_TOC_RESULT = "data/messageTOC-result";

	private static final String SECTION_FALL = "data/section_fall";

	private static final String FALL_ONE = "data/fall_1";

	private static final String SECTION_FALL_RESULT = "data/section_fall_result";
	
	private static final String FIRST_CACHE_RESULT = "data/cache-main-result-1";
	
	private static final String SECOND_CACHE_RESULT = "data/cache-main-result-2";
	
	private static final String CACHE_MAIN_SECTION = "data/cache-main-section";
	
	private static final String CACHE_PAGE_ONE = "data/cache-page-one";
	
	private static final String CACHE_SECTION_ONE = "data/cache-section-one";
	
	/**
	 * The PageService supplies the section cache rules that CacheFilter matches by child root
	 * name. Without it, updateCache throws, logs the error and returns false.
	 */
	private PageService pageService =  new PageService(getClass().getClassLoader(), 
		".", "data/PageTemplates.xml", "cacheFilterTestPackage");
	
	public CacheFilterTest(String name) throws Exception
	{
		super(name);
	}

	public void testCacheUpdate() throws Exception
	{
		PepperPage parentPage = new PepperPage(SECTIONS, null);
		parentPage.load();
		
		PepperPage childPage = new PepperPage(SECTION_ONE, null);
		childPage.load();

		PepperPage resultPage = new PepperPage(SECTIONS_RESULT, null);
		resultPage.load();
	    // A null PageList makes updateCache find the child's element by scanning the parent's
	    // same-named children from the end, matching on the id attribute.
	    boolean result = CacheFilter.updateCache(parentPage, childPage, null, pageService);

	    // True means the filtered child element differed from the parent's entry and replaced it
	    // in place.
	    Assert.assertTrue(result);
	    
	    // The parent document itself was modified, so it is compared directly with the expected
	    // result.
	    Assert.assertTrue(JDOMUtils.compare(resultPage.getPageData(), parentPage.getPageData()));
		
	}

	/**
	 * The child's PageList position names the parent's element without an id, so the child's
	 * element is found by id and that one is left alone.
	 */
	public void testAPageListPositionWithoutAnIdIsNotOverwritten() throws Exception
	{
		PepperPage parentPage = new PepperPage(SECTIONS_UNFILED, null);
		parentPage.load();
		PepperPage childPage = new PepperPage(SECTION_ONE, null);
		childPage.load();
		// The child is added after another page, so the position taken from the list still has to
		// pass the id check before updateCache uses it.
		PageList pageList = new PageList(new PageIndex());
		pageList.add(new PepperPage(SECTION_FALL, null));
		pageList.add(childPage);

		assertTrue(CacheFilter.updateCache(parentPage, childPage, pageList, pageService));

		List sections = parentPage.getPageData().getRootElement().getChildren("section");
		// The element at the list-derived position keeps its original content, which shows the
		// update fell back to the id scan.
		assertEquals("Unfiled", ((Element) sections.get(0)).getAttributeValue("name"));
		assertEquals("One", ((Element) sections.get(1)).getAttributeValue("name"));
	}

	public void testMailCacheUpdate() throws Exception
	{
		PepperPage parentPage = new PepperPage(MSGR_TOC, null);
		parentPage.load();
		
		PepperPage childPage = new PepperPage(MSG_ONE, null);
		childPage.load();

		PepperPage resultPage = new PepperPage(MSGR_TOC_RESULT, null);
		resultPage.load();
		Document resultData = resultPage.getPageData();
		
	    boolean result = CacheFilter.updateCache(parentPage, childPage, null, pageService);

	    Assert.assertTrue(result);
		
	    // Page data is taken from resultPage before the update, which only modifies parentPage.
	    Assert.assertTrue(JDOMUtils.compare(resultData, parentPage.getPageData()));
	}
		
	public void testSectionCacheUpdate() throws Exception
	{
		PepperPage parentPage = new PepperPage(SECTION_FALL, null);
		parentPage.load();
		
		PepperPage childPage = new PepperPage(FALL_ONE, null);
		childPage.load();

		PepperPage resultPage = new PepperPage(SECTION_FALL_RESULT, null);
		resultPage.load();
	    boolean result = CacheFilter.updateCache(parentPage, childPage, null, pageService);

	    Assert.assertTrue(result);
	    
	    Assert.assertTrue(JDOMUtils.compare(resultPage.getPageData(), parentPage.getPageData()));
	}

	public void testMultiCacheRules() throws Exception
	{
		boolean result;
		PepperPage parentPage = new PepperPage(CACHE_MAIN_SECTION, null);
		parentPage.load();
		
		PepperPage page = new PepperPage(CACHE_PAGE_ONE, null);
		page.load();

		PepperPage section = new PepperPage(CACHE_SECTION_ONE, null);
		section.load();

	    // Each call matches a cache rule by the child's root element name.
	    result = CacheFilter.updateCache(parentPage, page, null, pageService);
	    
	    assertTrue(result);
		PepperPage firstResultPage = new PepperPage(FIRST_CACHE_RESULT, null);
		firstResultPage.load();

	    Assert.assertTrue(JDOMUtils.compare(firstResultPage.getPageData(), parentPage.getPageData()));

	    // The second update works on the parent as already changed by the first, so the second
	    // expected result must include both changes.
	    result = CacheFilter.updateCache(parentPage, section, null, pageService);
	    
	    assertTrue(result);
		PepperPage secondResultPage = new PepperPage(SECOND_CACHE_RESULT, null);
		secondResultPage.load();

	    Assert.assertTrue(JDOMUtils.compare(secondResultPage.getPageData(), parentPage.getPageData()));		
	}
}
