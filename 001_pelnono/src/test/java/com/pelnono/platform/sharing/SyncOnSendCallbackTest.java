package com.pelnono.platform.sharing;

import junit.framework.TestCase;

public class SyncOnSendCallbackTest extends TestCase {
    private static final String TEST_PKG_ID = "SharingTestPackage"; 
    private SyncOnSendCallback callback = null;

    public SyncOnSendCallbackTest(String name) {
        super(name);
    }

    protected void setUp() {
        // Null snapshot and pepper file: keepFile needs both set to run.
        callback = new SyncOnSendCallback(null,null,false);
    }

    protected void tearDown() {
        callback = null;
    }

}
