/*
 * Integration tests for PageService that run factory build files. One builds the journal test data
 * and checks the page order in the first month section; the other builds each listed package in
 * turn. The class also implements SectionBuilder: it delegates to DefaultSectionBuilder, then
 * dates, saves and caches each created page.
 */
package com.pelnono.platform.page;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.jdom.Element;

public class PageServiceTest extends TestCase 
    implements SectionBuilder {

    private static final String JOURNAL_PAGE_TEMPLATES = 
                        "data/journal-page-templates.xml";
    private static final String JOURNAL_FACTORY_BUILD =
                        "data/journal-factory-build.xml";     
    /**
     * Relative to the working directory, so testPackages expects to run two levels below the
     * packages directory.
     */
    private static final String PACKAGES = "../../packages/";
    private static final String FACTORY_FILE = "/design/FactoryBuild.xml";
    private static final String TEMPLATE_FILE = "/design/PageTemplates.xml"; 
                        
    private static final String[] packages = {
		"journal",
		"music",
		"notebook",
		"photoalbum",
		"scrapbook"
	};    
    
    public PageServiceTest() {
    }
    
    public PageServiceTest(String name) {
        super(name);
    }
    
    protected void setUp() throws Exception {
        
    }
    
    public void testJournalBuild() throws Exception {
        File currDir = new File(".");
        String baseDir = currDir.getAbsolutePath();
        PageService pageService = new PageService(getClass().getClassLoader(), baseDir,
            JOURNAL_PAGE_TEMPLATES, null);
        pageService.createPackagePages(JOURNAL_FACTORY_BUILD);
        // The first month section's sortPages="date,descending" puts its second page first.
        Element january = pageService.loadSectionPage("data/section1").getPageData().getRootElement();
        assertEquals("data/section1p2", ((Element) january.getChildren("page").get(0)).getAttributeValue("id"));
    }
    
    public void testPackages() throws Exception {
        for (int i=0; i<packages.length; ++i) {
            runPackage(packages[i]);
        }
    }
    
    public void runPackage(String packageName) throws Exception {
        File currDir = new File(PACKAGES+packageName);
        String baseDir = currDir.getAbsolutePath();
        String tPath = baseDir + TEMPLATE_FILE;
        String fPath = baseDir + FACTORY_FILE;
        PageService pageService = new PageService(getClass().getClassLoader(), baseDir,
            tPath, null);
        if (pageService == null) {
            System.out.println("null service");
        }
        pageService.createPackagePages(fPath);   
    }
    
    /**
     * savePages is ignored and false is passed, so pages from numPages stay unsaved until each is
     * dated and saved here; pages from page children are also saved again here.
     */
    public void buildSection(PageService pageService, 
            SectionPage section, String type, Element initData,
            boolean savePages) throws Exception {
        DefaultSectionBuilder defBuilder = new DefaultSectionBuilder();
        defBuilder.buildSection(pageService, section, type, initData, false);
        
        List pages = defBuilder.getPages();
        Iterator pagesIt = pages.iterator();
        // The month is the section name, and pageNum advances only for pages that have a date
        // element, so a section named January gives its second dated page the text January 2,
        // 2003.
        String year = "2003";
        String month = section.getName();
        int pageNum = 1;
        //
        // Add date content here.
        Page page = null;
        Element rootEl = null;
        Element dateEl = null;
        while (pagesIt.hasNext()) {
            page = (Page)pagesIt.next();
            rootEl = page.getPageData().getRootElement();
            dateEl = rootEl.getChild("date");
            if (dateEl != null) {
                dateEl.setText(month+" "+(pageNum++)+", "+year);
            }
            page.save();
            // Runs after save, for each page the builder returned.
            CacheFilter.updateCache(section, page, null, pageService);
        }
    }
}
