package com.pelnono.platform.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Automated tests for FileUtils
 *
 */
public class FileUtilsTest extends TestCase {
	
    /**
     * These are fixture names only. No files or directories are created; the tests rely on
     * canonical paths resolving for paths that do not exist.
     */
    private static final String A_FILENAME = "a.txt";
    private static final String B_FILENAME = "b.txt";
    private static final String A_DIRNAME = "a";
    private static final String B_DIRNAME = "b";
    
    private static final long BEFORE_TIMESTAMP = 1050000000000L;
    private static final long AFTER_TIMESTAMP = 1060000000000L;

    public FileUtilsTest(String name) {
        super(name);
    }
    
	/**
	 * There is nothing to prepare, because every test works on path strings only.
	 */
	protected void setUp() {
	}
	
	protected void tearDown() {
	}
    
	/**
	 * Test normal behavior: file relative to base dir passed as File
	 */
	public void testGetRelativeFilenameFileRelative() {
		File file = new File(A_DIRNAME, A_FILENAME);
		File baseDir = new File(A_DIRNAME);
		
		// Both paths resolve under the working directory, so stripping "a" plus the separator
		// leaves "a.txt".
		String retval = FileUtils.getRelativeFilename(file, baseDir);
		
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		 A_FILENAME, retval);
	}
	
	/**
	 * Test normal behavior: file not relative to base dir passed as File
	 */
	public void testGetRelativeFilenameFileNotRelative() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    File baseDir = new File(B_DIRNAME);
	    
	    // "a/a.txt" is not under "b", so the original path comes back unchanged.
	    String retval = FileUtils.getRelativeFilename(file, baseDir);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		file.getPath(), retval);
	}	

	/**
	 * Test bad behavior: file is null - base dir passed as File
	 */
	public void testGetRelativeFilenameFileNoFile() {
	    File baseDir = new File(B_DIRNAME);
	    
		try {
		    // The null checks run before any path is resolved, so no I/O is involved.
		    FileUtils.getRelativeFilename(null, baseDir);
			Assert.fail("IllegalArgumentException not thrown on null file");
		} catch (IllegalArgumentException e) {
		    ;
		}
	}	

	/**
	 * Test bad behavior: basedir is null - passed as File
	 */
	public void testGetRelativeFilenameFileNoBaseDir() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    
		try {
		    FileUtils.getRelativeFilename(file, (File) null);
			Assert.fail("IllegalArgumentException not thrown on null baseDir");
		} catch (IllegalArgumentException e) {
		    ;
		}
	}	

	/**
	 * Test normal behavior: file path relative to current dir, passed as File
	 */
	public void testGetRelativeFilenameFileCurrentDir() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    File baseDir = new File(".");   
	    
	    // Relative to the working directory the result is "a", the separator, then "a.txt". That
	    // equals file.getPath() on any platform.
	    String retval = FileUtils.getRelativeFilename(file, baseDir);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		file.getPath(), retval);
	}	

	/**
	 * Test normal behavior: file relative to empty dir, passed as File
	 */
	public void testGetRelativeFilenameFileEmpty() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    File baseDir = new File("");
	    
	    // new File("") canonicalizes to the working directory, so the result matches the "." case.
	    String retval = FileUtils.getRelativeFilename(file, baseDir);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		file.getPath(), retval);
	}	

	/**
	 * Test normal behavior: file and dir are same - passed as File
	 */
	public void testGetRelativeFilenameFileSameFiles() {
	    File file = new File(A_DIRNAME);
	    File baseDir = new File(A_DIRNAME);
	    
	    // Equal canonical paths give an empty string, not the name.
	    String retval = FileUtils.getRelativeFilename(file, baseDir);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		"", retval);
	}	

	/**
	 * Test normal behavior: file and dir differ only in suffix - passed as
	 * File
	 */
	public void testGetRelativeFilenameFileSimilarNames() {
	    File file = new File(A_DIRNAME + ".txt");
	    File baseDir = new File(A_DIRNAME);
	    
	    // Base "a" must not match "a.txt". The appended separator rules out the prefix, so the
	    // path is returned as given.
	    String retval = FileUtils.getRelativeFilename(file, baseDir);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		A_FILENAME, retval);
	}	

	/**
	 * Test normal behavior: file relative to base dir passed as String
	 */
	public void testGetRelativeFilenameStringRelative() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    
	    // The String overload must give the same answer as the File overload for the same base.
	    String retval = FileUtils.getRelativeFilename(file, A_DIRNAME);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		A_FILENAME, retval);
	}	

	/**
	 * Test normal behavior: file not relative to base dir passed as String
	 */
	public void testGetRelativeFilenameStringNotRelative() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    
	    String retval = FileUtils.getRelativeFilename(file, B_DIRNAME);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		file.getPath(), retval);
	}	

	/**
	 * Test bad behavior: file is null - base dir passed as String
	 */
	public void testGetRelativeFilenameStringNoFile() {
		try {
		    FileUtils.getRelativeFilename((File) null, B_DIRNAME);
			Assert.fail("IllegalArgumentException not thrown on null file");
		} catch (IllegalArgumentException e) {
		    ;
		}
	}	

	/**
	 * Test bad behavior: basedir is null - passed as String
	 */
	public void testGetRelativeFilenameStringNoBaseDir() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    
		try {
		    FileUtils.getRelativeFilename(file, (String) null);
			Assert.fail("IllegalArgumentException not thrown on null baseDir");
		} catch (IllegalArgumentException e) {
		    ;
		}
	}	

	/**
	 * Test normal behavior: file path relative to current dir
	 */
	public void testGetRelativeFilenameStringCurrentDir() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    
	    String retval = FileUtils.getRelativeFilename(file, ".");
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		file.getPath(), retval);
	}	

	/**
	 * Test normal behavior: file relative to empty dir
	 */
	public void testGetRelativeFilenameStringEmpty() {
	    File file = new File(A_DIRNAME, A_FILENAME);
	    
	    String retval = FileUtils.getRelativeFilename(file, "");
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		file.getPath(), retval);
	}	

	/**
	 * Test normal behavior: file and dir are same
	 */
	public void testGetRelativeFilenameStringSameFiles() {
	    File file = new File(A_DIRNAME);
	    
	    String retval = FileUtils.getRelativeFilename(file, A_DIRNAME);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		"", retval);
	}	

	/**
	 * Test normal behavior: file and dir differ only in suffix
	 */
	public void testGetRelativeFilenameStringSimilarNames() {
	    File file = new File(A_DIRNAME + ".txt");
	    
	    String retval = FileUtils.getRelativeFilename(file, A_DIRNAME);
	    
	    Assert.assertNotNull("getRelativeFilename returned null", retval);
	    Assert.assertEquals("getRelativeFilename returned wrong relative path",
	    		A_FILENAME, retval);
	}	

	/**
	 * Test normal behavior: files and dirs exist off a relative path
	 */
	public void testGetRelativeFilesOneFile() {
	    List files = new ArrayList();
	    files.add(new File(A_DIRNAME, A_FILENAME));
	    File baseDir = new File(A_DIRNAME);
	    
	    // Each input file yields one NameValue, in input order, holding the relative name and the
	    // same File.
	    Collection resultSet = FileUtils.getRelativeFiles(files, baseDir);
	    Assert.assertNotNull("getRelativeFiles returned null", resultSet);
	    
	    Assert.assertEquals("getRelativeFiles returned array of wrong size",
	    		files.size(), resultSet.size());
	    
	    Iterator iter = resultSet.iterator();
	    NameValue resultVal = (NameValue) iter.next();
	    
	    validateNameValue(resultVal, A_FILENAME, (File) files.get(0));
	}

	/**
	 * Test normal behavior: no files to report
	 */
	public void testGetRelativeFilesNoFiles() {
		List files = new ArrayList();
	    File baseDir = new File(A_DIRNAME);
	    
	    // An empty input gives an empty collection, not null.
	    Collection resultSet = FileUtils.getRelativeFiles(files, baseDir);
	    Assert.assertNotNull("getRelativeFiles returned null", resultSet);
	    
	    Assert.assertEquals("getRelativeFiles returned array of wrong size",
	    		files.size(), resultSet.size());
	}
	
	/**
	 * Test bad behavior: path is null
	 */
	public void testGetRelativeFilesPathNullFiles() throws IOException {
	    File baseDir = new File(A_DIRNAME);
		
		try {
			FileUtils.getRelativeFiles(null, baseDir);
			Assert.fail("IllegalArgumentException not thrown on null files");
		} catch (IllegalArgumentException e) {
		    ;
		}
	}

	
	/**
	 * Test normal behavior: path not relative to base path
	 */
	public void testGetRelativeFilesPathNotRelative() throws IOException {
	    List files = new ArrayList();
	    files.add(new File(A_FILENAME));
	    File baseDir = new File(A_DIRNAME);
		
	    // A file outside baseDir keeps its own path as the name.
	    Collection resultSet = FileUtils.getRelativeFiles(files, baseDir);
	    Assert.assertNotNull("getRelativeFiles returned null", resultSet);
	    
	    Assert.assertEquals("getRelativeFiles returned array of wrong size",
	    		files.size(), resultSet.size());
	    
	    Iterator iter = resultSet.iterator();
	    NameValue resultVal = (NameValue) iter.next();
	    
	    validateNameValue(resultVal, A_FILENAME, (File) files.get(0));
	}

	/** 
	 * Test bad behavior: basedir is null
	 */
	public void testGetRelativeFilesPathNullBasedir() throws IOException {
	    List files = new ArrayList();
	    files.add(new File(A_FILENAME));

		try {
			FileUtils.getRelativeFiles(files, null);
		    Assert.fail("IllegalArgumentException not thrown on null baseDir");
		} catch (IllegalArgumentException e) {
		    ;
		}
	}

	/**
	 * Test edge behavior: basedir is empty
	 */
	public void testGetRelativeFilesPathEmptyBasedir() throws IOException {
	    List files = new ArrayList();
	    files.add(new File(A_FILENAME));
	    File baseDir = new File("");

	    // An empty base means the working directory, where "a.txt" sits directly.
	    Collection resultSet = FileUtils.getRelativeFiles(files, baseDir);
	    Assert.assertNotNull("getRelativeFiles returned null", resultSet);
	    
	    Assert.assertEquals("getRelativeFiles returned array of wrong size",
	    		files.size(), resultSet.size());
	    
	    Iterator iter = resultSet.iterator();
	    NameValue resultVal = (NameValue) iter.next();
	    
	    validateNameValue(resultVal, A_FILENAME, (File) files.get(0));
	}

	/**
	 * Test normal behavior: basedir is current dir
	 */
	public void testGetRelativeFilesPathWorkingBasedir() throws IOException {
	    List files = new ArrayList();
	    files.add(new File(A_FILENAME));
	    File baseDir = new File(".");          

	    // With "." as the base, a file in the working directory maps to its bare name.
	    Collection resultSet = FileUtils.getRelativeFiles(files, baseDir);
	    Assert.assertNotNull("getRelativeFiles returned null", resultSet);
	    
	    Assert.assertEquals("getRelativeFiles returned array of wrong size",
	    		files.size(), resultSet.size());
	    
	    Iterator iter = resultSet.iterator();
	    NameValue resultVal = (NameValue) iter.next();
	    
	    validateNameValue(resultVal, A_FILENAME, (File) files.get(0));
	}

	/**
	 * Throw an assert if the nameVal isn't what we're expecting
	 * @param nameVal
	 * @param name
	 * @param value
	 */
	protected void validateNameValue(NameValue nameVal, String name, File value) {
	    // Checks that both fields are set, that the value is a File, and that the value equals the
	    // File passed in.
	    Assert.assertNotNull("NameValue has null name", nameVal.getName());
	    Assert.assertNotNull("NameValue has null value", nameVal.getValue());
	    Assert.assertTrue("NameValue has value of wrong type", nameVal.getValue() instanceof File);
	    Assert.assertEquals("getRelativeFiles gave wrong relative path",
	    		name, nameVal.getName());
	    Assert.assertEquals("getRelativeFiles gave wrong file",
	    		value, nameVal.getValue());
	}
}
