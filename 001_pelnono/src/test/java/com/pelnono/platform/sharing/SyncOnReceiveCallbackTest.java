/*
 * Exercises SyncOnReceiveCallback.deletePageFiles against page files built on disk inside test
 * folders read from the class path. Each test creates a page file, a same-named data folder and a
 * file inside it, and confirms they exist. It then calls deletePageFiles with a fake program whose
 * base directory is that folder and whose package page is the folder's "package" file. The test
 * asserts whether the three files were removed. The outcome depends on the list of removed page
 * ids and on the package page the fake program loads from each folder.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.page.ContentSectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class SyncOnReceiveCallbackTest extends TestCase {
    /**
     * Read from the test class path, where each test folder holds its package page.
     */
    private static final String BASEDIR_PATH = "SharingTestData/SyncOnReceiveCallback";
    private static final String TEST_PAGE_ID = "1097171405459";
    /**
     * The folder must be on the test class path; if it is not, getResource returns null and class
     * initialisation fails.
     */
    private static File baseDirFile =
        new File(SyncOnReceiveCallbackTest.class.getResource("/" + BASEDIR_PATH).getFile());
    private SyncOnReceiveCallback callback = null;

    public SyncOnReceiveCallbackTest(String name) {
        super(name);
    }

    protected void setUp() throws IOException {
        // All three constructor arguments are null because the tests only call deletePageFiles,
        // which gets the program as a parameter.
        callback = new SyncOnReceiveCallback(null, null, null);
    }

    protected void tearDown() {
        callback = null;
    }

    public void testDeletePageFilesTopLevelDeleted() throws Exception {
        final File testDir = new File(baseDirFile, "deletePageFilesDeleted");
        File pageFile = new File(testDir, "1097171405459.xml");
        // createNewFile returns false without failing when the file already exists, so reruns over
        // folders left by earlier runs still work.
        pageFile.createNewFile();
        File pageDataDir = new File(testDir, "1097171405459");
        pageDataDir.mkdir();
        File extraData = new File(pageDataDir, "1097171405459");
        extraData.createNewFile();

        assertExistence(new File[] { testDir, pageFile, pageDataDir, extraData }, true);

        File packagePageFile = new File(testDir, "package");
        AbstractPepperProgram prog = new FakePepperProgram(new Integer(1), testDir.toString(), packagePageFile);
        
        List removedPages = new ArrayList();
        removedPages.add("1097171405459");
        
        callback.deletePageFiles(prog, removedPages);
        assertExistence(new File[] { pageFile, pageDataDir, extraData }, false);
    }

    /**
     * Same setup and id as the deleted case; only the folder differs, and with it the package page
     * loaded, yet here the files must survive.
     */
    public void testDeletePageFilesTopLevelMoved() throws Exception {
        final File testDir = new File(baseDirFile, "deletePageFilesMoved");
        File pageFile = new File(testDir, "1097171405459.xml");
        pageFile.createNewFile();
        File pageDataDir = new File(testDir, "1097171405459");
        pageDataDir.mkdir();
        File extraData = new File(pageDataDir, "1097171405459");
        extraData.createNewFile();

        assertExistence(new File[] { testDir, pageFile, pageDataDir, extraData }, true);

        File packagePageFile = new File(testDir, "package");
        AbstractPepperProgram prog = new FakePepperProgram(new Integer(1), testDir.toString(), packagePageFile);
        
        List removedPages = new ArrayList();
        removedPages.add("1097171405459");
        
        callback.deletePageFiles(prog, removedPages);
        assertExistence(new File[] { pageFile, pageDataDir, extraData }, true);
    }

    /**
     * With an empty list of removed pages, nothing may be deleted.
     */
    public void testDeletePageFilesTopLevelAdded() throws Exception {
        final File testDir = new File(baseDirFile, "deletePageFilesAdded");
        File pageFile = new File(testDir, "1097171405459.xml");
        pageFile.createNewFile();
        File pageDataDir = new File(testDir, "1097171405459");
        pageDataDir.mkdir();
        File extraData = new File(pageDataDir, "1097171405459");
        extraData.createNewFile();

        assertExistence(new File[] { testDir, pageFile, pageDataDir, extraData }, true);

        File packagePageFile = new File(testDir, "package");
        AbstractPepperProgram prog = new FakePepperProgram(new Integer(1), testDir.toString(), packagePageFile);
        
        List removedPages = new ArrayList();
        callback.deletePageFiles(prog, removedPages);
        assertExistence(new File[] { pageFile, pageDataDir, extraData }, true);
    }

    /**
     * Fails on the first file whose existence differs from the expected value, naming that file in
     * the message.
     */
    protected void assertExistence(File[] files, boolean exists) {
        File file;
        
        for (int i=0; i<files.length; i++){
            file = files[i];
            if (exists){
                assertTrue("File " + file + " doesn't exist", file.exists());
            } else {
                assertFalse("File " + file + " exists", file.exists());
            }
        }
    }

    /**
     * Just enough program for deletePageFiles: the three init hooks do nothing, and only the base
     * directory and package page are supplied.
     */
    private class FakePepperProgram extends AbstractPepperProgram {
        File packagePageFile = null;
        String baseDir = null;
        
        public FakePepperProgram(Integer pid, String baseDir, File packagePageFile){
            super(pid);
            this.baseDir = baseDir;
            this.packagePageFile = packagePageFile;
        }
        
        protected void initPageSupport() {
        }

        protected void initStrings() {
        }

        protected void initBrowserContainer() {
        }

        public String getBaseDir() {
            return baseDir;
        }

        public ContentSectionPage getContentSectionPage() {
            ContentSectionPage page = null;
            
            // A fresh page is built and loaded on every call, with its base directory set to the
            // test folder. A load error fails the test rather than returning a half-loaded page.
            page = new ContentSectionPage(packagePageFile.getName(), "foo");
            page.setBaseDir(packagePageFile.getParent());
            
            try {
                page.load();
            } catch (Exception e) {
                e.printStackTrace();
                Assert.fail("Exception loading package page: " + e);
            } 
            
            return page;
        }

    }
}
