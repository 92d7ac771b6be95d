/*
 * Wraps the JRex preference store from JRexPreference.getInstance with typed getters and setters
 * for a few browser settings, plus generic access by preference name. A lazily created singleton
 * fetches the store into a static field in its constructor, so getInstance must run before the
 * static loadPrefs or getCharPref. The preference file is located from the jrex.profile.path and
 * jrex.profile.name system properties, with a fallback search that rewrites those properties. The
 * typed accessors log failures and return fixed defaults, while the generic ones pass exceptions
 * on to the caller.
 */
package com.pelnono.guiutils.mozilla;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.pref.JRexPreference;

public class PrefHelper {
    private static PrefHelper instance = null;
    private static JRexPreference prefs = null;
    static Log log = LogFactory.getLog("com.pelnono.guiutils.mozilla");
    
    /**
     * Values stored under browser.link.open_newwindow; the popup listener compares the value
     * returned by getNewWindowOptions against them.
     */
    public static final int WINDOW_EXISTING_TAB = 1;
    public static final int WINDOW_NO_FORCE  = 2;
    public static final int WINDOW_NEW_TAB = 3;
    
    private PrefHelper() {
        prefs = JRexPreference.getInstance();
    }
    
    public static PrefHelper getInstance() {
        if (instance == null) instance = new PrefHelper();
        return instance;
    }

    public static void loadPrefs() throws Exception {
        String fileName = getPrefFileName();
        // Nothing is read when no preference file path can be found.
        if (fileName != null) prefs.readUserPrefs(fileName);
    }
    
    /**
     * Tries profilePath/profileName/prefs.js first and returns it only if it exists. Otherwise it
     * searches that directory for an entry ending in .slt. For directory P with child x.slt, the
     * properties become P and x.slt and the result is P/x.slt/prefs.js, whose existence is not
     * checked. Returns null if no such entry is found.
     */
    private static String getPrefFileName() {
        String prefFileName = null;
        
        File prefsDir = new File(System.getProperty("jrex.profile.path"), System.getProperty("jrex.profile.name"));
        File prefsFile = new File(prefsDir, "prefs.js");
        if (prefsFile.exists()) return prefsFile.getPath();
        
        boolean result = findPrefFile(prefsDir);
        if (result == true) {
            prefsDir = new File(System.getProperty("jrex.profile.path"), System.getProperty("jrex.profile.name"));
            prefsFile =  new File(prefsDir, "prefs.js");
            prefFileName = prefsFile.getPath() ;
        }

        return prefFileName;
    
    }

    /**
     * Takes the first .slt entry in list() order and makes the scanned directory the new profile
     * path; a missing or unreadable directory makes list() return null, and so the method returns
     * false.
     */
    static boolean findPrefFile(File startingDir) {
        String child = null;
        String[] possibleFiles = startingDir.list();
        if (possibleFiles != null)
            for (int i = 0; i < possibleFiles.length; i++) {
                child = possibleFiles[i];
                if (child.endsWith(".slt")) {
                    System.setProperty("jrex.profile.path", startingDir.getPath());
                    System.setProperty("jrex.profile.name", child);
                    log.info("findPrefFile setting jrex.profile.path=" + System.getProperty("jrex.profile.path") + " jrex.profile.name=" + System.getProperty("jrex.profile.name"));
                    return true;
                }
            }
        return false;
    }
    
    public boolean getEnablePopupBlocking() {
        try {
            return prefs.getBoolPref("dom.disable_open_during_load");        
        } catch (Exception ex) {
            log.error(ex);
        }
        
        // A failed read reports popup blocking as enabled.
        return true;
    }
    
    public void setEnablePopupBlocking(boolean value) {
        try {
            prefs.setBoolPref("dom.disable_open_during_load", value);        
        } catch (Exception ex) {
            log.error(ex);
        }
    }
    
    public int getHistoryExpireDays() {
        try {
            // Narrows JRex's long value to int; a failed read returns 0.
            return (int)prefs.getIntPref("browser.history_expire_days");
        } catch (Exception ex) {
            log.error(ex);
            return 0;
        }
    }
    
    public void setHistoryExpireDays(int value) {
        try {
            prefs.setIntPref("browser.history_expire_days", value);
        } catch (Exception ex) {
            log.error(ex);
        }
    }
    
    public int getSessionHistoryMaxEntries() {
        try {
            return (int)prefs.getIntPref("browser.sessionhistory.max_entries");
        } catch (Exception ex) {
            log.error(ex);
            return 0;
        }
    }
    
    public void setSessionHistoryMaxEntries(int value) {
        try {
            prefs.setIntPref("browser.sessionhistory.max_entries", value);
        } catch (Exception ex) {
            log.error(ex);
        }
    }
    
    public boolean getEnableCookies() {
        try {
            // Values 0 and 1 count as enabled and anything else as disabled; a failed read also
            // reports enabled.
            int value = (int)prefs.getIntPref("network.cookie.cookieBehavior");        
            if ( (value == 0) || (value == 1) )
                return true;
            else
                return false;            
        } catch (Exception ex) {
            log.error(ex);
        }
        
        return true;        
    }
    
    public void setEnableCookies(boolean value) {
        try {
            // Enabling writes 0 and disabling writes 2, so a stored 1 reads back as enabled but is
            // replaced by 0 on the next enable.
            int intValue = value ? 0 : 2;
            prefs.setIntPref("network.cookie.cookieBehavior", intValue);
        } catch (Exception ex) {
            log.error(ex);
        }
    }
    
    public void setNewWindowOptions(int value) {
        try {
            prefs.setIntPref("browser.link.open_newwindow", value);
        } catch (Exception ex) {
            log.error(ex);
        }            
    }
    
    public int getNewWindowOptions() {
        try {
            return (int)prefs.getIntPref("browser.link.open_newwindow");
        } catch (Exception ex) {
            log.error(ex);
        }

        // A failed read falls back to 2, which equals WINDOW_NO_FORCE.
        return 2;            
    }    

    public void savePrefs(String fileName) throws Exception {
        prefs.savePrefFile(fileName);
    }


    public void savePrefs() throws Exception {
        // Writes to the same path loadPrefs would read, found by the same search; if none is
        // found, null is passed to JRex.
        savePrefs(getPrefFileName());
    }


    /**
     * Static, unlike its siblings, and it uses the static store, so it works only after
     * getInstance has run.
     */
    public static String getCharPref(String prefName) throws Exception {
         return prefs.getCharPref(prefName);
    }

    public void setCharPref(String prefName, String value) throws Exception {
        prefs.setCharPref(prefName, value);
    }

    /**
     * These generic accessors let JRex exceptions propagate instead of logging them.
     */
    public long getIntPref(String prefName) throws Exception {
        return prefs.getIntPref(prefName);
    }

    public void setIntPref(String prefName, long value) throws Exception {
        prefs.setIntPref(prefName, value);
    }

    public boolean getBoolPref(String prefName) throws Exception {
        return prefs.getBoolPref(prefName);
    }

    public void setBoolPref(String prefName, boolean value) throws Exception {
        prefs.setBoolPref(prefName, value);
    }

    public void clearUserPref(String prefName) throws Exception {
        prefs.clearUserPref(prefName);
    }
}
