/*
 * JUnit 3 tests that save a Snapshot to an XML file under the SharingTestData test resource
 * directory and read it back. testWrite saves a snapshot holding one file. testRead writes it
 * again, reads it into a new object and compares the rebuilt document with one built from a fresh
 * copy.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;

import junit.framework.TestCase;

import org.jdom.Document;

public class SnapshotTest extends TestCase 
{
    /**
     * Resolved from the classpath when the class loads; if the resource is missing, getResource
     * returns null and class initialization fails.
     */
    private static final String BASEDIR_PATH =
        new File(SnapshotTest.class.getResource("/SharingTestData").getFile()).getPath();
    private static final String TEST_FILENAME = "snap.xml";

	public SnapshotTest(String name) 
	{
		super(name);
	}



	protected void setUp() 
	{
	}



	/**
	 * Deletes the written file after each test, or schedules its deletion at JVM exit if deleting
	 * it now fails.
	 */
	protected void tearDown() 
	{
	    File file = new File(BASEDIR_PATH, TEST_FILENAME);
	    if (!file.delete())
	    {
	        file.deleteOnExit(); 
	    }        
	}
	
	/**
	 * Batch sections and pages stay empty and includeExternalFiles keeps its default of true, so
	 * the comparison only checks those parts for empty lists and the default value.
	 */
	protected Snapshot createSingleEntrySnapshot()
	{
	    Snapshot snap = new Snapshot();
	    snap.setPackageID("foo");
	    snap.setLocalUserID("localUser");
	    snap.setRemoteUserID("remoteUser");
	    snap.setSendSequence(11);
	    snap.setRecvSequence(4);
	    snap.setLastSendTime(1055865052200L);
	    snap.addFile("foofile.txt", 1055865052100L);
	    return snap;
	}

    public void testWrite()
    {
        Snapshot snap = createSingleEntrySnapshot();
        File outfile = new File(BASEDIR_PATH, TEST_FILENAME);
        try
        {
            snap.write(outfile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fail("Caught exception from write: " + e.getMessage());
        }
    }

    public void testRead()
    {
        // Runs testWrite first so the file exists whatever order the tests run in.
        testWrite();
        
        Snapshot snap = new Snapshot();
        File inFile = new File(BASEDIR_PATH, TEST_FILENAME);
        
        try
        {
            snap.read(inFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fail("Caught exception from read: " + e.getMessage());
        }
        
        // Both documents come from snapshotToDocument, so the check covers only the fields that
        // method writes.
        Document serializedSnap = Snapshot.snapshotToDocument(snap);
        Document referenceSnap = Snapshot.snapshotToDocument(createSingleEntrySnapshot());
        
        assertTrue("Deserialized document isn't the same as the test document",
            JDOMUtils.compare(serializedSnap, referenceSnap));
    }




}
