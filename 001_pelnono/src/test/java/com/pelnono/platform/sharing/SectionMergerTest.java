/*
 * Checks SectionMerger against fixture directories under SharingTestData/SectionMerger on the test
 * classpath. Each test names one subdirectory. doTest loads that directory's src.xml, dest.xml and
 * expected.xml as pages, merges the source into the destination in place, and compares the
 * destination's page data with the expected document. The single-page cases and the package cases
 * share this one routine and differ only in fixture contents. On a mismatch both documents are
 * printed before the test fails, so the difference can be read from the console.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;

import junit.framework.TestCase;

import org.jdom.Document;

public class SectionMergerTest extends TestCase {
	
    private static final String BASEDIR_PATH = "SharingTestData/SectionMerger";
    /**
     * This is resolved once, at class load, from the classpath URL. getResource returns null when
     * the directory is not on the test classpath, which makes class initialisation fail. getFile
     * yields a usable path only for resources laid out as plain files on disk.
     */
    private static File baseDirFile =
        new File(SectionMergerTest.class.getResource("/" + BASEDIR_PATH).getFile());

    private static final String SRC_PAGE = "src.xml";
    private static final String DEST_PAGE = "dest.xml";
    private static final String EXPECTED_PAGE = "expected.xml";
	
	
	public SectionMergerTest(String name) {
		super(name);
	}
	

    protected void setUp() {
		
	}
	
    protected void tearDown() {
		
	}

	
	/**
	 * testBasePath is the fixture directory relative to baseDirFile, and that directory must hold
	 * all three XML files.
	 */
	protected void doTest(String testBasePath) throws Exception {
		File testBase = new File(baseDirFile, testBasePath);

		SectionMerger merger = new SectionMerger(null);
		
		Page srcPage = PageService.loadPage(new File(testBase, SRC_PAGE));
		Page destPage = PageService.loadPage(new File(testBase, DEST_PAGE));
		Page expectedPage = PageService.loadPage(new File(testBase, EXPECTED_PAGE));
		
		// mergeSections changes destPage in place, so it is destPage's data, not srcPage's, that
		// gets checked against expected.xml.
		merger.mergeSections(srcPage, destPage);
		
		Document resultData = destPage.getPageData();
		Document expectedData = expectedPage.getPageData();
		// The serialised documents go to stdout only when JDOMUtils.compare reports a difference;
		// a passing test prints nothing.
		boolean same = JDOMUtils.compare(resultData, expectedData);
		
		if (!same) {
			System.out.println("test results for " + testBasePath);
			System.out.println("result: " + JDOMUtils.docToString(resultData));
			System.out.println("expected: " + JDOMUtils.docToString(expectedData));
			fail("Result doesn't match expected");
		}
	}

	// section single page tests
	
    public void testNoChanges() throws Exception {
        // Each test method is just a fixture name. Adding a case means adding a directory with
        // src.xml, dest.xml and expected.xml plus one such call.
        doTest("noChanges");
    }

    public void testNoChangesMovedPage() throws Exception {
        doTest("noChangesMovedPage");
    }

    public void testNoChangesRemovedPage() throws Exception {
        doTest("noChangesRemovedPage");
    }

    public void testNewSrcPage() throws Exception {
        doTest("newSrcPage");
    }

    public void testNewDestPage() throws Exception {
        doTest("newDestPage");
    }

    public void testRemovedSrcPage() throws Exception {
        doTest("removedSrcPage");
    }

    public void testMovedSrcPage() throws Exception {
        doTest("movedSrcPage");
    }

    public void testRemovedDestPage() throws Exception {
        doTest("removedDestPage");
    }

    public void testMovedDestPage() throws Exception {
        doTest("movedDestPage");
    }

    public void testNewSrcAndDestPage() throws Exception {
        doTest("newSrcAndDestPage");
    }

	public void testNewSrcPageMiddle() throws Exception {
		doTest("newSrcPageMiddle");
	}

	public void testNewSrcPageMiddleBuiltin() throws Exception {
		doTest("newSrcPageMiddleBuiltin");
	}

    public void testReorderedSrcPage() throws Exception {
        doTest("reorderedSrcPage");
    }

    public void testReorderedDestPage() throws Exception {
        doTest("reorderedDestPage");
    }

	// package tests
	
    public void testPackageNoChanges() throws Exception {
        doTest("packageNoChanges");
    }

    public void testPackageNoChangesMovedPage() throws Exception {
        doTest("packageNoChangesMovedPage");
    }

    public void testPackageNoChangesRemovedPage() throws Exception {
        doTest("packageNoChangesRemovedPage");
    }

    public void testPackageNoChangesNoCover() throws Exception {
        doTest("packageNoChangesNoCover");
    }

    public void testPackageNewSrcPage() throws Exception {
    }

    public void testPackageNewDestPage() throws Exception {
        doTest("packageNewDestPage");
    }

    public void testPackageRemovedSrcPage() throws Exception {
    }

    public void testPackageMovedSrcPage() throws Exception {
    }

    public void testPackageRemovedDestPage() throws Exception {
        doTest("packageRemovedDestPage");
    }

    public void testPackageMovedDestPage() throws Exception {
        doTest("packageMovedDestPage");
    }

    public void testPackageNewSrcAndDestPage() throws Exception {
    }

    public void testPackageNewSrcPageMiddle() throws Exception {
    }

    public void testPackageReorderedSrcPage() throws Exception {
        doTest("packageReorderedSrcPage");
    }

    public void testPackageReorderedDestPage() throws Exception {
        doTest("packageReorderedDestPage");
    }
	
}
