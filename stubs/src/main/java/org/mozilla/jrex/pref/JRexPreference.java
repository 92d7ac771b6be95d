// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.pref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.exception.JRexException;

/**
 * The browser's preferences: boolean, integer and string values by name, kept in a prefs.js
 * file of user_pref("name", value); lines in the profile folder.
 */
public class JRexPreference {

    private static Log log = LogFactory.getLog("org.mozilla.jrex");

    private static final Pattern LINE =
            Pattern.compile("\\s*user_pref\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*,\\s*(.*?)\\s*\\)\\s*;.*");

    private static JRexPreference instance;

    private Map prefs = new TreeMap();

    private File file;

    private JRexPreference() {
    }

    /**
     * @return the preferences
     */
    public static synchronized JRexPreference getInstance() {
        if (instance == null) {
            instance = new JRexPreference();
        }
        return instance;
    }

    /**
     * Reads a prefs.js file; its values replace those of the same names. A missing file reads
     * as empty. The file becomes the one savePrefFile(null) writes.
     *
     * @param fileName the file
     * @throws JRexException if the file cannot be read
     */
    public synchronized void readUserPrefs(String fileName) throws JRexException {
        file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                    "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    Matcher m = LINE.matcher(line);
                    if (m.matches()) {
                        prefs.put(unquote(m.group(1)), parseValue(m.group(2)));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new JRexException("cannot read " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Writes all preferences to a prefs.js file.
     *
     * @param fileName the file; null for the file last read, or prefs.js in the profile folder
     *        (system properties jrex.profile.path and jrex.profile.name)
     * @throws JRexException if the file cannot be written
     */
    public synchronized void savePrefFile(String fileName) throws JRexException {
        File target = fileName != null ? new File(fileName) : file;
        if (target == null) {
            target = new File(new File(System.getProperty("jrex.profile.path", "."),
                    System.getProperty("jrex.profile.name", ".JRex")), "prefs.js");
        }
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Writer out = new OutputStreamWriter(new FileOutputStream(target), "UTF-8");
            try {
                out.write("// browser preferences\n");
                for (Iterator i = prefs.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    Object v = e.getValue();
                    out.write("user_pref(" + quote((String) e.getKey()) + ", "
                            + (v instanceof String ? quote((String) v) : v.toString()) + ");\n");
                }
            } finally {
                out.close();
            }
            log.debug("saved preferences to " + target);
        } catch (IOException e) {
            throw new JRexException("cannot write " + target + ": " + e.getMessage());
        }
    }

    /**
     * @param name the preference
     * @return its boolean value
     * @throws JRexException if it is not set or not a boolean
     */
    public synchronized boolean getBoolPref(String name) throws JRexException {
        return ((Boolean) get(name, Boolean.class)).booleanValue();
    }

    /**
     * @param name the preference
     * @param value its new value
     */
    public synchronized void setBoolPref(String name, boolean value) {
        prefs.put(name, Boolean.valueOf(value));
    }

    /**
     * @param name the preference
     * @return its integer value
     * @throws JRexException if it is not set or not an integer
     */
    public synchronized long getIntPref(String name) throws JRexException {
        return ((Long) get(name, Long.class)).longValue();
    }

    /**
     * @param name the preference
     * @param value its new value
     */
    public synchronized void setIntPref(String name, long value) {
        prefs.put(name, Long.valueOf(value));
    }

    /**
     * @param name the preference
     * @return its string value
     * @throws JRexException if it is not set or not a string
     */
    public synchronized String getCharPref(String name) throws JRexException {
        return (String) get(name, String.class);
    }

    /**
     * @param name the preference
     * @param value its new value
     */
    public synchronized void setCharPref(String name, String value) {
        prefs.put(name, value);
    }

    /**
     * Removes a preference.
     *
     * @param name the preference
     */
    public synchronized void clearUserPref(String name) {
        prefs.remove(name);
    }

    private Object get(String name, Class type) throws JRexException {
        Object value = prefs.get(name);
        if (!type.isInstance(value)) {
            throw new JRexException("no " + type.getName() + " preference " + name);
        }
        return value;
    }

    private static Object parseValue(String text) {
        if (text.startsWith("\"")) {
            return unquote(text.substring(1, text.length() - 1));
        } else if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static String quote(String s) {
        StringBuffer b = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }

    private static String unquote(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
            }
            b.append(c);
        }
        return b.toString();
    }
}
