package com.pelnono.platform.sharing;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import junit.framework.TestCase;

/**
 * Exercises SharingManager.synchronizeForSend against real files created under
 * SharingTestData/synchronizeForSend on the test class path. Each test pairs a relative path name
 * with a File in a NameValue and seeds a snapshot. It then checks both the snapshot and the
 * PepperFile that the call fills in.
 */
public class SharingManagerTest extends TestCase {
	// Test data lives in a directory on the test class path
	private static final String BASEDIR_PATH = "SharingTestData";
	private static File baseDirFile =
		new File(SharingManagerTest.class.getResource("/" + BASEDIR_PATH).getFile());

	private static final String A_FILENAME = "a.txt";
	private static final String B_FILENAME = "b.txt";
	private static final String A_DIRNAME = "aDir";
	private static final String B_DIRNAME = "bDir";

	private static final String BAK_FILENAME   = "a.bak";
	private static final String ERR_FILENAME   = "a.err";

	private static final String UNPRUNED_FILENAME = "Foo.xml";
	private static final String PRUNED_FILENAME   = "Foo.SharingTemp-123.xml";

	/**
	 * A fixed past time in milliseconds. It differs from the lastModified of a file created during
	 * the test, so a snapshot entry stamped with it reads as out of date.
	 */
	private static final long OLD_TIMESTAMP = 1050000000000L;

	private static final String TEST_PKG_ID = "SharingTestPackage";
	private static final String TEST_BUDDY_NAME = "SharingTestBuddy";

	private SharingManager mgr = null;
	/**
	 * Per-instance path. setUp creates it and tearDown wipes it around every test.
	 */
	private File testDir = new File(baseDirFile, "synchronizeForSend");
	// The NameValue values are the File objects with the actual files; use the
	// names for any other fields.

	/**
	 * Creates a SharingManagerTest for running the named test.
	 * @param name	String describing test to run
	 */
	public SharingManagerTest(String name) {
		super(name);
	}

	/**
	 * Sets up the test fixture before running tests.
	 * <p>
	 * setUp() is called before each test is run.  It creates a new
	 * SharingManager object and sets up the test directory.
	 */
	protected void setUp() throws IOException {
        /*
         * SharingManager needs a PepperProgram, so it is given a minimal
         * fake one when it is created.
         */
		AbstractPepperProgram prog = new FakePepperProgram(new Integer(1));
		mgr = new SharingManager(prog);
		// tearDown wipes only this subdirectory, so the parent stays behind.
		testDir.mkdirs();
	}

	/**
	 * Destroys the test fixture after running tests.
	 * <p>
	 * tearDown() is called after each test finishes running.  It cleans up
	 * the test directory and destroys the SharingManager.
	 */
	protected void tearDown() {
		mgr = null;
		// Without the wipe, createNewFile in the next test would find the old file, return false
		// and leave it untouched. Files from earlier tests would then stay in the directory.
		FileUtils.wipedir(testDir);
	}


