package com.pelnono.platform.util;

import com.pelnono.platform.i18n.MessageCatalog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static platform flags plus helpers for pepper URLs, file URLs and per-platform user directories.
 * The flags hold their real values only after initialize() has run, and populateDirectoryNames()
 * must run before any directory lookup.
 */
public class Env
{

    // Environment for OSs besides windows.
    private static final String[] ENV_NAMES =
    { "DISPLAY", "HOME", "LD_LIBRARY_PATH", "PATH" };

    /**
     * Parallel to ENV_NAMES: entry i names the system property exported under ENV_NAMES[i], so
     * both arrays must keep the same length and order.
     */
    private static final String[] ENV_PROPS =
    { "user.display", "user.home", "java.library.path", "user.path" };

    /**
     * Pad dirs
     */
    public static final String PAD_HOME = "/opt";
    public static final String PAD_CARD = "/media/card";
    public static final String PAD_USB = "/media/usbhd";
    public static final String PAD_NETWORK = "/mnt";
    public static final String PAD_DROPBOX = "/DropBox";

    // Message catalog keys
    private static final String WINDOWS_PICTURES_KEY = "Util.Windows.Pictures";
    private static final String WINDOWS_MUSIC_KEY = "Util.Windows.Music";
    private static final String WINDOWS_MOVIES_KEY = "Util.Windows.Movies";
    private static final String WINDOWS_DOWNLOADS_KEY = "Util.Windows.Downloads";

    private static final String MAC_PICTURES_KEY = "Util.Mac.Pictures";
    private static final String MAC_MUSIC_KEY = "Util.Mac.Music";
    private static final String MAC_MOVIES_KEY = "Util.Mac.Movies";
    private static final String MAC_DOWNLOADS_KEY = "Util.Mac.Downloads";

    private static final String LINUX_PICTURES_KEY = "Util.Linux.Pictures";
    private static final String LINUX_MUSIC_KEY = "Util.Linux.Music";
    private static final String LINUX_MOVIES_KEY = "Util.Linux.Movies";
    private static final String LINUX_DOWNLOADS_KEY = "Util.Linux.Downloads";

    private static final String PAD_PICTURES_KEY = "Util.Pad.Pictures";
    private static final String PAD_MUSIC_KEY = "Util.Pad.Music";
    private static final String PAD_MOVIES_KEY = "Util.Pad.Movies";
    private static final String PAD_DOWNLOADS_KEY = "Util.Pad.Downloads";

    // os.name property values
    private static final String OS_NAME = "os.name";

    private static final String LINUX = "linux";
    private static final String WINDOWS_OS = "windows";
    private static final String MAC_OS = "mac";

    // os.arch property value(s)
    private static final String OS_ARCH = "os.arch";

    private static final String OS_VERSION = "os.version";

    private static final String GEODE = "geode";
    private static final String ARM = "arm";

    // command line properties
    public static final String PAD_PROPERTY = "PAD";

    public static final String PAD2_PROPERTY = "PAD2";

    public static final String PAD3_PROPERTY = "PAD3";

    private static final String VALUE_TRUE = "true";

    // URL prefixed constants for use with URLs to refer to files.
    // The short versions of the prefix are used for paths starting with the
    // filesystem separator ("/" on Macs, Linux, and the Pad). Otherwise the
    // long versions with three slashes are used (e.g. on Windows).
    private static final String FILE_URL_LONG = "file:///";

    private static final String FILE_URL_SHORT = "file://";

    private static final String JAR_URL_LONG = "jar:file:///";

    private static final String JAR_URL_SHORT = "jar:file://";

    // Whether to pretend like we're on a pad.
    private static boolean emulatePad = false;

    private static boolean pad = false;

    private static boolean pad2 = false;

    private static boolean pad3 = false;

    private static boolean linux = false;

    private static boolean windows = false;

    private static boolean mac = false;

    private static boolean pc = false;

