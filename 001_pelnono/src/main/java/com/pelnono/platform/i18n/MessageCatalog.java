/*
 * Looks up localized strings and formatted messages from a resource bundle named at construction,
 * loaded for the JVM default locale through a given class loader. When a key is missing, the
 * lookup falls through a chain of parent catalogs set with setParent. When the whole chain misses,
 * getString(key) and every getMessage overload return a fallback text naming the key, picked from
 * a built-in table by the default locale's language. The bundle field is transient, so after
 * deserialization getBundle reloads it lazily with this class's own loader.
 */
package com.pelnono.platform.i18n;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageCatalog implements Serializable {

    /**
     * Set once by initBundle. It is null after deserialization until getBundle reloads it.
     */
    private transient ResourceBundle mBundle = null;
    private String m_name;
    /**
     * Limits how many comma-separated items getMessage(String, String) turns into arguments; extra
     * items are ignored.
     */
    private static final int MAXARGS = 4;
    /**
     * Next catalog searched when this one's bundle lacks a key; null ends the chain.
     */
    private MessageCatalog parent;
    static Log log = LogFactory.getLog("com.pelnono.platform.i18n");

    /**
     * Loads the bundle eagerly, so a missing catalog fails here rather than on the first lookup.
     * When trace logging is on, every key is logged right after loading.
     */
    public MessageCatalog(String name, ClassLoader classLoader)
            throws MissingResourceException {

        try {
            m_name = name;
            initBundle(classLoader);
            if (log.isTraceEnabled()) {
                dumpKeys();
            }
        }
        catch (MissingResourceException e) {
            // Rethrown with the localized not-available text in place of the original message,
            // keeping the original class name and key.
            throw new MissingResourceException(findNoCatMsg(name), e
                    .getClassName(), e.getKey());
        }
    }

    public void setParent(MessageCatalog parent) {
        // Only direct self-reference is rejected here.
        if (parent == this)
            throw new IllegalArgumentException(
                    "This isn't West Virginia; a catalog cannot be its own parent");
        this.parent = parent;
    }

    /**
     * Never returns null: a miss anywhere in the chain yields the no-key text, for example
     * "English: Message catalog has no entry for key: ok.label" under an English default locale.
     */
    public String getString(String key) {
        String ret;
        ret = getString(key, null);
        if (ret == null)
            ret = findNoKeyMsg(key);
        return ret;
    }

    /**
     * Splits argList on commas without trimming, so "a, b" gives "a" and " b". Adjacent commas
     * give no empty item, so "a,,b" gives two arguments. The array always has four slots, and
     * MessageFormat renders an unfilled slot that the pattern refers to as the text null.
     */
    public String getMessage(String key, String argList) {
        StringTokenizer st = new StringTokenizer(argList, ",");
        Object[] args = new Object[MAXARGS];
        int i = 0;
        while (st.hasMoreElements() && i < MAXARGS)
            args[i++] = st.nextElement();
        return getMessage(key, args);
    }
    

    /**
     * Shared by all catalogs and advanced only while debug logging is on, to number each logged
     * miss.
     */
    static int num = 0;
    
    /**
     * Tries this bundle first, then passes the same default to the parent. Returns defaultValue
     * when the chain misses.
     */
    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        try {
            // getBundle is called inside the try, so a failed lazy reload is handled like a
            // missing key.
            result = getBundle().getString(key);
        }
        catch (MissingResourceException e) {
            try {
                if (parent != null) {
                    result = parent.getString(key, defaultValue);
                }
                else {
                    log.trace("CatalogI18n " + m_name
                            + ": Couldn't find key " + key);
                }
            }
            catch (MissingResourceException ee) {
                log.debug("CatalogI18n " + m_name
                        + ": Couldn't find key " + key);
            }
        }
        
        if ( log.isDebugEnabled() ) {
            // A found value that equals defaultValue is also counted and logged as a miss.
            if ( result == null || result.equals(defaultValue) ) {
                num++;
                log.debug("#" + num + " Key not found: " + key);
            } 
            else if ( key.indexOf("hortcut") > 0 ) {
                log.debug("got accelerator for: " + key);
            }
        }
        
        return result;
    }

    /**
     * These overloads wrap their arguments in an array for getMessage(String, Object[]). The int
     * forms box each value as Integer, so MessageFormat formats it as a number; 1234 renders as
     * 1,234 for a plain {0} under an English locale.
     */
    public String getMessage(String key, Object arg1) {
        return getMessage(key, new Object[] { arg1 });
    }

    public String getMessage(String key, Object arg1, Object arg2) {
        return getMessage(key, new Object[] { arg1, arg2 });
    }

    public String getMessage(String key, Object arg1, Object arg2,
            Object arg3) {
        return getMessage(key, new Object[] { arg1, arg2, arg3 });
    }

    public String getMessage(String key, Object arg1, Object arg2,
            Object arg3, Object arg4) {
        return getMessage(key, new Object[] { arg1, arg2, arg3, arg4 });
    }

    public String getMessage(String key, int arg1) {
        return getMessage(key, new Object[] { new Integer(arg1) });
    }

    public String getMessage(String key, int arg1, int arg2) {
        return getMessage(key, new Object[] { new Integer(arg1),
                new Integer(arg2) });
    }

    public String getMessage(String key, Object[] args) {
        // Passing null as the default means null here signals a miss in the whole chain.
        String msg = getString(key, null);
        if (msg == null)
            return findNoKeyMsg(key);
        try {
            // Placeholders beyond the array's length come out as their literal {n} text.
            msg = MessageFormat.format(msg, args);
        }
        catch (Exception e) {
            // On any formatting exception, such as a malformed pattern, the raw pattern from the
            // bundle is returned unchanged.
            ;
        }
        return msg;
    }

    public String getName() {
        return m_name;
    }

    // Fallback message for when no catalog is found,
    // localized by the default locale's language where possible.
    private String findNoCatMsg(String name) {
        Locale defLocale = Locale.getDefault();
        String lang = defLocale.getLanguage();
        // Linear scan in which the first row whose code equals the default language wins; under
        // French this gives "French: Message catalog not available: " followed by the name. The
        // name is passed as a MessageFormat argument rather than as the pattern, so braces inside
        // it are printed as they are.
        for (int i = 0; i < noCatMsgTable.length; i++) {
            String[] item = noCatMsgTable[i];
            if (lang.equals(item[0]))
                return MessageFormat.format(item[1], name);
        }
        // Reached for any language not in the table; the language is named through
        // getDisplayLanguage.
        return "Message catalog not available: " + name + "\n"
                + "Couldn't even localize this message for language "
                + defLocale.getDisplayLanguage();
    }

    // This stands for "key not found in message catalog".
    // Like the previous routine, it is localized by the default
    // locale's language where possible.
    private String findNoKeyMsg(String key) {
        Locale defLocale = Locale.getDefault();
        String lang = defLocale.getLanguage();
        // Same lookup as findNoCatMsg, over the no-key table, with the key as the only argument.
        for (int i = 0; i < noKeyMsgTable.length; i++) {
            String[] item = noKeyMsgTable[i];
            if (lang.equals(item[0]))
                return MessageFormat.format(item[1], key);
        }
        return "Message catalog has no entry for key: " + key + "\n"
                + "Couldn't even localize this message for language "
                + defLocale.getDisplayLanguage();
    }

    /**
     * Logs the keys that ResourceBundle.getKeys enumerates, which include keys from the bundle's
     * own locale fallback parents but not from the catalog parent chain.
     */
    private void dumpKeys() {
        log.trace("CatalogI18n " + m_name + " keys:");
        Enumeration keyIterator = getBundle().getKeys();
        while (keyIterator.hasMoreElements()) {
            Object key = keyIterator.nextElement();
            log.trace(key);
        }
    }

    private ResourceBundle getBundle() {
        if (mBundle == null) {
            // The reload uses this class's loader rather than the loader given to the constructor,
            // so it finds only bundles visible to that loader.
            initBundle(getClass().getClassLoader());
        }
        return mBundle;
    }

    // Loads the resource bundle for the default locale, if not yet loaded
    private void initBundle(ClassLoader classLoader)
            throws MissingResourceException {
        // The default locale is read when the bundle is loaded; changing it afterwards has no
        // effect on a bundle that is already loaded.
        if (mBundle == null) {
            Locale locale = Locale.getDefault();
            log.debug("Using catalog for locale: " + locale.getLanguage()
                    + "_" + locale.getCountry());
            mBundle = ResourceBundle.getBundle(m_name, locale, classLoader);
        }
    }

    /**
     * Each row holds a language code and a pattern in which {0} receives the catalog name. The
     * codes are unique, so row order does not change the result.
     */
    private static String noCatMsgTable[][] = {
            { "ar", "Arabic: Message catalog not available: {0}" }, // Arabic
            { "be", "Belorussian: Message catalog not available: {0}" }, // Belorussian
            { "bg", "Bulgarian: Message catalog not available: {0}" }, // Bulgarian
            { "ca", "Catalan: Message catalog not available: {0}" }, // Catalan
            { "cs", "Czech: Message catalog not available: {0}" }, // Czech
            { "da", "Danish: Message catalog not available: {0}" }, // Danish
            { "de", "German: Message catalog not available: {0}" }, // German
            { "el", "Greek: Message catalog not available: {0}" }, // Greek
            { "en", "English: Message catalog not available: {0}" }, // English
            { "es", "Spanish: Message catalog not available: {0}" }, // Spanish
            { "et", "Estonian: Message catalog not available: {0}" }, // Estonian
            { "fi", "Finnish: Message catalog not available: {0}" }, // Finnish
            { "fr", "French: Message catalog not available: {0}" }, // French
            { "hr", "Croatian: Message catalog not available: {0}" }, // Croatian
            { "hu", "Hungarian: Message catalog not available: {0}" }, // Hungarian
            { "is", "Icelandic: Message catalog not available: {0}" }, // Icelandic
            { "it", "Italian: Message catalog not available: {0}" }, // Italian
            { "iw", "Hebrew: Message catalog not available: {0}" }, // Hebrew
            { "ja", "Japanese: Message catalog not available: {0}" }, // Japanese
            { "ko", "Korean: Message catalog not available: {0}" }, // Korean
            { "lt", "Lithuanian: Message catalog not available: {0}" }, // Lithuanian
            { "lv", "Latvian: Message catalog not available: {0}" }, // Latvian
            { "mk", "Macedonian: Message catalog not available: {0}" }, // Macedonian
            { "nl", "Dutch: Message catalog not available: {0}" }, // Dutch
            { "no", "Norwegian: Message catalog not available: {0}" }, // Norwegian
            { "pl", "Polish: Message catalog not available: {0}" }, // Polish
            { "pt", "Portugese: Message catalog not available: {0}" }, // Portugese
            { "ro", "Romanian: Message catalog not available: {0}" }, // Romanian
            { "ru", "Russian: Message catalog not available: {0}" }, // Russian
            { "sh", "SerbianLatin Message catalog not available: {0}" }, // SerbianLatin
            { "sk", "Slovak: Message catalog not available: {0}" }, // Slovak
            { "sl", "Slovene: Message catalog not available: {0}" }, // Slovene
            { "sq", "Albanian: Message catalog not available: {0}" }, // Albanian
            { "sr", "SerbianCyril: Message catalog not available: {0}" }, // SerbianCyril
            { "sv", "Swedish: Message catalog not available: {0}" }, // Swedish
            { "tr", "Turkish: Message catalog not available: {0}" }, // Turkish
            { "uk", "Ukrainian: Message catalog not available: {0}" }, // Ukrainian
            { "zh", "Chinese: Message catalog not available: {0}" }, // Chinese
    };

    /**
     * Same layout and language codes as noCatMsgTable, with {0} receiving the missing key.
     */
    private static String noKeyMsgTable[][] = {
            { "ar", "Arabic: Message catalog has no entry for key: {0}" }, // Arabic
            { "be", "Belorussian: Message catalog has no entry for key: {0}" }, // Belorussian
            { "bg", "Bulgarian: Message catalog has no entry for key: {0}" }, // Bulgarian
            { "ca", "Catalan: Message catalog has no entry for key: {0}" }, // Catalan
            { "cs", "Czech: Message catalog has no entry for key: {0}" }, // Czech
            { "da", "Danish: Message catalog has no entry for key: {0}" }, // Danish
            { "de", "German: Message catalog has no entry for key: {0}" }, // German
            { "el", "Greek: Message catalog has no entry for key: {0}" }, // Greek
            { "en", "English: Message catalog has no entry for key: {0}" }, // English
            { "es", "Spanish: Message catalog has no entry for key: {0}" }, // Spanish
            { "et", "Estonian: Message catalog has no entry for key: {0}" }, // Estonian
            { "fi", "Finnish: Message catalog has no entry for key: {0}" }, // Finnish
            { "fr", "French: Message catalog has no entry for key: {0}" }, // French
            { "hr", "Croatian: Message catalog has no entry for key: {0}" }, // Croatian
            { "hu", "Hungarian: Message catalog has no entry for key: {0}" }, // Hungarian
            { "is", "Icelandic: Message catalog has no entry for key: {0}" }, // Icelandic
            { "it", "Italian: Message catalog has no entry for key: {0}" }, // Italian
            { "iw", "Hebrew: Message catalog has no entry for key: {0}" }, // Hebrew
            { "ja", "Japanese: Message catalog has no entry for key: {0}" }, // Japanese
            { "ko", "Korean: Message catalog has no entry for key: {0}" }, // Korean
            { "lt", "Lithuanian: Message catalog has no entry for key: {0}" }, // Lithuanian
            { "lv", "Latvian: Message catalog has no entry for key: {0}" }, // Latvian
            { "mk", "Macedonian: Message catalog has no entry for key: {0}" }, // Macedonian
            { "nl", "Dutch: Message catalog has no entry for key: {0}" }, // Dutch
            { "no", "Norwegian: Message catalog has no entry for key: {0}" }, // Norwegian
            { "pl", "Polish: Message catalog has no entry for key: {0}" }, // Polish
            { "pt", "Portugese: Message catalog has no entry for key: {0}" }, // Portugese
            { "ro", "Romanian: Message catalog has no entry for key: {0}" }, // Romanian
            { "ru", "Russian: Message catalog has no entry for key: {0}" }, // Russian
            { "sh", "SerbianLatin Message catalog has no entry for key: {0}" }, // SerbianLatin
            { "sk", "Slovak: Message catalog has no entry for key: {0}" }, // Slovak
            { "sl", "Slovene: Message catalog has no entry for key: {0}" }, // Slovene
            { "sq", "Albanian: Message catalog has no entry for key: {0}" }, // Albanian
            { "sr", "SerbianCyril: Message catalog has no entry for key: {0}" }, // SerbianCyril
            { "sv", "Swedish: Message catalog has no entry for key: {0}" }, // Swedish
            { "tr", "Turkish: Message catalog has no entry for key: {0}" }, // Turkish
            { "uk", "Ukrainian: Message catalog has no entry for key: {0}" }, // Ukrainian
            { "zh", "Chinese: Message catalog has no entry for key: {0}" }, // Chinese
    };

}
