// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.pref.JRexPreference;

/**
 * Starts and stops the engine and hands out the implementations named in its implementation
 * file: a properties file (name=class) on the class path, named by the system property
 * jrex.impl.file. The engine keeps the session's cookies (java.net.CookieManager as the default
 * CookieHandler) and writes its preferences (prefs.js) when it stops.
 */
public class JRexFactory {

    private static Log log = LogFactory.getLog("org.mozilla.jrex");

    private static JRexFactory instance;

    private Properties impls;

    private Hashtable singletons = new Hashtable();

    private boolean started;

    private JRexFactory() {
    }

    /**
     * @return the factory
     */
    public static synchronized JRexFactory getInstance() {
        if (instance == null) {
            instance = new JRexFactory();
        }
        return instance;
    }

    /**
     * Starts the engine and reads its implementation file.
     */
    public synchronized void startEngine() {
        if (started) {
            return;
        }
        impls = new Properties();
        String name = System.getProperty("jrex.impl.file");
        InputStream in = name == null ? null : loader().getResourceAsStream(name);
        if (in == null) {
            log.warn("implementation file " + name + " not found on the class path");
        } else {
            try {
                try {
                    impls.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                log.error("cannot read implementation file " + name, e);
            }
        }
        if (CookieHandler.getDefault() == null) {
            // the session's cookies, taken and sent while network.cookie.cookieBehavior is not 2
            // (refuse)
            CookieHandler.setDefault(new CookieManager(null, new CookiePolicy() {
                public boolean shouldAccept(URI uri, HttpCookie cookie) {
                    return !cookiesRefused();
                }
            }) {
                public Map get(URI uri, Map requestHeaders) throws IOException {
                    return cookiesRefused() ? new HashMap() : super.get(uri, requestHeaders);
                }
            });
        }
        started = true;
        log.info("browser engine stand-in started (pages shown by Swing, page script in Rhino)");
    }

    /**
     * @return whether the preferences refuse cookies
     */
    private static boolean cookiesRefused() {
        try {
            return JRexPreference.getInstance().getIntPref("network.cookie.cookieBehavior") == 2;
        } catch (JRexException e) {
            return false;
        }
    }

    /**
     * Stops the engine.
     */
    public synchronized void shutdownEngine() {
        started = false;
        try {
            // the engine writes its preferences as it stops
            JRexPreference.getInstance().savePrefFile(null);
        } catch (JRexException e) {
            log.error("cannot save the preferences", e);
        }
        singletons.clear();
        log.info("browser engine stand-in stopped");
    }

    /**
     * Returns the one shared instance of an implementation, made on first use.
     *
     * @param name the implementation's name, such as "WindowManager"
     * @return the instance, or null when none is named or it cannot be made
     */
    public synchronized Object getImplInstance(String name) {
        Object impl = singletons.get(name);
        if (impl == null) {
            impl = getImplNewInstance(name);
            if (impl != null) {
                singletons.put(name, impl);
            }
        }
        return impl;
    }

    /**
     * Makes a new instance of an implementation.
     *
     * @param name the implementation's name, such as "JRexToolBar"
     * @return the instance, or null when none is named or it cannot be made
     */
    public Object getImplNewInstance(String name) {
        String className = impls == null ? null : impls.getProperty(name);
        if (className == null) {
            log.debug("no implementation named " + name);
            return null;
        }
        try {
            return Class.forName(className.trim(), true, loader()).newInstance();
        } catch (Exception e) {
            log.error("cannot make implementation " + name + " (" + className + ")", e);
            return null;
        }
    }

    /**
     * Clears the cache of jar: files. The stand-in opens jar: URLs without caching them, so
     * there is nothing held to clear.
     *
     * @throws JRexException never here
     */
    public void clearJarCache() throws JRexException {
        log.debug("clearJarCache: jar: URLs are read uncached");
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : JRexFactory.class.getClassLoader();
    }
}
