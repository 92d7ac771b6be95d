/*
 * Checks SectionPruner.pruneSectionPage against fixture directories under
 * SharingTestData/SectionPruner. doTest loads a fixture's src.xml, prunes it in place against a
 * Set of kept pages, and compares the result with expected.xml. Each test builds that set from
 * FakePage objects, which satisfy the Page interface with fixed defaults and carry only an id and,
 * optionally, page data. The pruner compares each element's id attribute with getId on those
 * pages. The section cases and the package cases differ in fixture contents and in which ids are
 * kept, from none to all of them.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jdom.Element;

public class SectionPrunerTest extends TestCase {
	
    private static final String BASEDIR_PATH = "SharingTestData/SectionPruner";
    private static File baseDirFile =
        new File(SectionPrunerTest.class.getResource("/" + BASEDIR_PATH).getFile());

    private static final String SRC_PAGE = "src.xml";
    private static final String EXPECTED_PAGE = "expected.xml";
	
	
	public SectionPrunerTest(String name) {
		super(name);
	}
	

    protected void setUp() {
		
	}
	
    protected void tearDown() {
		
	}

	
	/**
	 * The pages Set holds the Page objects whose ids survive pruning. With an empty set, only page
	 * or section elements whose type attribute is cover, main or help are kept, and elements with
	 * any other name are never touched.
	 */
	protected void doTest(String testBasePath, Set pages) throws Exception {
		File testBase = new File(baseDirFile, testBasePath);

		new SectionPruner();
		
		Page srcPage = PageService.loadPage(new File(testBase, SRC_PAGE));
		Page expectedPage = PageService.loadPage(new File(testBase, EXPECTED_PAGE));
		
		// pruneSectionPage is protected and static; it is reachable here because the test sits in
		// the same package. It edits srcPage's document directly, so srcPage is what gets compared
		// afterwards.
		SectionPruner.pruneSectionPage(srcPage, pages);
		
		Document resultData = srcPage.getPageData();
		Document expectedData = expectedPage.getPageData();
		boolean same = JDOMUtils.compare(resultData, expectedData);
		
		if (!same) {
			System.out.println("test results for " + testBasePath);
			System.out.println("result: " + JDOMUtils.docToString(resultData));
			System.out.println("expected: " + JDOMUtils.docToString(expectedData));
			fail("Result doesn't match expected");
		}
	}
	
	// section tests
	
    public void testSectionPruneAll() throws Exception {
		// With an empty set, every page and section element in the fixture is removed unless its
		// type exempts it, as traced in doTest.
		Set pages = new HashSet();
		doTest("sectionPruneAll", pages);
    }

    public void testSectionPrunePage() throws Exception {
		Set pages = new HashSet();
		// Only an element with id fooPage1 survives. Any other page or section element without an
		// exempt type is removed from the root's children.
		pages.add(new FakePage("fooPage1"));
		
		doTest("sectionPrunePage", pages);
    }

    public void testSectionPruneNone() throws Exception {
		Set pages = new HashSet();
		// FakePage has no equals or hashCode, so the Set holds each instance separately. Two
		// FakePages with the same id would both be kept, and both would match.
		pages.add(new FakePage("fooPage1"));
		pages.add(new FakePage("fooPage2"));

		doTest("sectionPruneNone", pages);
	}

	// package tests

    public void testPackagePruneAll() throws Exception {
		Set pages = new HashSet();
		doTest("packagePruneAll", pages);
    }

    public void testPackagePrunePage() throws Exception {
		Set pages = new HashSet();
		// Matching fooSection1 keeps that element. Its children are pruned further only if
		// SyncOnReceiveCallback.isSection reports this page as a section, and this FakePage
		// carries no page data.
		pages.add(new FakePage("fooSection1"));
		
		doTest("packagePrunePage", pages);
    }

    public void testPackagePruneNone() throws Exception {
		Set pages = new HashSet();
		pages.add(new FakePage("fooPage1"));
		pages.add(new FakePage("fooSection1"));

		doTest("packagePruneNone", pages);
	}

    public void testPackagePruneChildPage() throws Exception {
		Set pages = new HashSet();
		pages.add(new FakePage("fooPage1"));

		// Builds page data for the section, a section root with id fooSection1 holding one page
		// child fooPage1. It is passed to the second FakePage constructor so that, unlike the
		// id-only fakes, getPageData returns a document rather than null.
		Element page1Root = new Element("section");
		page1Root.setAttribute("id", "fooSection1");
		Element page1Child1 = new Element("page");
		page1Child1.setAttribute("id", "fooPage1");
		page1Root.addContent(page1Child1);

		Document doc = new Document(page1Root);
		Page page1 = new FakePage("fooSection1", doc);
		// With both fooSection1 and fooPage1 in the set, a match on fooSection1 can lead
		// pruneElementList to recurse into that element's children with the same set. A nested
		// fooPage1 would then stay, and other nested pages would go.
		pages.add(page1);
		
		doTest("packagePruneChildPage", pages);
	}

	/**
	 * Minimal Page used to build the kept set. getId returns the constructor's id and getPageData
	 * returns the optional document, while every other getter returns null, zero or false and
	 * every setter does nothing.
	 */
	private static class FakePage implements Page {

		private String id = "";
		private Document pageData = null;
		
		/**
		 * In an id-only fake, pageData stays null, which is enough for the pruner's id comparison.
		 */
		public FakePage(String id) {
			this.id = id;
		}
		
		public FakePage(String id, Document pageData) {
			this.id = id;
			this.pageData = pageData;
		}
		
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getNoCache()
		 */
		public int getNoCache() {
			return 0;
		}
		
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setNoCache(int)
		 */
		public void setNoCache(int foo) {
			return;
		}

		public long getLastSaveTime() { return 0L; }
		public void setLastSaveTime(long time) { }
		
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#exists()
		 */
		public boolean exists() {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getBackup()
		 */
		public boolean getBackup() {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getBaseDir()
		 */
		public File getBaseDir() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getCreateDate()
		 */
		public Date getCreateDate() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getId()
		 */
		public String getId() {
			// This is the value the pruner compares with each element's id attribute. A null id
			// here would match nothing, since the comparison calls equals on the element's id.
			return id;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getName()
		 */
		public String getName() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getPackageName()
		 */
		public String getPackageName() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getPackageVersion()
		 */
		public String getPackageVersion() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getPageData()
		 */
		public Document getPageData() {
			// This is null for fakes built with only an id.
			return pageData;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getRootAttrValue(java.lang.String)
		 */
		public String getRootAttrValue(String attrName) {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getTemplate()
		 */
		public String getTemplate() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getType()
		 */
		public String getType() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getDefaultType()
		 */
		public String getDefaultType() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#getSupportedPageTypes()
		 */
		public List getSupportedPageTypes() {
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#isAutoSaveEnabled()
		 */
		public boolean isAutoSaveEnabled() {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#isDeletable()
		 */
		public boolean isDeletable() {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#isHidden()
		 */
		public boolean isHidden() {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#isLoaded()
		 */
		public boolean isLoaded() {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#isPageTypeSupported(java.lang.String)
		 */
		public boolean isPageTypeSupported(String pageType) {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#isReadOnly()
		 */
		public boolean isReadOnly() {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#isSecure()
		 */
		public boolean isSecure() {
			return false;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#load()
		 */
		public Document load() {
			// load returns null instead of reading a file, so the fake never touches disk.
			return null;
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#save()
		 */
		public void save() {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setAutoSaveEnabled(boolean)
		 */
		public void setAutoSaveEnabled(boolean autoSaveEnabled) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setBackup(boolean)
		 */
		public void setBackup(boolean backup) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setBaseDir(java.lang.String)
		 */
		public void setBaseDir(String baseDir) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setClassLoader(java.lang.ClassLoader)
		 */
		public void setClassLoader(ClassLoader cl) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setDeletable(boolean)
		 */
		public void setDeletable(boolean isDeletable) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setId(java.lang.String)
		 */
		public void setId(String id) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setName(java.lang.String)
		 */
		public void setName(String name) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setPackageName(java.lang.String)
		 */
		public void setPackageName(String name) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setPackageVersion(java.lang.String)
		 */
		public void setPackageVersion(String version) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setPageData(org.jdom.Document)
		 */
		public void setPageData(Document pageData) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setReadOnly(boolean)
		 */
		public void setReadOnly(boolean isReadOnly) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setHidden(boolean)
		 */
		public void setHidden(boolean isHidden) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setSecure(boolean)
		 */
		public void setSecure(boolean isSecure) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setSupportedPageTypes(java.util.List)
		 */
		public void setSupportedPageTypes(List supportedPageTypes) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setTemplate(java.lang.String)
		 */
		public void setTemplate(String template) {
			
		}

		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setTemplateOverride(java.lang.String)
		 */
		public void setTemplateOverride(String template) {
		}
		
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#setType(java.lang.String)
		 */
		public void setType(String type) {
			
		}
		/* (non-Javadoc)
		 * @see com.pelnono.platform.page.Page#unload()
		 */
		public void unload() {
			
		}

		/**
		 * The auto-save stubs complete the interface; a fixed false and a no-op setter keep the
		 * fake inert.
		 */
		public boolean getForceAutoSave() { return false; }
		
		public void setForceAutoSave(boolean state) {}
	}
}
