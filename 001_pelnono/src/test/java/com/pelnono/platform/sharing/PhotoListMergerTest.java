/*
 * Runs PhotoListMerger's in-memory merge over case folders, each holding a source, a dest and an
 * expected XML file. doTest parses all three, merges source into dest, and compares the changed
 * dest with the expected document, printing both on a mismatch. Each test method names one case
 * folder: unchanged lists, photos new or erased on either side, and insertions in the middle of
 * the list.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;

import junit.framework.TestCase;

import org.jdom.Document;

public class PhotoListMergerTest extends TestCase {

    /**
     * Relative to the class path root; the static initializer fails if this resource folder cannot
     * be found.
     */
    private static final String BASEDIR_PATH = "SharingTestData/PhotoListMerger";
    /**
     * The case folders are read from the test class path.
     */
    private static File baseDirFile =
        new File(PhotoListMergerTest.class.getResource("/" + BASEDIR_PATH).getFile());
    
    private static final String SRC_PAGE = "src.xml";
    private static final String DEST_PAGE = "dest.xml";
    private static final String EXPECTED_PAGE = "expected.xml";
    
    public PhotoListMergerTest(String name) {
        super(name);
    }

    protected void setUp() {}

    protected void tearDown() {}
    
    protected void doTest(String testBasePath) throws Exception {
        File testBase = new File(baseDirFile, testBasePath);
        
        // A new merger for every case, since the merger keeps the dest list, root and removed
        // photos from its last merge.
        PhotoListMerger merger = new PhotoListMerger();
        Document sourceData = JDOMUtils.parse(new File(testBase, SRC_PAGE));
        Document destData = JDOMUtils.parse(new File(testBase, DEST_PAGE));
        Document expectedData = JDOMUtils.parse(new File(testBase, EXPECTED_PAGE));

        // The merge rewrites destData in place, so destData is the result compared below.
        merger.mergePhotoLists(sourceData, destData);
        
        boolean same = JDOMUtils.compare(destData, expectedData);
        
        if (!same) {
            System.out.println("test results for "+testBasePath);
            System.out.println("result: "+JDOMUtils.docToString(destData));
            System.out.println("expected: "+JDOMUtils.docToString(expectedData));
            fail("Result doesn't match expected");
        }
    }
    
    public void testNoChanges() throws Exception {
        doTest("noChanges");
    }
    
    public void testNoChangesErasedPhoto() throws Exception {
        doTest("noChangesErasedPhoto");
    }
    
    public void testNewSrcPhoto() throws Exception {
        doTest("newSrcPhoto");
    }
    
    public void testNewDestPhoto() throws Exception {
        doTest("newDestPhoto");
    }
    
    public void testErasedSrcPhoto() throws Exception {
        doTest("erasedSrcPhoto");
    }
    
    public void testErasedDestPhoto() throws Exception {
        doTest("erasedDestPhoto");
    }
    
    public void testNewSrcAndDestPhoto() throws Exception {
        doTest("newSrcAndDestPhoto");
    }
    
    public void testNewSrcPhotoMiddle() throws Exception {
        doTest("newSrcPhotoMiddle");
    }
    
    public void testNewSrcPhotoMiddleDeleted() throws Exception {
        doTest("newSrcPhotoMiddleDeleted");
    }


}
