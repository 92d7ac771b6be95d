/*
 * Sends everything written to System.out and System.err to a log. When Env.isPad2() is false, each
 * write becomes an info record on a commons-logging Log. When it is true, the bytes go to
 * LATEST.log in the Logs directory under the pepper home and also to the original stream. start
 * saves the original streams, creates the directory, archives and prunes earlier logs, then
 * installs the wrappers; stop writes a closing banner, restores the streams and closes the file.
 * All state is static, so start must run before any wrapper writes or stop is called.
 */
package com.pelnono.platform.util;

import com.pelnono.platform.program.ClientManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StdoutToLog extends PrintStream {

    public static final String CURRENT_LOG_FILE_NAME = "LATEST";
    public static final String LOG_DIRECTORY_NAME = "Logs";
    public static final String LOG_FILE_EXTENSION = ".log";


    private static final String DELIMITER_MSG =
        "-----------------------------------------------------";
    
    private static final String LOCK_EXT = ".lck";

    private static final String LOG_STARTED_MSG = "Pepper Keeper log session started.";
    private static final String LOG_ENDED_MSG = "Pepper Keeper log session ended.";
    /**
     * Pruning keeps LOG_FILE_LIMIT + 1 = 11 files ending in .log, and LATEST.log counts among
     * them.
     */
    private static final int LOG_FILE_LIMIT = 10;
    
    /**
     * Only opened in Pad2 mode; it stays null otherwise, and the write methods skip it.
     */
    private static PrintStream logStream = null;
    private static PrintStream saveStdout;
    private static PrintStream saveStderr;
    private static File logDir;
    private static File logFile;
    /**
     * Null until start reaches its assignment; write and stop dereference it, so they depend on
     * start having got that far.
     */
    private static Log log;
    
    StdoutToLog(PrintStream ps) {
        super(ps);
    }

    public static PrintStream getSavedStdout() {
        return saveStdout;
    }

    public static PrintStream getSavedStderr() {
        return saveStderr;
    }
    
    public static File getLogDir() {
        return logDir;
    }

    public static void start() {
        
        try {

            // The unwrapped streams are kept so stop can restore them and callers can still reach
            // the real console through the getters.
            saveStdout = System.out;
            saveStderr = System.err;
            logDir = new File(ClientManager.getInstance().getPepperHome(),LOG_DIRECTORY_NAME);
            logDir.mkdir();
            // Must come after logDir is set, because the archiver reads it through getLogDir, and
            // before LATEST.log is opened, because FileOutputStream truncates it and the copy
            // would then be empty.
            archiveMostRecentLogFile();
            log = LogFactory.getLog(StdoutToLog.class);
            if (Env.isPad2()) {
                logFile = new File(logDir, CURRENT_LOG_FILE_NAME + LOG_FILE_EXTENSION);
                logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)));
            }
            
            System.setOut(new StdoutToLog(System.out));
            System.out.println(" ");
            System.setErr(new StdoutToLog(System.err));
            System.err.println(" ");   
            log.info(DELIMITER_MSG );
            log.info(LOG_STARTED_MSG );
            log.info(DELIMITER_MSG );

        } catch (Exception e) {
            
            // log is still null if the failure came before it was assigned, for example in
            // ClientManager; System.out is then still the original stream, so printing there
            // cannot loop back into this class.
            if (log != null) {
                log.error("Exception while starting log output: " + e.getMessage(),e);
            } else {
                System.out.println("Exception while starting log output: " + e.getMessage());
                e.printStackTrace();
            }
                                 
        }
    } 

    public static void stop() {
        
        // Relies on start having assigned log; the banner is written while System.out is still
        // wrapped.
        log.info(DELIMITER_MSG );
        log.info(LOG_ENDED_MSG );
        log.info(DELIMITER_MSG );
        // The originals are restored before logStream is closed, so no later print reaches a
        // closed stream.
        System.setOut(saveStdout);
        System.setErr(saveStderr);
        try {
            if (logStream != null) {
                logStream.close();
            }
        } catch (Exception e) {
            log.error("Exception while closing log: " + e.getMessage(),e);
        }
    }
    
    /**
     * Outside Pad2 mode each byte becomes its own info record and nothing is passed to the wrapped
     * stream. In Pad2 mode the byte is written and flushed to the file, then forwarded to the
     * original stream through super.write, even if the file write failed.
     */
    public void write(int b) {
        if (!Env.isPad2()) {
            log.info(new String(new byte[] {(byte) b}));  
        } else {       
            try {
                if (logStream != null) {
                    logStream.write(b);
                    logStream.flush();
                }
            } catch (Exception e) {                
                log.error("Exception while writing log: " + e.getMessage(),e);
                // Set the error flag for logging stream to true so that System.out knows there is a problem
                setError();      
            }       
            super.write(b);
        }
    }

    public void write(byte buf[], int off, int len) {
        // Bare line terminators are not passed on to the log.
        if (!Env.isPad2()) {
            // Decoded with the platform default charset, so a multi-byte character split across
            // calls is garbled. Only a chunk that is exactly "\n" or "\r\n" is dropped, so "abc\n"
            // is logged with its newline.
            String outStr = new String(buf,off,len);
            if (!(outStr.equals("\r\n") || outStr.equals("\n"))) {
                log.info(outStr);  
            }
        } else {
            try {
                if (logStream != null) {
                    logStream.write(buf,off,len);
                    // Flushing after every write keeps the file current even if the process ends
                    // without stop.
                    logStream.flush();
                }
            } catch (Exception e) {                
                log.error("Exception while writing log: " + e.getMessage(),e);
                // Set the error flag for logging stream to true so that System.out knows there is a problem
                setError();      
            }       
            super.write(buf,off,len);
        }
    }
    
    /**
     * Needs logDir from start; called earlier, it only warns and returns, and then nothing is
     * copied or pruned.
     */
    public static void archiveMostRecentLogFile() {          
     
        File logDirectory = StdoutToLog.getLogDir();
        if (logDirectory == null || !logDirectory.exists()) {
            LogFactory.getLog(StdoutToLog.class).warn("Could not archive most recent log file because log directory does not exist");
            return;
        } 

        File mostRecentLogFile = new File(logDirectory, CURRENT_LOG_FILE_NAME + LOG_FILE_EXTENSION);

        Calendar cal = Calendar.getInstance();
        File archiveFile = null;

        if (Env.isPad2()) {
            // Does it exist?
            if (mostRecentLogFile.exists()) {
                // Yes. Copy it to an archive file.
                archiveFile = new File(logDirectory, getArchiveFileName(mostRecentLogFile, -1, cal));
                // In Pad2 mode there is one current file, so it is archived with instance -1,
                // meaning no instance number in the name.
                FileUtils.copyFile(mostRecentLogFile,archiveFile,false);
            }
        } else {
            // Get the most recent log files (there may be more than one), skipping lock files
            FilenameFilter logFileFilter = new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    // Any name starting with LATEST counts except lock files, so several files may
                    // be copied. The loop index is put into each archive name so that files
                    // sharing a last-modified second still get distinct names.
                    return (name.startsWith(CURRENT_LOG_FILE_NAME) && !name.endsWith(LOCK_EXT));
                }

            };

            File[] logFiles = logDirectory.listFiles(logFileFilter);

            // Copy all files to an archive file.
            for (int i = 0; i < logFiles.length; i++) {
                archiveFile = new File(logDirectory,
                        getArchiveFileName(logFiles[i], i, cal));
                FileUtils.copyFile(logFiles[i], archiveFile, false);
            }
        }
        
        // Keep at most (LOG_FILE_LIMIT + 1) log files, deleting the oldest ones
        FilenameFilter oldFilesFilter = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(LOG_FILE_EXTENSION);
            }

        };

        // Counts archives and LATEST.log alike; .lck files do not match.
        File[] oldLogFiles = logDirectory.listFiles(oldFilesFilter);
        int numLogFiles = oldLogFiles.length;
        // Example: with 14 files, numToDelete is 14 - 10 - 1 = 3, and the three files with the
        // oldest modification times are deleted.
        if (numLogFiles > LOG_FILE_LIMIT + 1) {
            List logFileList = Arrays.asList(oldLogFiles);
            // Sorts ascending by last-modified time, so the oldest come first. The sign of the
            // long difference is tested instead of casting it to int, where a large gap could
            // overflow and flip the order. Arrays.asList is backed by the array, so the in-place
            // sort is supported.
            Collections.sort(logFileList, new Comparator() {

                public int compare(Object file1, Object file2) {
                    int result = 0;
                    long diff = ((File)file1).lastModified() - ((File)file2).lastModified();
                    if (diff > 0) {
                        result = 1;
                    } else if (diff == 0) {
                        result = 0;
                    } else if (diff < 0) {
                        result = -1;
                    }
                    return result;
                }
                
            });
            int numToDelete = numLogFiles - LOG_FILE_LIMIT - 1;
            for (int i=0; i < numToDelete; i++) {
                ((File)logFileList.get(i)).delete();
            }
        }

    }
    
    /**
     * Builds PepperLog_[instance-]YYYY-MM-DD_HH-MM-SS.log from the file's last-modified time. The
     * caller's Calendar is reused because setTime overwrites it on each call. For example,
     * instance 2 modified at 09:05:07 gives PepperLog_2-..._09-05-07.log, and instance -1 leaves
     * out the "2-" part.
     */
    private static String getArchiveFileName(File logFile, int logInstance, Calendar cal) {
        StringBuffer sb = new StringBuffer();
        cal.setTime(new Date(logFile.lastModified()));
        int year = cal.get(Calendar.YEAR);
        // Calendar month is from 0-11 so correct it
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        sb.append("PepperLog_");
        if (logInstance >= 0) {
            sb.append(logInstance).append('-');
        }
        sb.append(year).append("-");
        // Pads each field to two digits, so month 3 becomes 03 and every name has the same width.
        if (month < 10) sb.append('0');
        sb.append(month).append("-");
        if (day < 10) sb.append('0');
        sb.append(day).append("_");
        if (hour < 10) sb.append('0');
        sb.append(hour).append("-");
        if (min < 10) sb.append('0');
        sb.append(min).append("-");
        if (sec < 10) sb.append('0');
        sb.append(sec);
        sb.append(LOG_FILE_EXTENSION);
        return sb.toString();        
    }
}
