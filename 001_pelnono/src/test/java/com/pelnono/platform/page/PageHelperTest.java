/*
 * JUnit 3 tests of JDOMUtils.compare. Before each test, setUp parses four XML files under data/,
 * relative to the working directory. The tests then expect two documents with equal empty roots,
 * and the jukebox page and its clone, to compare as equal.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.jdom.Document;
import org.jdom.Element;

public class PageHelperTest extends TestCase {

    private static final String JUKE_XML = "data/jukebox.xml";
    private static final String CONTACT_XML = "data/contact.xml";
    private static final String EMAIL_XML = "data/email.xml";
    private static final String TEST_XML = "data/test.xml";
    
    private Document jukePage;
    private Document contactPage;
    private Document emailPage;
    private Document testPage;
    
    public PageHelperTest(String name) {
        super(name);
    }
    
    /**
     * Runs before every test method, so one missing data file fails every test, including the one
     * that reads none of them.
     */
    protected void setUp() throws Exception {
        File xmlFile = new File(JUKE_XML);
        jukePage = JDOMUtils.parse(xmlFile);
        
        xmlFile = new File(CONTACT_XML);
        contactPage = JDOMUtils.parse(xmlFile);
        
        xmlFile = new File(TEST_XML);
        testPage = JDOMUtils.parse(xmlFile);
        
        xmlFile = new File(EMAIL_XML);
        emailPage = JDOMUtils.parse(xmlFile);
    }
    
    /**
     * Test the simple compare of two emtpy docs
     */
    public void testSimpleDocCompare() {
        Document doc1 = new Document(new Element("root"));
        Document doc2 = new Document(new Element("root"));
        Assert.assertTrue(JDOMUtils.compare(doc1, doc2));
    }

    /**
     * Test the compare of the juke page with a clone
     */    
    public void testJukePage() throws Exception {
        // Document.clone makes a deep copy, so the comparison is between two separate trees.
        Document copyJukePage = (Document)jukePage.clone();
        Assert.assertTrue(JDOMUtils.compare(jukePage, copyJukePage));
    }
    
}
