/*
 * Reads the newest log file into a StringBuffer and holds shared prefix strings for log messages.
 * The log directory comes from StdoutToLog. The file is LATEST.log when Env.isPad2() is true, and
 * LATEST-0.log otherwise.
 */
package com.pelnono.platform.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtils {

    static Log log = LogFactory.getLog("com.pelnono.platform.util");

    public static final String CALLED = "called.";
    public static final String CALLED_ARG = "called - ";
    public static final String EXCEPTION = "Exception thrown - ";
    public static final String FAILED = "failed - ";
    public static final String RETURNS = "returns - ";

    /**
     * Each line read gets this platform separator appended, including the last one, so a non-empty
     * result always ends with it.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Fetches contents of the latest log file into StringBuffer, converting byte stream
     * to char.
     * @return StringBuffer, or null if the log file couldn't be opened.
     */
    public static StringBuffer readLogFile() {
        File logFile;
        File logDir = StdoutToLog.getLogDir();
        if (Env.isPad2())
            logFile = new File(logDir, "LATEST.log");
        else
            logFile = new File(logDir, "LATEST-0.log");
        FileReader fin = null;
        BufferedReader bin = null;
        StringBuffer buff = null;
        // buff is created only after the file opens. A missing file therefore returns null, while
        // an IOException part way through returns the lines read so far.
        try {
            fin = new FileReader(logFile);
            bin = new BufferedReader(fin);
            buff = new StringBuffer();
            String line;
            while ((line = bin.readLine()) != null) {
                buff.append(line);
                buff.append(NEWLINE);
            }
        }
        catch (FileNotFoundException e) {
            log.error("Couldn't find log file", e);
        }
        catch (IOException e) {
            log.error("IOException reading log file " + logFile, e);
        }
        finally {
            // A failure while closing either reader is logged and does not change the buffer that
            // is returned.
            try {
                if (fin != null)
                    fin.close();
                if (bin != null)
                    bin.close();
            }
            catch (Exception ce) {
                log.error("error closing log file", ce);
            }
        }
        return buff;
    }

}