    private static String arch = null;

    /*
     * The protocol for the pepper URL: pepper://
     */
    public static final String PEPPER_PROTOCOL = "pepper://";

    /**
     * Initializes the platform flags from the system properties.
     */
    public static void initialize()
    {
        // Every flag is cleared first, so a repeated call reflects only the current properties.
        pad = false;
        pad2 = false;
        pad3 = false;
        linux = false;
        windows = false;
        mac = false;
        pc = false;
        // os.name
        String prop = System.getProperty(OS_NAME);
        // Checked on the lower-cased os.name in the order linux, mac, windows, and the first
        // substring match wins. If nothing matches, or the property is absent, all three flags
        // stay false.
        if ((prop != null) && (prop.toLowerCase().indexOf(LINUX) > -1))
        {
            linux = true;
        }
        else if ((prop != null) && (prop.toLowerCase().indexOf(MAC_OS) > -1))
        {
            mac = true;
        }
        else if ((prop != null) && (prop.toLowerCase().indexOf(WINDOWS_OS) > -1))
        {
            windows = true;
        }
        // try to determine if we're run on a wacky pad platform
        prop = System.getProperty(OS_ARCH);
        String osVersion = System.getProperty(OS_VERSION);
        // "arm" in os.arch marks pad2; otherwise "geode" in os.version marks pad3. pc is set only
        // when neither matches, and the property overrides below never clear it.
        if ((prop != null) && (prop.toLowerCase().indexOf(ARM) > -1))
        {
            pad2 = true;

            pad = true;
        }
        else if ((osVersion != null)
                && (osVersion.toLowerCase().indexOf(GEODE) > -1))
        {
            pad3 = true;
            pad = true;
        }
        else
        {
            pc = true;
        }

        // if pad started on command line then its a fake pad so emulate one.
        prop = System.getProperty(PAD_PROPERTY);
        // PAD on its own sets only pad, so arch stays "PC" unless hardware detection set pad2 or
        // pad3. Values match by prefix and by case: "true" and "trueX" count, "TRUE" does not.
        if ((prop != null) && prop.startsWith(VALUE_TRUE))
        {
            pad = true;
        }
        // PAD3 is consulted only when PAD2 is not set.
        prop = System.getProperty(PAD2_PROPERTY);
        if ((prop != null) && prop.startsWith(VALUE_TRUE))
        {
            pad2 = true;
            pad = true;
        }
        else
        {
            prop = System.getProperty(PAD3_PROPERTY);
            if ((prop != null) && prop.startsWith(VALUE_TRUE))
            {
                pad3 = true;
                pad = true;
            }
        }

        // pad2 wins when both pad flags are set. The arch values reuse the property names.
        if (pad2)
        {
            arch = PAD2_PROPERTY;
        }
        else if (pad3)
        {
            arch = PAD3_PROPERTY;
        }
        else
        {
            arch = "PC";
        }
    }

    /**
     * The system property naming a folder that stands for the pad's root (default empty: the
     * pad's own paths).
     */
    public static final String PAD_ROOT_PROPERTY = "pad.root";

    /**
     * Returns a fixed pad path under the pad root (the pad.root property's value followed by the
     * path), so with pad.root=/x "/proc/gasgauge" gives "/x/proc/gasgauge". An empty or missing
     * property, or a path that is not absolute, leaves the path as it is.
     * 
     * @param path an absolute pad path
     * @return the path to use
     */
    public static String padPath(String path)
    {
        String root = System.getProperty(PAD_ROOT_PROPERTY, "");
        if ((path == null) || !path.startsWith("/"))
        {
            return path;
        }
        return root + path;
    }

