package com.pelnono.platform.util;

/**
 * Automatically sets itself to use {@link com.pelnono.platform.util.StdoutToLog#getSavedStdout()}
 * instead of standard out.
 */
public class ConsoleHandler extends java.util.logging.ConsoleHandler {

    public ConsoleHandler() {
        // Replaces java.util.logging.ConsoleHandler's default System.err stream with
        // StdoutToLog.getSavedStdout().
        setOutputStream(StdoutToLog.getSavedStdout());
    }

}
