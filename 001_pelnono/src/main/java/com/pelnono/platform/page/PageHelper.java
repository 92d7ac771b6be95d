/*
 * Static page helpers: a short date-and-time formatter, and a file creator that makes missing
 * parent directories before creating the empty file, logging and rethrowing on failure.
 */
package com.pelnono.platform.page;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageHelper {

    private static final String INVALID_DATE_STR = "Invalid";    
    private static final String LOG_NAME = "com.pelnono.platform.page";
    
    private static Log log = LogFactory.getLog(LOG_NAME);

    public static String formatDate(Date date) {
        
        // A new DateFormat per call, so no instance is shared between threads; the output follows
        // the default locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
                                                       DateFormat.SHORT);
                                                       
        return df.format(date);
    }

    protected static void handleFileCreation(File outFile) throws Exception {
        if (!outFile.exists()) {
            try {
                // Handle cases where parent directory doesn't exist.
                String tmpDirPath = outFile.getAbsolutePath();
                String dirName = outFile.getName();
                int x = tmpDirPath.lastIndexOf(dirName);
                if (x > 1) {
                    String dirPath = tmpDirPath.substring(0,x-1);
                    File dirs = new File(dirPath);
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }
                // An existing file is left alone; false here, or an IOException when the parent
                // could not be made, both end in the log line and the rethrow.
                if (!outFile.createNewFile()) {
                    throw new Exception("Couldn't create page file");
                }
            } 
            catch (Exception e) {
                log.error("Couldn't create output file - "+
                                        outFile.getAbsolutePath());
                throw e;
            }
        }
    }
}
