/*
 * Exercises PepperPage construction, save/load round trips and page flags, using files under
 * data/. A page id is a path without a suffix, and save() writes the id plus ".xml" relative to
 * the working directory; testPageConstructors saves "data/page1" and then opens ./data/page1.xml.
 * Most tests save one PepperPage, create a second with the same id, call load(), and compare the
 * fields or data. setUp parses the fixture Documents again before each test, and the static block
 * deletes earlier output once when the class loads.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Tests for the PepperPage class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PepperPageTest extends TestCase
{
	// This suffix is appended to each page id to get its file name, matching what save() writes.
	private static final String XML_EXT = ".xml";
	
	// Page ids are also relative file paths without a suffix, resolved against the working
	// directory.
	private static final String PAGE1 = "data/page1";
	private static final String PAGE1_NAME = "Page 1";
	
	private static final String PAGE2 = "data/page2";
	private static final String PAGE2_NAME = "Page 2";
	
	private static final String PAGE3 = "data/page3";
	private static final String PAGE3_NAME = "Page 3";
	
	private static final String PAGE4 = "data/page4";
	private static final String PAGE4_NAME = "Page 4";
	
	private static final String PAGE5 = "data/page5";
	private static final String PAGE5_NAME = "Page 5";
	
	private static final String PAGE6 = "data/page6";
	private static final String PAGE6_NAME = "Page 6";
	
	private static final String PAGE7 = "data/page7";
	private static final String PAGE7_NAME = "Page 7";
	
	private static final String PAGE8 = "data/page8";
	private static final String PAGE8_NAME = "Page 8";
	
	private static final String PAGE9 = "data/page9";
	private static final String PAGE9_NAME = "Page 9";
	
	private static final String PAGE10 = "data/page10";
	private static final String PAGE10_NAME = "Page 10";
	
	// These fixture pages are only loaded, never saved, so they must already exist under data/.
	private static final String EMPTY_BODY_PAGE = "data/emptyBodyPage";
	private static final String NONDELETABLE_PAGE = "data/nondeletablePage";
	private static final String READONLY_PAGE = "data/readOnlyPage";
	private static final String TOC_PAGE = "data/personal_toc";
	
	// This template name is passed at construction and expected back from getTemplate() after a
	// save and load.
	private static final String TEMPLATE1 = "template1";
	
	private static final String PAGE1_DESC = "This is a dynamic XHTML page.";
	
	private static final String META1_KEY1 = "Content";
	private static final String META1_KEY2 = "Style";

	private static final String META1_VAL1 = "MP3/MP4";
	private static final String META1_VAL2 = "Hip/Hop & Heavy Metal";
	
	private static final String EXT1_KEY1 = "EmailMessage";
	private static final String EXT1_VAL1 = "Alex, this is the new master from sam doe.";
	
	private static final String JUKE_XML = "data/jukebox.xml";
	private static final String CONTACT_XML = "data/contact.xml";
	private static final String EMAIL_XML = "data/email.xml";
	private static final String TEST_XML = "data/test.xml";
	private static final String JUKE_TYPE = "Pepper Keeper";
	
	// These fields are filled again by setUp before each test, so a test that passes one to a page
	// gets a fresh instance.
	private Document jukePage;
	private Document contactPage;
	private Document emailPage;
	private Document testPage;
	
	private HashMap metaData1;
	private HashMap extData1;
	
	/**
	 * Static block delete any temp files.
	 */
	static
	{
		// The static block runs once when the class loads, before any test. It removes
		// data/page1.xml through data/page8.xml so that saves start fresh. File.delete returns
		// false rather than throwing when a file is missing, so a first run works too.
		File page1 = new File(PAGE1 + XML_EXT);
		page1.delete();
		File page2 = new File(PAGE2 + XML_EXT);
		page2.delete();
		File page3 = new File(PAGE3 + XML_EXT);
		page3.delete();
		File page4 = new File(PAGE4 + XML_EXT);
		page4.delete();
		File page5 = new File(PAGE5 + XML_EXT);
		page5.delete();
		File page6 = new File(PAGE6 + XML_EXT);
		page6.delete();
		File page7 = new File(PAGE7 + XML_EXT);
		page7.delete();
		File page8 = new File(PAGE8 + XML_EXT);
		page8.delete();
	}
	
	/**
	 * Create the test.
	 * @param name test name
	 */
	public PepperPageTest(String name)
	{
		super(name);
	}

	
	/**
	 * Set up test vars.
	 */
	protected void setUp() throws Exception
	{
		// JUnit 3 calls setUp before every test method, so all four fixtures are parsed once per
		// test.
		File xmlFile = new File(JUKE_XML);
		jukePage = JDOMUtils.parse(xmlFile);
		xmlFile = new File(CONTACT_XML);
		contactPage = JDOMUtils.parse(xmlFile);
		xmlFile = new File(TEST_XML);
		testPage = JDOMUtils.parse(xmlFile);
		xmlFile = new File(EMAIL_XML);
		emailPage = JDOMUtils.parse(xmlFile);
		
		metaData1 = new HashMap ();
		metaData1.put(META1_KEY1, META1_VAL1);
		metaData1.put(META1_KEY2, META1_VAL2);
		extData1 = new HashMap ();
		extData1.put(EXT1_KEY1, EXT1_VAL1);
	}
	
	/**
	 * Tests an empty page.
	 */
	public void testEmptyPage()
	{
		// When built from an id and null, the package name, version, template and data all stay
		// null until load() or a setter fills them.
		PepperPage page1 = new PepperPage(PAGE1, null);
		assertEquals(PAGE1, page1.getId());
		assertEquals(null, page1.getPackageName());
		assertEquals(null, page1.getPackageVersion());
		assertEquals(null, page1.getTemplate());
		assertEquals(null, page1.getPageData());
	}
	
	/**
	 * Tests name attribute value.
	 */
	public void testNameAttribute() throws Exception
	{
		// Name attribute should be in the root element
		PepperPage testPage = new PepperPage(PAGE10, "", null, TEMPLATE1, contactPage);
		// The name passed in is empty, yet the assertion expects PAGE1_NAME, so the test passes
		// only if, after save(), the name is taken from the page data's root element.
		testPage.save();
		
		assertEquals(PAGE1_NAME, testPage.getName());
	}
	
	/**
	 * Tests page constructors.
	 */
	public void testPageConstructors() throws Exception
	{
		PepperPage testPage1 = new PepperPage(PAGE1, null);
		assertEquals(PAGE1, testPage1.getId());
	
		PepperPage testPage2 = new PepperPage(PAGE1, PAGE1_NAME, null, TEMPLATE1, contactPage);
		assertEquals(PAGE1, testPage2.getId());
		assertEquals(PAGE1_NAME, testPage2.getName());
		testPage2.save();
		
		// save() wrote PAGE1 plus ".xml" relative to the working directory, so this File names
		// ./data/page1.xml.
		File page2File = new File(new File("."), PAGE1 + XML_EXT);
		// When the page is built from a File, the assertions after load() expect the id
		// "data/page1", without the "./" prefix or the ".xml" suffix.
		PepperPage testPage3 = new PepperPage(page2File);
		assertTrue(testPage3.exists());
		testPage3.load();
		assertEquals(PAGE1, testPage3.getId());
		assertEquals(PAGE1_NAME, testPage3.getName());
		
		PepperPage testPage4 = new PepperPage(PAGE1, PAGE1_NAME, null, TEMPLATE1, contactPage);
		assertEquals(PAGE1, testPage4.getId());
		assertEquals(PAGE1_NAME, testPage4.getName());
		assertEquals(TEMPLATE1, testPage4.getTemplate());
		// This compares contactPage with the data that testPage3 loaded from disk, not with
		// testPage4, so it checks the save/load round trip.
		assertTrue(JDOMUtils.compare(contactPage, testPage3.getPageData()));
		
		InputStream in = page2File.toURL().openStream();
		// The stream carries no path, so the id and name asserted below must come from the
		// stream's content during load().
		PepperPage testPage5 = new PepperPage(in);
		testPage5.load();
		assertEquals(PAGE1, testPage5.getId());
		assertEquals(PAGE1_NAME, testPage5.getName());
		assertTrue(testPage5.getPageData() != null);
	}
	
	/**
	 * Tests empty body load of a page.
	 */
	public void testEmptyBody() throws Exception
	{
		PepperPage inPage = new PepperPage(EMPTY_BODY_PAGE, null);
		inPage.load();
		assertTrue(inPage.isLoaded());
		// isLoaded() is true even though the page data is null, so the loaded flag does not mean
		// there is a body.
		assertEquals(null, inPage.getPageData());
	}
	
	/**
	 * Tests empty body save of a page.
	 */
	public void testEmptyBodySave() throws Exception
	{	
		PepperPage outPage = new PepperPage(PAGE2, null);
		// Saving a page with no data still writes a file, because the following load() succeeds
		// and marks the page loaded.
		outPage.save();
		
		PepperPage inPage = new PepperPage(PAGE2, null);
		inPage.load();
		assertTrue(inPage.isLoaded());
	}
		
	/**
	 * Tests table of contents page with namespace.
	 */
	public void testNameSpaces() throws Exception
	{
		PepperPage inPage = new PepperPage(TOC_PAGE, null);
		inPage.load();
		// The table of contents page uses XML namespaces; this test passes as long as load() reads
		// it without throwing.
		assertTrue(inPage.isLoaded());
	}
	
	/**
	 * Tests page save and load.
	 */
	public void testPageSaveAndLoad() throws Exception
	{
		// The page is saved under PAGE3's id but with PAGE2_NAME; only the id, template and data
		// are checked afterwards.
		PepperPage outPage = new PepperPage(PAGE3, PAGE2_NAME, null, TEMPLATE1, jukePage);
		outPage.save();
		
		PepperPage inPage = new PepperPage(PAGE3, null);
		inPage.load();
		
		assertEquals(PAGE3, inPage.getId());
		assertEquals(TEMPLATE1, inPage.getTemplate());
		assertTrue(JDOMUtils.compare(jukePage, inPage.getPageData()));
	}
	
	/**
	 * Tests page attributes.
	 */
	public void testPageAttributes() throws Exception
	{
		PepperPage newPage = new PepperPage(PAGE4, null);
		// A newly built page is not loaded and not read-only, is not secure, and is deletable by
		// default.
		assertFalse(newPage.isLoaded());
		assertFalse(newPage.isReadOnly());
		assertFalse(newPage.isSecure());
		assertTrue(newPage.isDeletable());
		
		// setPageData alone sets isLoaded() to true, without any file being read.
		newPage.setPageData(jukePage);
		assertTrue(newPage.isLoaded());
		
		newPage.save();
		
		PepperPage loadedPage = new PepperPage(PAGE4, null);
		loadedPage.load();
		assertTrue(loadedPage.isLoaded());
		
		// The read-only flag is set after load() and is not saved, so it is checked only in
		// memory.
		loadedPage.setReadOnly(true);
		assertTrue(loadedPage.isReadOnly());
	}
	
	/**
	 * Tests read only page.
	 */
	public void testReadOnly() throws Exception
	{

	}
	
	/**
	 * Tests deletable page
	 */
	public void testDeletablePage() throws Exception
	{
		PepperPage testPage = new PepperPage(NONDELETABLE_PAGE, null);
		testPage.load();
		// The deletable flag is read from the fixture file during load().
		assertFalse(testPage.isDeletable());
		
		PepperPage testPage2 = new PepperPage(PAGE6, PAGE6_NAME, null, TEMPLATE1, contactPage);
		// This sets the same id the page was built with, so the id does not change.
		testPage2.setId(PAGE6);
		assertTrue(testPage2.isDeletable());
		
		testPage2.setDeletable(false);
		assertFalse(testPage2.isDeletable());
		// Saving after setDeletable(false) stores the flag, as the load into testPage3 below
		// shows.
		testPage2.save();
		
		PepperPage testPage3 = new PepperPage(PAGE6, null);
		testPage3.load();
		assertFalse(testPage3.isDeletable());
	}
	
	/**
	 * Tests type attributes.
	 */
	public void testType() throws Exception
	{
		PepperPage outPage = new PepperPage(PAGE7, PAGE7_NAME, null, 
				TEMPLATE1, jukePage);
		// The type is set before save() so that it is written to the file and read back by load().
		outPage.setType(JUKE_TYPE);
		outPage.save();
		
		PepperPage inPage = new PepperPage(PAGE7, null);
		inPage.load();
		assertEquals(JUKE_TYPE, inPage.getType());
	}
	
	/**
	 * Tests page types.
	 */
	public void testPageTypes() throws Exception
	{
		List pageTypes = new ArrayList();
		pageTypes.add("bookmark");
		pageTypes.add("journey");
		
		// The page data is null here; the supported page types are still written and read back.
		PepperPage outPage = new PepperPage(PAGE8, PAGE8_NAME, null, 
				TEMPLATE1, null);
		outPage.setSupportedPageTypes(pageTypes);
		outPage.save();
		
		PepperPage inPage = new PepperPage(PAGE8, null);
		inPage.load();
		List outPageTypes = inPage.getSupportedPageTypes();
		// List.equals compares elements in order, so load() must return "bookmark" and then
		// "journey".
		assertEquals(pageTypes, outPageTypes);
	}
	
	/**
	 * Compares input and output page data.
	 * @param inData input data
	 * @param outData output data
	 */
	private static void assertPageDataEqual(Document inData, Document outData)
		throws Exception
	{
		// Remove special Pepper attributes
		Element rootEl = outData.getRootElement();	
		// Removes the id and name attributes that save() adds to the root, so that only the data's
		// own content is compared; this changes outData in place.
		rootEl.removeAttribute(PageXML.ID_ATTR);
		rootEl.removeAttribute(PageXML.NAME_ATTR);
		assertTrue(JDOMUtils.compare(inData, outData));
	}
}