    /**
     * Returns array of environment strings (name=value). Only on Linux,
     * otherwise null.
     * 
     * @return an environment
     */
    public static String[] getEnv()
    {
        // Stays null on every non-Linux platform, so callers must check for null.
        String[] env = null;

        if (isLinuxOS())
        {
            int envLen = ENV_NAMES.length;
            env = new String[envLen];
            for (int i = 0; i < envLen; i++)
            {
                // A missing property is concatenated as the text "null", e.g. "DISPLAY=null".
                env[i] =
                        new String(ENV_NAMES[i] + "="
                                + System.getProperty(ENV_PROPS[i]));
            }
        }
        return env;
    }

    /**
     * Returns true if Linux OS.
     * 
     * @return status
     */
    public static boolean isLinuxOS()
    {
        // All flag getters return false, and getArch() returns null, until initialize() has run.
        return linux;
    }

    /**
     * Returns true if Mac OS.
     * 
     * @return status
     */
    public static boolean isMacOS()
    {
        return mac;
    }

    /**
     * Returns true if Windows.
     * 
     * @return status
     */
    public static boolean isWindows()
    {
        return windows;
    }

    /**
     * Returns true if running on a pad.
     * 
     * @return status
     */
    public static boolean isPadOS()
    {
        return pad || emulatePad;
    }

    /**
     * Returns true if running on the arm pad (pad2)
     * 
     * @return arm status
     */
    public static boolean isPad2()
    {
        return pad2;
    }

    /**
     * Returns true if running on the Geode pad (pad3)
     * 
     * @return geode status
     */
    public static boolean isPad3()
    {
        return pad3;
    }

    public static String getArch()
    {
        return arch;
    }

    /*
     * Emulate the Pad.
     * 
     * @param value true if emulate pad
     */
    public static void emulatePad(boolean value)
    {
        emulatePad = value;
    }

    /**
     * Makes a pepper URL string from resourceId, sectionId and packageId. This
     * function tries to conform with the
     * "pepper://cp/resources/...?sectionId=..." format. The last parameter
     * indicates if this URL will be used to open a page; if so, the "isPage"
     * parameter is added to the URL.
     * <P>
     * Note that packageId may only be null if the resourceId contains the word
     * "resources". The sectionId and isPage parameters are optional.
     * <P>
     * 
     * @param resourceId
     *            an identifier to a resource
     * @param sectionId
     *            an identifier to a section
     * @param packageId
     *            an identifier to the package
     * @param isPage
     *            true if is a page
     * 
     * @return the Pepper URL
     */
    public static String makePepperURL(String resourceId, String sectionId,
            String packageId, boolean isPage)
    {
        String theURL = null;
        // A resourceId containing "resources" skips the packageId check, and a null packageId is
        // then written as the text "null". resourceId itself must be non-null.
        if (resourceId.indexOf("resources") == -1)
            if (packageId == null)
            {
                throw new IllegalArgumentException(
                        "packageId must not be null if resourceId doesn't"
                                + " point to the resources dir");
            }
        theURL = PEPPER_PROTOCOL + packageId + "/" + resourceId;
        int count = 0;
        if (sectionId != null || isPage)
            theURL += "?";
        if (sectionId != null)
        {
            theURL += "sectionId" + "=" + sectionId;
            count++;
        }
        if (isPage)
        {
            if (count > 0)
                theURL += "&";
            theURL += "isPage" + "=" + "true";
        }
        return theURL;
    }

    /**
     * Makes a pepper URL from resourceId, sectionId and packageId.
     * 
     * @param resourceId
     *            an identifier to a resource
     * @param sectionId
     *            an identifier to a section
     * @param packageId
     *            an identifier to the package
     * @param isPage
     *            true if is a page
     * @return the Pepper URL
     * @throws MalformedURLException
     *             if the URL cannot be built
     */
    public static URL
            makeThePepperURL(String resourceId, String sectionId,
                    String packageId, boolean isPage)
                    throws MalformedURLException
    {
        // java.net.URL rejects a protocol that has no registered handler, so this throws
        // MalformedURLException unless a "pepper" handler is installed.
        return new URL(makePepperURL(resourceId, sectionId, packageId, isPage));
    }

