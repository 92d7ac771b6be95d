/*
 * Maps a fully qualified implementation class name to a new Locker instance by exact string match
 * against the two constants.
 */
package com.pelnono.platform.locker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LockerFactory {
	
	public static final String WEBDAV_LOCKER_IMPL = "com.pelnono.platform.locker.WebDAVLockerImpl";
	public static final String FILE_LOCKER_IMPL = "com.pelnono.platform.locker.FileLockerImpl";
	
	// common logging
	static Log log = LogFactory.getLog("com.pelnono.platform.locker");
	
	
	public static Locker getLocker(String implClassName) {
    	Locker ret = null;
    	// A null or unrecognised name is logged as an error and yields null, so callers must check
    	// the result.
    	if (implClassName == null) {
    		log.error("null locker class name!");
    	} else if (implClassName.equals(WEBDAV_LOCKER_IMPL)) {
    		ret = new WebDAVLockerImpl();
    	} else if (implClassName.equals(FILE_LOCKER_IMPL)) {
    		ret = new FileLockerImpl();
    	} else {
    		log.error("could not find locker class " + implClassName);
    	}
    	return ret;
	}
	
}
