package com.pelnono.platform.sharing;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;

import junit.framework.TestCase;

import org.jdom.Document;

/**
 * Test driver for PendingChangeQueue.
 */
public class PendingChangeQueueTest extends TestCase {
    /**
     * The SharingTestData folder on the test class path.
     */
    private static final String BASEDIR_PATH =
        new File(PendingChangeQueueTest.class.getResource("/SharingTestData").getFile()).getPath();
    private static final String TEST_FILENAME = "changequeue.xml";

    public PendingChangeQueueTest(String name) {
    	super(name);
    }          
    
    protected void setUp() {
    }
    
    protected void tearDown() {
    	// delete the test queue file, or schedule it for deletion on exit
    	File queueFile = new File(BASEDIR_PATH, TEST_FILENAME);
    	// Deletes the test file if it can; otherwise it is removed when the JVM exits.
    	if (!queueFile.delete()) {
    	    queueFile.deleteOnExit();
    	}
    }

	public void testWrite() {
		PendingChangeQueue queue = new PendingChangeQueue();
		File outfile = new File(BASEDIR_PATH, TEST_FILENAME);
		
		try {
			queue.write(outfile);
		} catch (Exception e) {
			e.printStackTrace();
			fail("Caught exception from write: " + e.getMessage());
		}
	}

	public void testRead() {
		// Writes the file first so that read has something to parse; the two tests share a path.
		testWrite();
		
		PendingChangeQueue queue = new PendingChangeQueue();
		File inFile = new File(BASEDIR_PATH, TEST_FILENAME);
		
		try {
			queue.read(inFile);		    
		} catch (Exception e) {
			e.printStackTrace();
			fail("Caught exception from read: " + e.getMessage());
		}
		
	    // create two documents to test comparison of and make sure they're the same
	    Document serializedQueue = PendingChangeQueue.queueToDocument(queue);
	    // The reference is an empty queue, so this checks only that an empty queue survives a
	    // write and read unchanged.
	    Document referenceQueue = PendingChangeQueue.queueToDocument(new PendingChangeQueue());
	    assertTrue("Deserialized document isn't the same as the test document", 
		    JDOMUtils.compare(serializedQueue, referenceQueue));
	}
}
