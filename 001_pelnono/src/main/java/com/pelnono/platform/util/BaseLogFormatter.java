package com.pelnono.platform.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a java.util.logging record on one line: time, level, logger name and message, followed
 * by the stack trace of any exception. Log files get the date with the time; the console form
 * ({@link ConsoleLogFormatter}) gives the time of day only.
 */
public class BaseLogFormatter extends Formatter {

    private static final String NEWLINE = System.getProperty("line.separator");

    private final SimpleDateFormat dateFormat;

    /**
     * @param console true for the console form, which gives the time of day without the date;
     *                false for the log file form (date and time)
     */
    public BaseLogFormatter(boolean console) {
        dateFormat = new SimpleDateFormat(console ? "HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * @param record the record to format
     * @return the record as one line, then any stack trace
     */
    public synchronized String format(LogRecord record) {
        StringBuffer sb = new StringBuffer();
        sb.append(dateFormat.format(new Date(record.getMillis())));
        sb.append(' ').append(record.getLevel().getName());
        sb.append(' ').append(record.getLoggerName());
        sb.append(" - ").append(formatMessage(record));
        sb.append(NEWLINE);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            record.getThrown().printStackTrace(pw);
            pw.close();
            sb.append(sw.toString());
        }
        return sb.toString();
    }
}
