/*
 * Checks which working-copy entries SyncOnSendCallback leaves out of a send, calling
 * excludeSourceElement on a small array of name and file pairs.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.util.NameValue;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class SyncOnSendCallbackTest extends TestCase {
    private static final String TEST_PKG_ID = "SharingTestPackage"; 
    private SyncOnSendCallback callback = null;

    public SyncOnSendCallbackTest(String name) {
        super(name);
    }

    protected void setUp() {
        // Null snapshot and pepper file are enough here, since excluding a file reads only the
        // array entry and its file.
        callback = new SyncOnSendCallback(null,null,false);
    }

    protected void tearDown() {
        callback = null;
    }

    /**
     * The sharing state (the snapshot folder, .pepper archives) and files that are gone stay out
     * of a send; an ordinary file that exists goes in.
     */
    public void testExcludeSourceElement() throws IOException {
        // A real temporary file, so the existence check passes for the entry that should be kept.
        File file = File.createTempFile("sync", ".xml");
        file.deleteOnExit();
        NameValue[] files = {
            new NameValue("PepperSharingSnapshots", file),
            new NameValue(TEST_PKG_ID + ".pepper", file),
            new NameValue("data/gone.xml", new File(file.getPath() + ".gone")),
            new NameValue("data/page.xml", file)
        };

        assertTrue(callback.excludeSourceElement(files, 0));
        assertTrue(callback.excludeSourceElement(files, 1));
        assertTrue(callback.excludeSourceElement(files, 2));
        assertFalse(callback.excludeSourceElement(files, 3));
    }

}
