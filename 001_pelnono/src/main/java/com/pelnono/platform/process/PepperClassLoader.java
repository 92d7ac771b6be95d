/*
 * Builds a URL class loader whose search path is the given URLs in list order, and keeps the first
 * URL as the base directory, both as a URL and as a file path string. Every list element must be a
 * URL, or the cast throws ClassCastException.
 */
package com.pelnono.platform.process;

import com.pelnono.platform.util.Env;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Pepper CLASSLOADER</p>
 */
public class PepperClassLoader extends URLClassLoader {
    /**
     * The base directory should be the first URL passed to the constructor.
     */
    protected URL baseDirURL = null;
    protected String baseDirPath = null;

    static Log log = LogFactory.getLog("com.pelnono.platform.process");

    public PepperClassLoader(List urlList,
            ClassLoader parent) {
        // The loader starts with no URLs under the given parent, and each list entry is then added
        // through addURL, so the search order matches the list order.
        super(new URL[] {}, parent);
        log.debug("Created PepperClassLoader: " + this.toString());
        for (int i = 0; i < urlList.size(); i++) {
            log.debug("PepperClassLoader: adding classes:" +
                              (((URL) urlList.get(i)).toString()));
            if (i==0) {
                baseDirURL = (URL)urlList.get(i);
                // on windows, drop the leading "/" before the drive letter
                baseDirPath =  baseDirURL.getPath();
                // On Windows a URL path such as "/C:/apps/pkg/" becomes "C:/apps/pkg/" once its
                // first character is dropped.
                if (Env.isWindows()) {
                     baseDirPath = baseDirPath.substring(1);
                }
            }
            log.debug("Includes URL: " + ((URL)urlList.get(i)).toString());

            addURL( (URL) urlList.get(i));
        }
    }

    /**
     * Null when the URL list was empty, because only the first entry sets the base directory.
     */
    public String getBaseDirPath() {
        log.debug("getBaseDirPath returning : " + baseDirPath);
        return baseDirPath;
    }

    /**
     * Overridden only to make addURL public, so URLs can be added after construction.
     */
    public void addURL(URL url) {
        super.addURL(url);
    }
}
