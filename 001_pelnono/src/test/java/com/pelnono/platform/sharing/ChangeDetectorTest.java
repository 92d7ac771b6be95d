/*
 * Unit tests for ChangeDetector.compare, pairing NameValue entries on the source side with
 * Map.Entry entries on the snapshot side through a SyncComparator created fresh in setUp. Each
 * test places file names at chosen indexes in both arrays and checks the sign of the result. The
 * tests expect zero when the names at the two indexes match, even when the indexes differ. They
 * expect a positive result when the snapshot name sorts first and a negative one when the source
 * name does.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.util.NameValue;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

import junit.framework.TestCase;

public class ChangeDetectorTest extends TestCase {

    //------------------------------------------------------------------------
    // Static Variables
    //------------------------------------------------------------------------

    private static final String A_FILENAME = "a.txt";
    /**
     * a.txt sorts before b.txt as strings, which the ordering tests below depend on.
     */
    private static final String B_FILENAME = "b.txt";
    private static final String A_DIRNAME = "a";
    private static final String B_DIRNAME = "b";

    /**
     * Used only as snapshot entry values; AFTER is the larger of the two, and the tests expect
     * matching names to compare equal whichever value is attached.
     */
    private static final long BEFORE_TIMESTAMP = 1050000000000L;
    private static final long AFTER_TIMESTAMP  = 1060000000000L; 
    //------------------------------------------------------------------------
    // Instance Variables
    //------------------------------------------------------------------------

    private Comparator comparator = null;

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    public ChangeDetectorTest(String name) {
        super(name);
    }

    //------------------------------------------------------------------------
    // Setup
    //------------------------------------------------------------------------

    protected void setUp() {
        // A new comparator for each test, so no state carries between tests; tearDown drops it
        // again.
        comparator = new SyncComparator();
    }

    protected void tearDown() {
        comparator = null;
    }

    public void testCompareEqualsSameIndex() {
        NameValue[] srcFiles = new NameValue[1];
        // new File only builds a path object from the relative name; nothing is created or read on
        // disk.
        File srcFile = new File(A_FILENAME);
        srcFiles[0] = new NameValue(A_FILENAME, srcFile);
        int srcIndex = 0;
        // Snapshot entries pair a file name key with a Long timestamp value.
        Map.Entry[] snapFiles = new MapEntryImpl[1];
        snapFiles[0] = new MapEntryImpl(A_FILENAME, new Long(BEFORE_TIMESTAMP));
        int snapIndex = 0;
        assertEquals(
            "Compare didn't return 0 for identical files",
            0,
            ChangeDetector.compare(srcFiles, srcIndex, snapFiles, snapIndex, comparator));
    }
    
    public void testCompareEqualsBiggerLocalIndex() {
        NameValue[] srcFiles = new NameValue[2];
        File srcFile0 = new File(A_FILENAME);
        File srcFile1 = new File(B_FILENAME);
        srcFiles[0] = new NameValue(A_FILENAME, srcFile0);
        srcFiles[1] = new NameValue(B_FILENAME, srcFile1);
        // Index 1 on the source side against index 0 on the snapshot side: both hold b.txt, so
        // compare must still return 0, since matching depends on content and not on position.
        int srcIndex = 1;
        Map.Entry[] snapFiles = new MapEntryImpl[1];
        snapFiles[0] = new MapEntryImpl(B_FILENAME, new Long(AFTER_TIMESTAMP));
        int snapIndex = 0;
        assertEquals(
            "Compare didn't return 0 for identical files",
            0,
            ChangeDetector.compare(srcFiles, srcIndex, snapFiles, snapIndex, comparator));
    }
    
    public void testCompareEqualsBiggerSnapshotIndex() {
        NameValue[] srcFiles = new NameValue[1];
        File srcFile = new File(B_FILENAME);
        srcFiles[0] = new NameValue(B_FILENAME, srcFile);
        int srcIndex = 0;
        Map.Entry[] snapFiles = new MapEntryImpl[2];
        snapFiles[0] = new MapEntryImpl(A_FILENAME, new Long(BEFORE_TIMESTAMP));
        snapFiles[1] = new MapEntryImpl(B_FILENAME, new Long(AFTER_TIMESTAMP));
        // The mirror case: source index 0 against snapshot index 1, both b.txt, expected to
        // compare equal.
        int snapIndex = 1;
        assertEquals(
            "Compare didn't return 0 for identical files",
            0,
            ChangeDetector.compare(srcFiles, srcIndex, snapFiles, snapIndex, comparator));
    }

    public void testCompareNoLocalFile() {
        NameValue[] srcFiles = new NameValue[1];
        File srcFile = new File(B_FILENAME);
        srcFiles[0] = new NameValue(B_FILENAME, srcFile);
        int srcIndex = 0;
        Map.Entry[] snapFiles = new MapEntryImpl[2];
        snapFiles[0] = new MapEntryImpl(A_FILENAME, new Long(BEFORE_TIMESTAMP));
        snapFiles[1] = new MapEntryImpl(B_FILENAME, new Long(AFTER_TIMESTAMP));
        // Source b.txt against snapshot a.txt: the snapshot entry sorts first, so the result must
        // be positive, which findChanges reports through newDest.
        int snapIndex = 0;
        int compare = ChangeDetector.compare(srcFiles, srcIndex, snapFiles, snapIndex, comparator);
        assertTrue(
            "Compare didn't return > 0 for missing local file",
            (compare > 0));
    }

    public void testCompareNoSnapshotFile() {
        NameValue[] srcFiles = new NameValue[2];
        File srcFile0 = new File(A_FILENAME);
        File srcFile1 = new File(B_FILENAME);
        srcFiles[0] = new NameValue(A_FILENAME, srcFile0);
        srcFiles[1] = new NameValue(B_FILENAME, srcFile1);
        int srcIndex = 0;
        Map.Entry[] snapFiles = new MapEntryImpl[1];
        snapFiles[0] = new MapEntryImpl(B_FILENAME, new Long(AFTER_TIMESTAMP));
        // Source a.txt against snapshot b.txt: the result must be negative, which findChanges
        // reports through newSource.
        int snapIndex = 0;
        int compare = ChangeDetector.compare(srcFiles, srcIndex, snapFiles, snapIndex, comparator);
        assertTrue(
            "Compare didn't return < 0 for missing snapshot file",
            (compare < 0));
    }

    //------------------------------------------------------------------------
    // Inner Class
    //------------------------------------------------------------------------

    private class MapEntryImpl implements Map.Entry {

        /**
         * Minimal mutable Map.Entry holding one key and one value for the snapshot arrays.
         */
        private Object key = null;
        private Object value = null;

        public MapEntryImpl(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Returns the previous value, as Map.Entry.setValue specifies.
         */
        public Object setValue(Object value) {
            Object old = this.value;
            this.value = value;
            return old;
        }

        /**
         * Two entries are equal when both key and value are equal, with null equal only to null,
         * as the Map.Entry contract defines.
         */
        public boolean equals(Object o) {
            Map.Entry other = (Map.Entry)o;
            return
                (getKey() == null ?
                 other.getKey() == null : getKey().equals(other.getKey()))
                && (getValue() == null ?
                    other.getValue() == null : getValue().equals(other.getValue()));
        }

        /**
         * XOR of the key and value hashes with null counted as 0, so equal entries hash alike, as
         * Map.Entry requires.
         */
        public int hashCode() {
            return
                (getKey() == null ?
                 0 : getKey().hashCode())
                ^ (getValue() == null ?
                   0 : getValue().hashCode());
        }

    }

}
