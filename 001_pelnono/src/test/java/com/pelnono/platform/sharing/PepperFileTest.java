/*
 * Exercises PepperFile's write, load, unpack and manifest building in a scratch area inside the
 * SharingTestData directory found on the test class path. Every test starts from the same fixture
 * built by createFullPackage: a package with a fixed id, sequence number, full-package flag and
 * sender, holding one empty temp file. Most tests first write that fixture to testfile.pepper.
 * isOpen checks that load and unpack release the archive. tearDown deletes the archive, the temp
 * file and the unpack dir, so the next test starts clean; testUnpack fails outright if the unpack
 * dir is left over.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import junit.framework.TestCase;

/**
 * Test class for PepperFile
 */
public class PepperFileTest extends TestCase {

    /** base directory for test files */
    private static final String BASEDIR_PATH =
        new File(PepperFileTest.class.getResource("/SharingTestData").getFile()).getPath();
    
    /** Path to file zip archive */
    private static final String TEST_PEPPERFILE = "testfile.pepper";
    
    /** Path to temp file added to archive */
    private static final String TEST_SOURCEFILE = "tempfile";
        
    /** Temporary dir to unpack zip to */
    private static final String TEST_UNPACKDIR = "unpackDir";

    /** Test properties */
    private static final String TEST_PACKAGEID = "foo";
    /**
     * Sequence number set on the fixture; testMakeManifest expects it back from the manifest as
     * the decimal text "11".
     */
    private static final int TEST_SEQUENCE = 11;
    private static final String TEST_SEQUENCE_STR = "11";
    private static final boolean TEST_FULLPKG = true;
    /**
     * Text form of TEST_FULLPKG, which is "true".
     */
    private static final String TEST_FULLPKG_STR = new Boolean(TEST_FULLPKG).toString();
    private static final String TEST_SENDER = "foosender";
    
    /**
     * Creates the test case instance.
     * @param name the name of the test
     */
    public PepperFileTest(String name) {
        super(name);
    }

    /**
     * JUnit Method to set up the test fixture
     */
    protected void setUp() {}

    /**
     * Junit Method to tear down the test fixture
     */
    protected void tearDown() {
        File file = new File(BASEDIR_PATH, TEST_PEPPERFILE);
        // delete returns false when the file is absent or cannot be removed; deleteOnExit then
        // removes it when the JVM exits instead.
        if (!file.delete())
            file.deleteOnExit();
        
        file = new File(BASEDIR_PATH, TEST_SOURCEFILE);
        if (!file.delete())
            file.deleteOnExit();
        
        file = new File(BASEDIR_PATH, TEST_UNPACKDIR);
        // Clearing the unpack dir matters because testUnpack aborts if the dir already exists.
        FileUtils.wipedir(file);
    }
    
    /**
     * Create a test PepperFile object
     */
    protected PepperFile createFullPackage() {        
        // Same field values each call, so two fixtures compare equal in testLoad only if
        // PepperFile round-trips every field.
        PepperFile file = new PepperFile();
        file.setPackageID(TEST_PACKAGEID);
        file.setSequenceNum(TEST_SEQUENCE);
        file.setFullPackage(TEST_FULLPKG);
        file.setSenderName(TEST_SENDER);
        
        try {
            File tempFile = new File(BASEDIR_PATH, TEST_SOURCEFILE);
            // createNewFile returns false instead of throwing when the file already exists, so a
            // leftover temp file is reused.
            tempFile.createNewFile();
            // The pair's name is TEST_SOURCEFILE, the entry name testUnpack later passes to
            // unpackFile.
            NameValue pair = new NameValue(TEST_SOURCEFILE, tempFile);
            file.addFilePair(pair);
        } catch (Exception e) {
            fail("Caught exception from createFullPackage: "+e.getMessage());
        }
        
        return file;
    }
    
    /**
     * Whether this process holds the file open, by its descriptors in /proc.
     */
    protected boolean isOpen(File file) throws IOException {
        // On Linux each entry here is a link to a file this process holds open; the canonical path
        // resolves it to the target. Where /proc is absent, listFiles returns null, the loop never
        // runs and the method returns false.
        File[] descriptors = new File("/proc/self/fd").listFiles();
        for (int i = 0; descriptors != null && i < descriptors.length; i++) {
            if (descriptors[i].getCanonicalPath().equals(file.getCanonicalPath()))
                return true;
        }
        return false;
    }

    /**
     * Assert that two files are the same
     */
    protected void assertSameFiles(File fileOne, File fileTwo) {
        // Only existence, name and modification time are compared, not contents, so unpack must
        // preserve lastModified.
        assertTrue("fileOne does not exist", fileOne.exists());
        assertTrue("fileTwo does not exist", fileTwo.exists());
        assertEquals("filenames are not the same", fileOne.getName(),
            fileTwo.getName());
        assertTrue("Modification timestamps are different (fileOne: "+
            fileOne.lastModified()+", fileTwo: "+fileTwo.lastModified()+")",
            fileOne.lastModified() == fileTwo.lastModified());
    }
        
    /**
     * Write test
     */
    public void testWrite() {
        PepperFile archive = createFullPackage();
        File outfile = new File(BASEDIR_PATH, TEST_PEPPERFILE);
        try {
            // Only checks that write completes without throwing; the archive's contents are
            // checked in testLoad and testUnpack.
            archive.write(outfile, null);
        } catch (Exception e) {
            e.printStackTrace();
            fail("Caught exception from write: "+e.getMessage());
        }

        FileUtils.wipedir(outfile);
    }