    /**
     * Removes the "pepper://" in-front of nodes in the content hierarchy.
     * <P>
     * Example: pepper://cp1/resources/abc/file1 will be converted to
     * cp1/resources/abc/file1.
     * 
     * @param s
     *            the string to remove from
     * 
     * @return the string with removed value
     */
    public static String removePepperURL(String s)
    {
        if (s == null)
        {
            // null passes through unchanged, and only a leading prefix is removed.
            return s;
        }
        else if (s.startsWith(PEPPER_PROTOCOL))
        {
            return s.substring(PEPPER_PROTOCOL.length());
        }
        else
        {
            return s;
        }
    }

    /**
     * Gets the pepper url for the given path.
     * 
     * @param filePath
     *            valid path
     * 
     * @return valid protocol
     */
    public static String getPepperURL(String filePath)
    {
        // Idempotent: a path that already has the prefix is returned unchanged. filePath must be
        // non-null.
        if (filePath.startsWith(PEPPER_PROTOCOL))
        {
            return filePath;
        }
        else
        {
            return PEPPER_PROTOCOL + filePath;
        }
    }

    /**
     * Checks if a filePath starts with pepper url
     * 
     * @param filePath
     *            valid path
     * 
     * @return status
     */
    public static boolean startsWithPepperURL(String filePath)
    {
        return filePath.startsWith(PEPPER_PROTOCOL);
    }

    /**
     * Returns the appropriate "file://" URL prefix for a given file path. If
     * filePath starts with a slash, a short version like "file://" is returned.
     * Otherwise, the longer version like "file:///" is returned.
     * 
     * @param filePath
     *            valid file path
     * 
     * @return file protocol
     */
    public static String getFileURLPrefix(String filePath)
    {
        if (filePath.startsWith(File.separator))
        {
            return FILE_URL_SHORT;
        }
        else
        {
            return FILE_URL_LONG;
        }
    }

    /**
     * Returns the appropriate "jar:file://" URL prefix for a given file path.
     * If filePath starts with a slash, a short version like "jar:file://" is
     * returned. Otherwise, the longer version like "jar:file:///" is returned.
     * 
     * @param filePath
     *            valid file path
     * 
     * @return valid jar protocol
     */
    public static String getJarURLPrefix(String filePath)
    {
        if (filePath.startsWith(File.separator))
        {
            return JAR_URL_SHORT;
        }
        else
        {
            return JAR_URL_LONG;
        }
    }

    /**
     * Return a URL version of the filepath. The appropriate version of
     * getFileURLPrefix(String) is used.
     * 
     * @param filePath
     *            valid file path
     * 
     * @return file protocol
     */
    public static String getFileURL(String filePath)
    {
        if (filePath.startsWith(File.separator))
        {
            return FILE_URL_SHORT + filePath;
        }
        else
        {
            return FILE_URL_LONG + filePath;
        }
    }

    /**
     * Checks if a filePath starts with file protocol url
     * 
     * @param filePath
     *            valid file path
     * 
     * @return valid file protocol
     */
    public static boolean startsWithFileURL(String filePath)
    {
        return (filePath.startsWith(FILE_URL_LONG) || filePath
                .startsWith(FILE_URL_SHORT));
    }

    /**
     * Removes the protocol from a file path
     * 
     * @param filePath
     *            valid file path
     * 
     * @return file path without protocol
     */
    public static String removeFileURL(String filePath)
    {
        if (filePath == null)
        {
            return filePath;
        }
        else if (filePath.startsWith(FILE_URL_LONG))
        {
            return filePath.substring(FILE_URL_LONG.length());
        }
        else if (filePath.startsWith(FILE_URL_SHORT))
        {
            return filePath.substring(FILE_URL_SHORT.length());
        }
        else
        {
            return filePath;
        }
    }