	// Test that synchronizeForSend pulls all files into a new snapshot when
	// nothing exists yet, on Unix path.
	public void testSynchronizeForSendNewSnapshot() throws Exception {
		PepperFile pepperFile = new PepperFile();
		// Same package ID as the one passed to getSnapshot below.
		pepperFile.setPackageID(TEST_PKG_ID);

		// A HashSet gives no iteration order, yet the expected lists below are compared position
		// by position. The order checked is the one the snapshot and PepperFile report, not the
		// order of insertion here.
		Set sourceFiles = new HashSet();

		// Set up a source for a package with 2 top-level files and a
		// subdirectory containing a file.
		File testFile1 = new File(testDir, A_FILENAME);
		testFile1.createNewFile();
		NameValue nv = new NameValue(A_FILENAME, testFile1);
		sourceFiles.add(nv);

		File testFile2 = new File(testDir, A_DIRNAME);
		testFile2.mkdir();
		nv = new NameValue(A_DIRNAME, testFile2);
		sourceFiles.add(nv);

		File testFile3 = new File(testFile2, B_FILENAME);
		testFile3.createNewFile();
		// Use a Unix path
		nv = new NameValue(A_DIRNAME + "/" + B_FILENAME, testFile3);
		sourceFiles.add(nv);

		// Fill in expected results.
		Snapshot snap = mgr.getSnapshot(TEST_BUDDY_NAME, TEST_PKG_ID);
		List snapExpectedFiles = new ArrayList();
		snapExpectedFiles.add(testFile1);
		snapExpectedFiles.add(testFile2);
		snapExpectedFiles.add(testFile3);
		List snapExpectedPaths = new ArrayList();
		snapExpectedPaths.add(A_FILENAME);
		snapExpectedPaths.add(A_DIRNAME);
		snapExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);
		List pepperExpectedFiles = new ArrayList();
		pepperExpectedFiles.add(testFile1);
		pepperExpectedFiles.add(testFile2);
		pepperExpectedFiles.add(testFile3);
		List pepperExpectedPaths = new ArrayList();
		pepperExpectedPaths.add(A_FILENAME);
		pepperExpectedPaths.add(A_DIRNAME);
		pepperExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);

		// synchronizeForSend should fill in the snapshot with the
		// 3 files.
		mgr.synchronizeForSend(snap, pepperFile, true, sourceFiles);

		// Check the snapshot object:
		// The snapshot should have 3 files; the snapshot timestamps should
		// match the file timestamps; and the names should match the paths.
		validateSnapshot(snap, snapExpectedFiles, snapExpectedPaths);

		// Check the PepperFile object:
		// The PepperFile should have 3 files; the pepper paths
		// should match the paths.
		validatePepperFile(pepperFile, pepperExpectedFiles,
				pepperExpectedPaths);
	}

	// Test that synchronizeForSend pulls in no files when snapshot is
	// completely up to date.
	public void testSynchronizeForSendUpToDate() throws Exception {
		PepperFile pepperFile = new PepperFile();
		pepperFile.setPackageID(TEST_PKG_ID);

		Set sourceFiles = new HashSet();

		// Set up a source for a package with 2 top-level files and a
		// subdirectory containing a file.
		File testFile1 = new File(testDir, A_FILENAME);
		testFile1.createNewFile();
		NameValue nv = new NameValue(A_FILENAME, testFile1);
		sourceFiles.add(nv);

		File testFile2 = new File(testDir, A_DIRNAME);
		testFile2.mkdir();
		nv = new NameValue(A_DIRNAME, testFile2);
		sourceFiles.add(nv);

		File testFile3 = new File(testFile2, B_FILENAME);
		testFile3.createNewFile();
		nv = new NameValue(A_DIRNAME + "/" + B_FILENAME, testFile3);
		sourceFiles.add(nv);

		// Fill in expected results.
		Snapshot snap = mgr.getSnapshot(TEST_BUDDY_NAME, TEST_PKG_ID);
		// Add the files and their timestamps to the snapshot.
		snap.addFile(A_FILENAME, testFile1.lastModified());
		snap.addFile(A_DIRNAME, testFile2.lastModified());
		snap.addFile(A_DIRNAME + "/" + B_FILENAME, testFile3.lastModified());

		List snapExpectedFiles = new ArrayList();
		snapExpectedFiles.add(testFile1);
		snapExpectedFiles.add(testFile2);
		snapExpectedFiles.add(testFile3);
		List snapExpectedPaths = new ArrayList();
		snapExpectedPaths.add(A_FILENAME);
		snapExpectedPaths.add(A_DIRNAME);
		snapExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);
		List pepperExpectedFiles = new ArrayList();
		// Empty lists mean the PepperFile must end up with no entries at all.
		List pepperExpectedPaths = new ArrayList();

		// synchronizeForSend should add no files.
		mgr.synchronizeForSend(snap, pepperFile, true, sourceFiles);
		validateSnapshot(snap, snapExpectedFiles, snapExpectedPaths);
		validatePepperFile(pepperFile, pepperExpectedFiles,
				pepperExpectedPaths);
	}

	// Test that synchronizeForSend pulls in changed files.
	public void testSynchronizeForSendChangedFile() throws Exception {
		PepperFile pepperFile = new PepperFile();
		pepperFile.setPackageID(TEST_PKG_ID);

		Set sourceFiles = new HashSet();

		// Set up a source for a package with 2 top-level files and a
		// subdirectory containing a file.
		File testFile1 = new File(testDir, A_FILENAME);
		testFile1.createNewFile();
		NameValue nv = new NameValue(A_FILENAME, testFile1);
		sourceFiles.add(nv);

		File testFile2 = new File(testDir, A_DIRNAME);
		testFile2.mkdir();
		nv = new NameValue(A_DIRNAME, testFile2);
		sourceFiles.add(nv);

		File testFile3 = new File(testFile2, B_FILENAME);
		testFile3.createNewFile();
		nv = new NameValue(A_DIRNAME + "/" + B_FILENAME, testFile3);
		sourceFiles.add(nv);

		// Fill in expected results.
		Snapshot snap = mgr.getSnapshot(TEST_BUDDY_NAME, TEST_PKG_ID);
		// Add the files and their timestamps to the snapshot.
		snap.addFile(A_FILENAME, testFile1.lastModified());
		snap.addFile(A_DIRNAME, testFile2.lastModified());
		// Change b.txt's timestamp here.
		snap.addFile(A_DIRNAME + "/" + B_FILENAME, OLD_TIMESTAMP);

		List snapExpectedFiles = new ArrayList();
		snapExpectedFiles.add(testFile1);
		snapExpectedFiles.add(testFile2);
		snapExpectedFiles.add(testFile3);
		List snapExpectedPaths = new ArrayList();
		snapExpectedPaths.add(A_FILENAME);
		snapExpectedPaths.add(A_DIRNAME);
		snapExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);
		List pepperExpectedFiles = new ArrayList();
		pepperExpectedFiles.add(testFile3);
		List pepperExpectedPaths = new ArrayList();
		pepperExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);

		// synchronizeForSend should add 1 file: the changed file.
		mgr.synchronizeForSend(snap, pepperFile, true, sourceFiles);
		validateSnapshot(snap, snapExpectedFiles, snapExpectedPaths);
		validatePepperFile(pepperFile, pepperExpectedFiles,
				pepperExpectedPaths);
	}

	// Test that synchronizeForSend pulls in changed files if the name
	// has a Windows path.
	public void testSynchronizeForSendChangedFileWinPath() throws Exception {
		PepperFile pepperFile = new PepperFile();
		pepperFile.setPackageID(TEST_PKG_ID);

		Set sourceFiles = new HashSet();

		// Set up a source for a package with 2 top-level files and a
		// subdirectory containing a file.
		File testFile1 = new File(testDir, A_FILENAME);
		testFile1.createNewFile();
		NameValue nv = new NameValue(A_FILENAME, testFile1);
		sourceFiles.add(nv);

		File testFile2 = new File(testDir, A_DIRNAME);
		testFile2.mkdir();
		nv = new NameValue(A_DIRNAME, testFile2);
		sourceFiles.add(nv);

		File testFile3 = new File(testFile2, B_FILENAME);
		testFile3.createNewFile();
		// Use a Windows path
		nv = new NameValue(A_DIRNAME + "\\" + B_FILENAME, testFile3);
		sourceFiles.add(nv);

		// Fill in expected results.  synchronizeForSend turns the source
		// names to forward slashes, so the snapshot and the pepper paths
		// use them on every platform.
		Snapshot snap = mgr.getSnapshot(TEST_BUDDY_NAME, TEST_PKG_ID);
		// Add the files and their timestamps to the snapshot.
		snap.addFile(A_FILENAME, testFile1.lastModified());
		snap.addFile(A_DIRNAME, testFile2.lastModified());
		// Change b.txt's timestamp here.
		snap.addFile(A_DIRNAME + "/" + B_FILENAME, OLD_TIMESTAMP);

		List snapExpectedFiles = new ArrayList();
		snapExpectedFiles.add(testFile1);
		snapExpectedFiles.add(testFile2);
		snapExpectedFiles.add(testFile3);
		List snapExpectedPaths = new ArrayList();
		snapExpectedPaths.add(A_FILENAME);
		snapExpectedPaths.add(A_DIRNAME);
		snapExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);
		List pepperExpectedFiles = new ArrayList();
		pepperExpectedFiles.add(testFile3);
		List pepperExpectedPaths = new ArrayList();
		// Forward slash, although the source name used a backslash.
		pepperExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);

		// synchronizeForSend should add 1 file: the changed file.
		mgr.synchronizeForSend(snap, pepperFile, true, sourceFiles);
		validateSnapshot(snap, snapExpectedFiles, snapExpectedPaths);
		validatePepperFile(pepperFile, pepperExpectedFiles,
				pepperExpectedPaths);
	}

	// Test that synchronizeForSend pulls in a new file with an optimized
	// snapshot.
	public void testSynchronizeForSendNewFile() throws Exception {
		PepperFile pepperFile = new PepperFile();
		pepperFile.setPackageID(TEST_PKG_ID);

		Set sourceFiles = new HashSet();

		// Set up a source for a package with 2 top-level files and a
		// subdirectory containing a file.
		File testFile1 = new File(testDir, A_FILENAME);
		testFile1.createNewFile();
		NameValue nv = new NameValue(A_FILENAME, testFile1);
		sourceFiles.add(nv);

		File testFile2 = new File(testDir, A_DIRNAME);
		testFile2.mkdir();
		nv = new NameValue(A_DIRNAME, testFile2);
		sourceFiles.add(nv);

        // b.txt is missing from this snapshot.
		File testFile3 = new File(testFile2, B_FILENAME);
		testFile3.createNewFile();
		nv = new NameValue(A_DIRNAME + "/" + B_FILENAME, testFile3);
		sourceFiles.add(nv);

		// Fill in expected results.
		Snapshot snap = mgr.getSnapshot(TEST_BUDDY_NAME, TEST_PKG_ID);
		// Add the files (except b.txt) and their timestamps to the snapshot.
		snap.addFile(A_FILENAME, testFile1.lastModified());
		// b.txt is left out of the snapshot, so it counts as new. It must be both sent and added
		// to the snapshot.
		snap.addFile(A_DIRNAME, testFile2.lastModified());

		List snapExpectedFiles = new ArrayList();
		snapExpectedFiles.add(testFile1);
		snapExpectedFiles.add(testFile2);
		snapExpectedFiles.add(testFile3);
		List snapExpectedPaths = new ArrayList();
		snapExpectedPaths.add(A_FILENAME);
		snapExpectedPaths.add(A_DIRNAME);
		snapExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);
		List pepperExpectedFiles = new ArrayList();
		pepperExpectedFiles.add(testFile3);
		List pepperExpectedPaths = new ArrayList();
		pepperExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);

		// synchronizeForSend should add 1 file: b.txt.
		mgr.synchronizeForSend(snap, pepperFile, true, sourceFiles);
		validateSnapshot(snap, snapExpectedFiles, snapExpectedPaths);
		validatePepperFile(pepperFile, pepperExpectedFiles,
				pepperExpectedPaths);
	}

	// Test that synchronizeForSend pulls in all files with a non-optimized
	// snapshot.
	public void testSynchronizeForSendNoOptimize() throws Exception {
		PepperFile pepperFile = new PepperFile();
		pepperFile.setPackageID(TEST_PKG_ID);

		Set sourceFiles = new HashSet();

		// Set up a source for a package with 2 top-level files and a
		// subdirectory containing a file.
		File testFile1 = new File(testDir, A_FILENAME);
		testFile1.createNewFile();
		NameValue nv = new NameValue(A_FILENAME, testFile1);
		sourceFiles.add(nv);

		File testFile2 = new File(testDir, A_DIRNAME);
		testFile2.mkdir();
		nv = new NameValue(A_DIRNAME, testFile2);
		sourceFiles.add(nv);

		File testFile3 = new File(testFile2, B_FILENAME);
		testFile3.createNewFile();
		nv = new NameValue(A_DIRNAME + "/" + B_FILENAME, testFile3);
		sourceFiles.add(nv);

		// Fill in expected results.
		Snapshot snap = mgr.getSnapshot(TEST_BUDDY_NAME, TEST_PKG_ID);
		// Add the files and their timestamps to the snapshot.
		snap.addFile(A_FILENAME, testFile1.lastModified());
		snap.addFile(A_DIRNAME, testFile2.lastModified());
		snap.addFile(A_DIRNAME + "/" + B_FILENAME, testFile3.lastModified());

		List snapExpectedFiles = new ArrayList();
		snapExpectedFiles.add(testFile1);
		snapExpectedFiles.add(testFile2);
		snapExpectedFiles.add(testFile3);
		List snapExpectedPaths = new ArrayList();
		snapExpectedPaths.add(A_FILENAME);
		snapExpectedPaths.add(A_DIRNAME);
		snapExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);
		List pepperExpectedFiles = new ArrayList();
		pepperExpectedFiles.add(testFile1);
		pepperExpectedFiles.add(testFile2);
		pepperExpectedFiles.add(testFile3);
		List pepperExpectedPaths = new ArrayList();
		pepperExpectedPaths.add(A_FILENAME);
		pepperExpectedPaths.add(A_DIRNAME);
		pepperExpectedPaths.add(A_DIRNAME + "/" + B_FILENAME);

		// synchronizeForSend should add all 3 files.
		mgr.synchronizeForSend(snap, pepperFile, false, sourceFiles);
		validateSnapshot(snap, snapExpectedFiles, snapExpectedPaths);
		validatePepperFile(pepperFile, pepperExpectedFiles,
				pepperExpectedPaths);
	}

	// Test that synchronizeForSend excludes bogus files.
	public void testSynchronizeForSendBogusFiles() throws Exception {
		PepperFile pepperFile = new PepperFile();
		pepperFile.setPackageID(TEST_PKG_ID);

		Set sourceFiles = new HashSet();

		// All of these files are bogus and should be ignored.
		File testFile1 = new File(testDir, ".DS_Store");
		testFile1.createNewFile();
		NameValue nv = new NameValue(".DS_Store", testFile1);
		sourceFiles.add(nv);

		File testFile2 = new File(testDir, BAK_FILENAME);
		testFile2.createNewFile();
		nv = new NameValue(BAK_FILENAME, testFile2);
		sourceFiles.add(nv);

		File testFile3 = new File(testDir, ERR_FILENAME);
		testFile3.createNewFile();
		nv = new NameValue(ERR_FILENAME, testFile3);
		sourceFiles.add(nv);

		// The prefs file is excluded as well.
		File testFile4 = new File(testDir, "Prefs.xml");
		testFile4.createNewFile();
		nv = new NameValue("Prefs.xml", testFile4);
		sourceFiles.add(nv);

		// Fill in expected results.
		Snapshot snap = mgr.getSnapshot(TEST_BUDDY_NAME, TEST_PKG_ID);
		List snapExpectedFiles = new ArrayList();
		List snapExpectedPaths = new ArrayList();
		List pepperExpectedFiles = new ArrayList();
		List pepperExpectedPaths = new ArrayList();

		// synchronizeForSend should add no files.
		mgr.synchronizeForSend(snap, pepperFile, false, sourceFiles);
		validateSnapshot(snap, snapExpectedFiles, snapExpectedPaths);
		validatePepperFile(pepperFile, pepperExpectedFiles,
				pepperExpectedPaths);
	}

    // Test that synchronizeForSend handles pruned files properly.
	public void testSynchronizeForSendPrunedFile() throws Exception {
		PepperFile pepperFile = new PepperFile();
		pepperFile.setPackageID(TEST_PKG_ID);

		Set sourceFiles = new HashSet();

		// Set up a source for a package with only a pruned file.
		File testFile1 = new File(testDir, PRUNED_FILENAME);
		testFile1.createNewFile();
		NameValue nv = new NameValue(PRUNED_FILENAME, testFile1);
		sourceFiles.add(nv);
        File unprunedFile = new File(testDir, UNPRUNED_FILENAME);

		// Fill in expected results.
		Snapshot snap = mgr.getSnapshot(TEST_BUDDY_NAME, TEST_PKG_ID);
		// Add the unpruned filename and timestamp to the snapshot.
		snap.addFile(UNPRUNED_FILENAME, OLD_TIMESTAMP);

		List snapExpectedFiles = new ArrayList();
		snapExpectedFiles.add(testFile1);
		List snapExpectedPaths = new ArrayList();
		snapExpectedPaths.add(UNPRUNED_FILENAME);
		List pepperExpectedFiles = new ArrayList();
		pepperExpectedFiles.add(testFile1);
		List pepperExpectedPaths = new ArrayList();
		pepperExpectedPaths.add(UNPRUNED_FILENAME);

		// synchronizeForSend should represent the pruned file
		// by the unpruned filename.
		mgr.synchronizeForSend(snap, pepperFile, true, sourceFiles);
		validateSnapshot(snap, snapExpectedFiles, snapExpectedPaths);
		validatePepperFile(pepperFile, pepperExpectedFiles,
				pepperExpectedPaths);
	}


    /*** Set of helper functions to verify test results. ***/


    /**
     * Verifies that a Snapshot object contains the expected list of files and
     * paths.
     * <p>
     * This routine checks the following properties of the Snapshot:
     * <dl>
     *   <dt>File count
     *   <dd>The actual list of files must be the same size as the expected list
     *       of files.
     *   <dt>Timestamps
     *   <dd>The File lastModified() stamp for each file must match the
     *       timestamp for that file in the snapshot.  The actual list of files
     *       must be in the same order as the expected list.
     *   <dt>Paths
     *   <dd>The names in the snapshot must be the same as the expected list of
     *       paths.  The actual list of paths (i.e. the list of keys in the
     *       snapshot Map) must be in the same order as the expected list.
     * </dl>
	 * @param snap Snapshot to verify
	 * @param expectedFiles expected contents of the snapshot
     * @param expectedPaths expected paths of files
	 */
	protected void validateSnapshot(Snapshot snap, List expectedFiles,
            List expectedPaths) {
		// Each entry is a Map.Entry keyed by the path String with a Long timestamp value, as the
		// helpers cast them.
		Set snapEntries = snap.getEntries();
		assertEquals("Snapshot entry has wrong number of files",
				expectedFiles.size(), snapEntries.size());
		assertTrue("Snapshot timestamps don't match file timestamps",
				compareSnapshotTimes(snapEntries, expectedFiles));
		assertTrue("Snapshot entry paths don't match expected paths",
				compareSnapshotPaths(snapEntries, expectedPaths));
	}

    /**
     * Verifies that a PepperFile object contains the expected list of files and
     * paths.
     * <p>
     * This routine checks the following properties of the PepperFile:
     * <dl>
     *   <dt>File count
     *   <dd>The actual list of files must be the same size as the expected list
     *       of files.
     *   <dt>Files
     *   <dd>The actual list of files must be the same as the expected list of
     *       files, and in the same order.
     *   <dt>No duplicate files.
     *   <dd>There must not be any duplicates in the PepperFile.  Duplicates are
     *       found using the File objects' equals() implementation, so multiple
     *       ways of specifying the same file will be considered a match.
     *   <dt>Paths
     *   <dd>The names in the PepperFile must be the same as the expected list of
     *       paths.  The actual list of paths (i.e. the list of names in the
     *       collection of NameValue objects) must be in the same order as the
     *       expected list.
     * </dl>
	 * @param pepperFile PepperFile to verify
	 * @param expectedFiles expected contents of the PepperFile
     * @param expectedPaths expected paths of files
	 */
	protected void validatePepperFile(PepperFile pepperFile, List expectedFiles,
			List expectedPaths) {
		// Each pair is a NameValue holding the path name and the File.
		Vector pepperEntries = pepperFile.getFilePairs();
		assertEquals("PepperFile has wrong number of files",
				expectedFiles.size(), pepperEntries.size());
		assertTrue("PepperFile file list doesn't match expected file list",
				comparePepperFileToFiles(pepperEntries, expectedFiles));
		assertTrue("PepperFile contains duplicate files",
				noDuplicates(pepperEntries));
		assertTrue("PepperFile has bad paths",
				checkPepperPaths(pepperEntries, expectedPaths));
	}

	/**
	 * Compares a collection of Map Entry objects to a List of files.
	 * <p>
	 * The Entry file timestamps must match the File timestamps and must be in
	 * the same order, and the number of entries and files must match.
	 * @param entries	Map Entries to compare
	 * @param files		List of File objects to compare
	 * @return true if snapshot times match file timestamps, false otherwise
	 */
	protected boolean compareSnapshotTimes(Set entries, List files) {
		// Matches by position, so it depends on the iteration order of the entry Set. Only
		// timestamps are compared: two different files with equal lastModified values would pass
		// each other's check. A value that is not a Long throws ClassCastException rather than
		// returning false.
		if (entries == null || files == null ||
                entries.size() != files.size())
			return false;

		int fileIndex = 0;
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			Map.Entry map = (Map.Entry) iter.next();
			// The index stays in range because the sizes were checked equal above.
			File file = (File) files.get(fileIndex);
			Long mapTime = (Long) map.getValue();
			if (mapTime.longValue() != file.lastModified())
				return false;
			fileIndex++;
		}

		return true;
	}

	/**
	 * Compares a collection of Map Entries to a List of expected paths.
	 * <p>
	 * The Entry paths must match the paths and must be in the same order, and
	 * the number of entries and files must match.
	 * @param entries	Map Entries to compare
	 * @param expected	List of path names to compare
	 * @return true if snapshot paths match specified paths, false otherwise
	 */
	protected boolean  compareSnapshotPaths( Set entries, List expected) {
		if (entries == null || expected == null ||
                entries.size() != expected.size())
			return false;

		int i = 0;
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			Map.Entry map = (Map.Entry) iter.next();
			String name = (String) map.getKey();
			String compareTo = (String) expected.get(i);
			// Exact String comparison, so "aDir/b.txt" and "aDir\b.txt" differ. A null key throws
			// NullPointerException.
			if (!name.equals(compareTo)) {
				System.err.println("path mismatch: expected " + compareTo +
						", got " + name);
				return false;
			}
			i++;
		}

		return true;
	}

	/**
	 * Compares entries in a PepperFile with a list of files.
     * <p>
     * The NameValue values (File objects) must match the expected list of
     * files, and must be in the same order.
	 * @param entries PepperFile entries to compare
	 * @param files list of expected file values to compare
	 * @return true if PepperFile entries match file list, false otherwise
	 */
	protected boolean comparePepperFileToFiles(List entries, List files) {
		if (entries == null || files == null ||
				entries.size() != files.size())
			return false;

		int fileIndex = 0;
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			NameValue nv = (NameValue) iter.next();
			File pepperFile = (File) nv.getValue();
			File diskFile = (File) files.get(fileIndex);
			// File.equals compares pathnames, not contents. The expected Files are the very
			// objects placed in sourceFiles.
			if (!pepperFile.equals(diskFile)) {
				System.err.println("file mismatch: expected " + diskFile +
						", got " + pepperFile);
				return false;
			}
			fileIndex++;
		}

		return true;
	}

    /**
     * Checks for duplicates in a PepperFile.
     * <p>
     * Each NameValue value (File object) is checked against the rest of the
     * set of values to find duplicates.  The File.equals() method is used to
     * check for duplicates.
     * @param entries NameValue PepperFile entries
     * @return true if there are no duplicates, false otherwise
     */
	protected boolean noDuplicates(List entries) {
		// Compares every pair once, with j starting after i, and stops at the first duplicate. The
		// cost is quadratic in the entry count.
		for (int i = 0; i < entries.size(); i++) {
			NameValue nv = (NameValue) entries.get(i);
			File file = (File) nv.getValue();
			for (int j = i + 1; j < entries.size(); j++) {
                NameValue nv2 = (NameValue) entries.get(j);
                File file2 = (File) nv2.getValue();
				if (file.equals(file2)) {
					System.err.println("duplicate file " + file);
					return false;
				}
            }
        }

        return true;
	}

	/**
	 * Checks paths in a PepperFile.
     * <p>
     * Each entry's name in the NameValue's name field is compared to
     * the list of expected paths.  The paths must be in the same order.
	 * @param entries NameValue PepperFile entries
	 * @param expected list of paths to compare
	 * @return true if PepperFile entry names match the path list, false otherwise
	 */
	protected boolean checkPepperPaths(List entries, List expected) {
		if (entries == null || expected == null ||
                entries.size() != expected.size()) {
            return false;
        }

		// Names must match exactly, slash direction included. A null name throws
		// NullPointerException.
		for (int i = 0; i < entries.size(); i++) {
			NameValue nv = (NameValue) entries.get(i);
            String name = nv.getName();
            String compareTo = (String) expected.get(i);
			if (!name.equals(compareTo)) {
				System.err.println("path mismatch: expected " + compareTo +
						", got " + name);
				return false;
            }
        }

        return true;
	}


	/**
	 * Minimal program handed to the SharingManager constructor; both init hooks have empty bodies.
	 * It is an inner, non-static class, so each instance holds a reference to the running test.
	 */
	private class FakePepperProgram extends AbstractPepperProgram {
		public FakePepperProgram(Integer pid) {
			super(pid);
		}

		protected void initPageSupport() {
			return;
		}

		protected void initBrowserContainer() {
			return;
		}
	}

}

/*
 * Local Variables:
 * mode: java
 * c-basic-offset: 4
 * tab-width: 4
 * End:
 */