    /**
     * Load test
     */
    public void testLoad() throws IOException, UnsupportedFormatException {
        PepperFile archive = createFullPackage();
        File outfile = new File(BASEDIR_PATH, TEST_PEPPERFILE);
        
        // Write the test file so I can load it
        try {
            archive.write(outfile, null);
        } catch (Exception e) {
            fail("Caught exception writing test file: "+e.getMessage());        
        }
        
        PepperFile newPepper = new PepperFile();
        // Reads back the archive just written; the next assertion requires load to have closed it.
        newPepper.load(outfile);
        assertFalse("archive left open by load", isOpen(outfile));
        // Relies on PepperFile's equals to compare the loaded and original packages.
        assertEquals("Loaded PepperFile has different contents than original PepperFile",
            archive, newPepper);
        
        if (!outfile.delete()) outfile.deleteOnExit();
    }
        
    /**
     * Unpack test (static method)
     */
    public void testUnpack() throws SharingException, IOException {
        PepperFile archive = createFullPackage();
        // The file pairs are copied out before writing, so the sources can be matched to the
        // unpacked files.
        NameValue[] srcFilePairs = 
            (NameValue[])archive.getFilePairs().toArray(new NameValue[0]);
        File outfile = new File(BASEDIR_PATH, TEST_PEPPERFILE);
        
        // Write the test file so I can load it
        try {
            archive.write(outfile, null);
        } catch (Exception e) {
            fail("Caught exception writing test file: "+e.getMessage());        
        }
        
        File unpackDir = new File(BASEDIR_PATH, TEST_UNPACKDIR);
        if (unpackDir.exists())
            fail("Unpack dir already exists, aborting test"
                +" (dir: "+unpackDir.getPath()+")");
        
        if (!unpackDir.mkdir())
            fail("Unable to create temp dir");
        
        // Each call is followed by an open-file check, so both the whole-archive unpack and the
        // single-entry unpack must close the archive.
        PepperFile.unpack(outfile, unpackDir, null);
        assertFalse("archive left open by unpack", isOpen(outfile));
        // The single entry goes under META-INF, which the filter below skips, so it does not
        // change the file count.
        PepperFile.unpackFile(outfile, new File(unpackDir, "META-INF/single"), TEST_SOURCEFILE);
        assertFalse("archive left open by unpackFile", isOpen(outfile));
        
        // unpack also writes META-INF/MANIFEST.MF, which load(dir) needs when a queued change is
        // applied later; only the package files are paired with the sources.
        assertTrue("Manifest not unpacked", new File(unpackDir, "META-INF/MANIFEST.MF").exists());
        // Skipping META-INF leaves only the unpacked package files, which should correspond one to
        // one with the fixture's file pairs.
        File[] unpacked = unpackDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return !file.getName().equals("META-INF");
            }
        });
        
        if (unpacked == null || unpacked.length == 0)
            fail("Unpacked dir doesn't contain any files");
        
        assertEquals("Unpacked dir has wrong number of files",
            srcFilePairs.length, unpacked.length);
        
        // Sorting both arrays lines up entry i of each; with the fixture's single pair this is one
        // comparison.
        Arrays.sort(srcFilePairs);
        Arrays.sort(unpacked);
        
        for (int i = 0; i < srcFilePairs.length; i++) {
            NameValue pair = srcFilePairs[i];
            File srcFile = (File)pair.getValue();
            File resultFile = unpacked[i];
            
            assertSameFiles(srcFile, resultFile);
        }
    
        FileUtils.wipedir(unpackDir);
        outfile.delete();
        
        // Removes the fixture's temp source files, which createFullPackage creates in the base
        // dir.
        for (int i = 0; i < srcFilePairs.length; i++) {
            NameValue pair = srcFilePairs[i];
            File srcFile = (File)pair.getValue();
            srcFile.delete();
        }
    }
    
    
    /**
     * Manifest test (static method)
     */
    public void testMakeManifest() {
        PepperFile file = createFullPackage();
        // makeManifest is static and builds the manifest from the package's fields without writing
        // anything.
        Manifest mf = PepperFile.makeManifest(file);
        assertNotNull("Manifest is null", mf);
        
        Attributes mainAttrs = mf.getMainAttributes();
        assertNotNull("Main attributes null", mainAttrs);
        
        String version = mainAttrs.getValue(Attributes.Name.MANIFEST_VERSION);
        assertNotNull("Manifest version is null", version);
        
        String createdBy = mainAttrs.getValue("Created-By");
        assertNotNull("Manifest createdBy is null", createdBy);
        
        String packageID = mainAttrs.getValue("Pepper-PackageID");
        assertNotNull("Manifest packageID is null", packageID);
        assertEquals("Manifest packageID incorrect", file.getPackageID(),
            packageID);
        
        String sequence = mainAttrs.getValue("Pepper-SequenceNumber");
        assertNotNull("Manifest sequence is null", sequence);
        // The sequence number must appear as its decimal text, e.g. 11 becomes "11".
        assertEquals("Manifest sequence incorrect", file.getSequenceNum()+"",
            sequence);
        
        String fullPkg = mainAttrs.getValue("Pepper-FullPackage");
        assertNotNull("Manifest fullPkg is null", fullPkg);
        // The flag must appear as Boolean text, "true" for this fixture.
        assertEquals("Manifest fullPkg incorrect",
            new Boolean(file.isFullPackage()).toString(), fullPkg);
        
        String sender = mainAttrs.getValue("Pepper-Sender");
        assertNotNull("Manifest sender is null", sender);
        assertEquals("Manifest sender incorrect", file.getSenderName(), sender);
    }
}