    // per-platform arrays of user directories:
    // the first element is the home directory (null means the user.home
    // property); the others are appended to the home directory.
    private static String[] WIN_DIRS;

    private static String[] MAC_DIRS;

    private static String[] LINUX_DIRS;

    private static String[] PAD_DIRS;

    /**
     * Indexes into the per-platform arrays returned by getDirs(), in this order.
     */
    public static final int HOME = 0;

    public static final int PICTURES = 1;

    public static final int MUSIC = 2;

    public static final int VIDEO = 3;

    public static final int DOWNLOADS = 4;

    /**
     * Gets the default user directory for the given type.
     * 
     * @param type
     *            Directory Type HOME, PICTURES
     * 
     * 
     * @return file for the requested dir
     */
    public static String getDefaultUserDirectory(int type)
    {
        // The bound is the WIN_DIRS length (5), so only HOME to DOWNLOADS resolve and larger types
        // give "" on every platform; the extra pad entries are reachable only through getDirs().
        // This needs populateDirectoryNames() to have run, and getDirs() returns null when no
        // platform flag is set.
        if (type >= WIN_DIRS.length)
            return "";
        String[] dirs = getDirs();
        // get the home dir
        String dir = null;
        if (dirs[0] != null)
            dir = dirs[0];
        else
            dir = System.getProperty("user.home");

        if (type == HOME)
            return dir;

        // Catalog names are appended without a separator, so they must carry their own. Example:
        // home "/opt" plus "/Pictures" gives "/opt/Pictures".
        return dir + dirs[type];
    }

    public static void populateDirectoryNames(MessageCatalog messageCatalog)
    {
        // Element order must follow HOME, PICTURES, MUSIC, VIDEO, DOWNLOADS. A null first element
        // means getDefaultUserDirectory() falls back to user.home.
        WIN_DIRS =
                new String[]
                {
                        null,
                        messageCatalog.getString(WINDOWS_PICTURES_KEY),
                        messageCatalog.getString(WINDOWS_MUSIC_KEY),
                        messageCatalog.getString(WINDOWS_MOVIES_KEY),
                        messageCatalog.getString(WINDOWS_DOWNLOADS_KEY) };
        MAC_DIRS =
                new String[]
                {
                        null,
                        messageCatalog.getString(MAC_PICTURES_KEY),
                        messageCatalog.getString(MAC_MUSIC_KEY),
                        messageCatalog.getString(MAC_MOVIES_KEY),
                        messageCatalog.getString(MAC_DOWNLOADS_KEY) };
        LINUX_DIRS =
                new String[]
                {
                        null,
                        messageCatalog.getString(LINUX_PICTURES_KEY),
                        messageCatalog.getString(LINUX_MUSIC_KEY),
                        messageCatalog.getString(LINUX_MOVIES_KEY),
                        messageCatalog.getString(LINUX_DOWNLOADS_KEY) };
        // The pad uses the fixed PAD_HOME instead of user.home, and adds the card, USB and DropBox
        // roots at indexes 5 to 7.
        PAD_DIRS =
                new String[]
                {
                        PAD_HOME,
                        messageCatalog.getString(PAD_PICTURES_KEY),
                        messageCatalog.getString(PAD_MUSIC_KEY),
                        messageCatalog.getString(PAD_MOVIES_KEY),
                        messageCatalog.getString(PAD_DOWNLOADS_KEY),
                        PAD_CARD, PAD_USB, PAD_DROPBOX };
    }

    public static String[] getDirs()
    {
        String[] dirs = null;
        // The pad is checked first, so a pad, real or forced by property, uses PAD_DIRS whatever
        // the OS.
        if (isPadOS())
            dirs = PAD_DIRS;
        else if (isWindows())
            dirs = WIN_DIRS;
        else if (isMacOS())
            dirs = MAC_DIRS;
        else if (isLinuxOS())
            dirs = LINUX_DIRS;
        return dirs;
    }
}
