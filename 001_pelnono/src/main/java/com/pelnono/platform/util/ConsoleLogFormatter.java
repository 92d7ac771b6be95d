package com.pelnono.platform.util;

/**
 * Log formatter for console output.
 */
public class ConsoleLogFormatter extends BaseLogFormatter {

    public ConsoleLogFormatter() {
        // The only difference from BaseLogFormatter is passing true here.
        super(true);
    }
}
