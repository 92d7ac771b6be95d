/*
 * Loads java.util.logging settings from logging.properties in the application home, after filling
 * in the home placeholder. The constructor does all the work: it reads the file line by line,
 * swaps the token for the home path, and hands the rewritten text to LogManager.readConfiguration,
 * which replaces the current logging setup.
 */
package com.pelnono.platform.util;

import com.pelnono.platform.program.Boot;
import com.pelnono.platform.program.ClientManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.LogManager;

/**
 * A bit of a hack to programatic configuration of java.util.logging
 */

public class JDK14LogConfig {

    private static final String LOG_PROPS = "logging.properties";
    private static final String PEPPER_HOME = "PEPPER.HOME";
    private static final String NEWLINE = "\n";

    public JDK14LogConfig() {

        LogManager logMgr = LogManager.getLogManager();
        StringBuffer result = new StringBuffer();

        try {
            String pepperHome = ClientManager.getInstance().getPepperHome();
            // ClientManager's home comes first; Boot's is used when it is null.
            if (pepperHome == null) pepperHome = Boot.getPepperHome();
            File propsFile = new File(pepperHome, LOG_PROPS);
            FileReader reader = new FileReader(propsFile);
            BufferedReader in = new BufferedReader(reader);
            String line;
            int index = -1;

            try {
            while ((line = in.readLine()) != null) {
                // Only the first occurrence on a line is replaced. For example, home C:\app with
                // pattern=PEPPER.HOME/logs/x.log becomes pattern=C:/app/logs/x.log; the slashes
                // are turned forward because a backslash is an escape character in properties
                // text.
                if ((index = line.indexOf(PEPPER_HOME)) != -1) {
                    String newLine = line.substring(0, index) + pepperHome.replace('\\', '/')
                            + line.substring(index + PEPPER_HOME.length());
                    result.append(newLine + NEWLINE);
                }
                else {
                    result.append(line + NEWLINE);
                }
            }
            } finally {
                in.close();
            }
            ByteArrayInputStream newPropsIn = new ByteArrayInputStream(result.toString().getBytes());
            logMgr.readConfiguration(newPropsIn);
        }

        catch (IOException e) {
            // On failure, the logging configuration in effect before this call stays unchanged.
            System.out.println("JDK14LogConfig - fatal error reading " + LOG_PROPS + " - " + e);
            return;
        }
    }

}
