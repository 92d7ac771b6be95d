/*
 * Reads update and sharing server settings from a pup.conf properties file and serves them through
 * static getters. The first getter call loads the file into a shared Properties object, and later
 * calls reuse it unless loadProperties(true) is called. The file's location depends on the
 * platform: a fixed pad path on pad systems, otherwise pup.conf under the Boot home directory.
 * Quotes around values are stripped after loading.
 */
package com.pelnono.platform.util;

import com.pelnono.platform.program.Boot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerProperties {
    private static final String APP_UPDATE_SERVER = "APPSERVER";
    private static final String REPO_UPDATE_SERVER = "REPOSERVER";
    private static final String APP_UPDATE_PREFIX = "APPDIRPREFIX";
    private static final String REPO_UPDATE_PREFIX = "REPODIRPREFIX";
    private static final String REPO_UPDATE_VERSION = "REPOVERSION";
    private static final String SHARING_SERVER = "SHARINGSERVER";
    private static final String PAD_PUP_CONF = Env.padPath("/etc/pup/pup.conf");
    private static final String DESKTOP_PUP_CONF = "pup.conf";
    protected static Log log = LogFactory.getLog("com.pelnono.platform.util");
    /**
     * Null until the first load; replaced by a new object on every forced reload.
     */
    private static Properties props;

    private ServerProperties()  {}

    public static String getAppUpdateServer()    {
       loadProperties(false);
       // Returns null if the file was missing or lacks the key.
       return props.getProperty(APP_UPDATE_SERVER);
    }

    public static String getRepoUpdateServer()    {
       loadProperties(false);
       return props.getProperty(REPO_UPDATE_SERVER);
    }

    public static String getAppUpdatePrefixDir()  {
       loadProperties(false);
       return props.getProperty(APP_UPDATE_PREFIX);
    }

    public static String getRepoUpdatePrefixDir()  {
       loadProperties(false);
       return props.getProperty(REPO_UPDATE_PREFIX);
    }

    public static String getRepoUpdateVersion()    {
       loadProperties(false);
       return props.getProperty(REPO_UPDATE_VERSION);
    }

    public static String getSharingServer()    {
       loadProperties(false);
       return props.getProperty(SHARING_SERVER);
    }

    public static void loadProperties(boolean forceReload) {
        // Lazy guard: only the first call, or one with forceReload true, builds a new Properties.
        if (forceReload == false && props != null)   {
            return;
        }
        // A fresh object is assigned before loading, so a reload that finds no file leaves the
        // getters returning null rather than the old values.
        props = new Properties();

        if (Env.isPadOS() || Env.isPad3())  {
            // Linux environment - load props from pup.conf
            File pupConf = new File(PAD_PUP_CONF);
            loadFromFile(pupConf);
        }
        else {
            // DT environment -- load from pup.conf
            File pupConf = new File(Boot.getPepperHome(), DESKTOP_PUP_CONF);
            loadFromFile(pupConf);
        }

        // strip surrounding quotes from the values
        Set entries = props.entrySet();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String value = (String)entry.getValue();
            // Each side is stripped on its own: a value written as "server1" in quotes becomes
            // server1, while one with only a leading quote loses just that quote.
            if (value.startsWith("\"")) {
                value = value.substring(1);
            }

            if (value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1);
            }

            // The key already exists, so this replaces its value without adding an entry.
            props.setProperty((String)entry.getKey(), value);
        }
    }

    private static void loadFromFile(File file) {
        BufferedInputStream propsIn = null;
        try {
            // A missing file is logged, not thrown, leaving props empty.
            if (! file.exists() )   {
                log.error(file.getAbsolutePath() + " not found");
             }
            else {
                propsIn = new BufferedInputStream(new FileInputStream(file));
                props.load(propsIn);
            }
        } catch (IOException e) {
            log.error("Couldn't load properties from " + file.getAbsolutePath(), e);
        } finally {
            if (propsIn != null)    {
                try {
                    // Close failures are ignored, since by then the properties have been read or
                    // loading has already failed.
                    propsIn.close();
                } catch (IOException e) {
                }
            }
        }                
    }
}
