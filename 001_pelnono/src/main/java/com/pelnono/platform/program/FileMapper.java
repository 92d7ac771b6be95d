package com.pelnono.platform.program;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Maps generic paths to the current platform's paths and back. A generic path uses '/', starts
 * with a mapping key and may hold USERHOME. The tables come from the mapping file plus the
 * built-in drive keys D_DRIVE to Z_DRIVE.
 */
public class FileMapper {
    
    static Log log = LogFactory.getLog("com.pelnono.platform.program");
    
    public final static String MUSIC_KEY = "Music";
    public final static String PHOTO_KEY = "Pictures";
    public final static String VIDEO_KEY = "Videos";
    public final static String MAC_OS = "mac";
    public final static String WIN_OS = "windows";
    public final static String PAD_OS = "pad";
    public final static String LINUX_OS = "linux";
    public final static String EXTERNAL = "EXTERNAL";
    private static final String COMMON_ATTR = "common";
    private static final String DEFAULT_ATTR = "default";
    private static final String MAPPING_EL = "mapping";
    private static final String ROOT_EL = "fileMappings";
    private static final String MAPPING_FILE = "resources/FileMappings.xml";
    private static final String GENERIC_USER_HOME = "USERHOME";
    private static final String GENERIC_ROOT = "ROOT";
    private static final String DRIVE_SUFFIX = "_DRIVE";
    /**
     * Static and set again by every constructor: "/opt" on the pad OS, otherwise the user.home
     * property. Replacements touch only its first occurrence in a path.
     */
    private static String PLATFORM_USER_HOME;
    /**
     * Every generic key that a path may start with, including the built-in drive keys.
     */
    private Set allKeys = new HashSet();
    private Hashtable macToXML = new Hashtable();
    private Hashtable padToXML = new Hashtable();
    private Hashtable winToXML = new Hashtable();
    private Hashtable linuxToXML = new Hashtable();
    private Hashtable xmlToMac = new Hashtable();
    private Hashtable xmlToPad = new Hashtable();
    private Hashtable xmlToWin = new Hashtable();
    private Hashtable xmlToLinux = new Hashtable();
    /**
     * Maps a generic key to the key tried when its own location doesn't exist. Drive keys fall
     * back to ROOT. The "default" platform name also returns this table.
     */
    private Hashtable xmlToDefault = new Hashtable();
    private static FileMapper mapper;
    /**
     * Static, so once a provider is set it stays in force for every later instance.
     */
    private static FileProvider testClass;
    
    static interface FileProvider {
        File getFile(String path) ;
    }
    
    // Private constructor to ensure that only a single instance is used
    private FileMapper() {
        this(null);
    }
    
    // Private constructor to ensure that only a single instance is used
    private FileMapper(FileProvider testClass) {
        
        if (testClass != null) {
            // A null provider leaves any provider already set in place.
            this.testClass = testClass;
        }
        if (Env.isPadOS()) {
            PLATFORM_USER_HOME = "/opt";
        } else {
            PLATFORM_USER_HOME = System.getProperty("user.home");
        }
        // Runs before load so that a mapping-file entry with the same key or drive letter
        // overwrites the built-in drive mapping.
        addWindowsDriveMappings();
        String pepperHome = ClientManager.getInstance().getPepperHome();
        File mappingFile = new File(pepperHome, MAPPING_FILE);
        // Returns null when the resource can't be read or parsed. load then returns and only the
        // drive mappings remain.
        Document doc = extractMappingFile(MAPPING_FILE, mappingFile);
        if (mappingFile.exists()) {
            try {
                load(doc);
            } catch (IOException e) {
                log.error("Couldn't load file mapping table", e);
            } catch (JDOMException e) {
                log.error("Couldn't load file mapping table", e);
            }
        } else {
            log.error("Couldn't load file mapping table");
        }
    }
    
    /** 
     * Accesses the singleton instance of the
     * FileMapper class.
     * 
     * @return FileMapper the instance.
     */
    public static synchronized FileMapper getInstance() {
        // Created lazily on first use. The first caller decides how it is built.
        if (mapper == null) {
            mapper = new FileMapper();
        }
        return mapper;
    }
    
    /** 
     * Accesses the singleton instance of the
     * FileMapper class.
     * 
     * @return FileMapper the instance.
     */
    static FileMapper getInstanceForTest(FileProvider testClass) {
        // If an instance already exists, it is returned and the provider is ignored.
        if (mapper == null) {
            mapper = new FileMapper(testClass);
        }
        return mapper;
    }
    
    /**
     * Generic filepath to platform-specific path.
     * <P>
     * A generic path is a representation that is the same on all platforms:<ul>
     * <li>paths contain a forward-slash '/' delimiter</li>
     * <li>paths begin with a mapping key from the mapping file (for example
     * MUSIC_KEY, PHOTO_KEY, VIDEO_KEY or a drive key such as D_DRIVE)</li>
     * <li>USERHOME stands for the user's home directory</li>
     * </ul>
     * If the mapping file contains a platform-specific mapping of the
     * form: musek -&gt; /users/someone/Music then
     * this method will return
     * /users/someone/Music/Atlanta/populuspositio.mp3
     * for the path value
     * musek/Atlanta/populuspositio.mp3
     *
     * @param path
     *            path to be converted to platform specific convention
     * @return the platform-specific representation
     */
    public synchronized String genericToPlatform(String path) {
        String platform = getCurrentPlatform();
        return genericToPlatform(path, platform);
    }
    
    
    
    /**
     * Chooses the longest key the path starts with. With keys "Music" and "Music/Live", the path
     * "Music/Live/a.mp3" uses "Music/Live". When no key matches, the path comes back with only
     * slashes and USERHOME converted.
     */
    protected String genericToPlatform(String path, String platform) {
        // Lets Windows-style input match the '/'-based keys.
        path = path.replace('\\', '/'); // convert to use generic
        String key = "";
        Iterator keyIter = allKeys.iterator();
        while (keyIter.hasNext()) {
            String candidate = (String) keyIter.next();
            if (path.startsWith(candidate)) {
                if (candidate.length() > key.length()) {
                    key = candidate;
                }
            }
        }
        if (key.equals("")) {
            if (path.indexOf(GENERIC_USER_HOME) == -1) {
                log.error("Couldn't find " + platform + " mapping key for path: " + path
                            + ". Mapping file may be missing an entry");
            }
        } else {
            path = genericToPlatform(key, path, platform, false);
        }
        path = StringUtils.replaceFirst(path, GENERIC_USER_HOME, PLATFORM_USER_HOME);
        return path;
    }
    
    /**
     * Generic filepath to platform-specific path - in preparation for writing to that path.
     * <P>
     * This is the same as for genericToPlatform except that the following
     * additional steps are also applied:<ul>
     * <li> If the mapped location of the key doesn't exist and its default is used,
     * the default directory structure is created</li>
     * <li> The result uses the platform's separator character</li>
     * </ul>
     *
     * @param path
     *            path to be converted to platform specific convention
     * @return the platform-specific representation
     */
    public synchronized String genericToPlatformForWrite(String path) {
        String platform = getCurrentPlatform();
        return genericToPlatformForWrite(path, platform);
    }
    
    /**
     * Resolves the key on its own rather than the whole path. The existence check and any mkdirs
     * then act on the mapped directory, not on the file. For "Music/a.mp3", only the Music
     * location is tested or created. The result uses the platform's separator.
     */
    protected String genericToPlatformForWrite(String path, String platform) {
        path = path.replace('\\', '/'); // convert to use generic
        String key = "";
        Iterator keyIter = allKeys.iterator();
        while (keyIter.hasNext()) {
            String candidate = (String) keyIter.next();
            if (path.startsWith(candidate)) {
                if (candidate.length() > key.length()) {
                    key = candidate;
                }
            }
        }
        if (!key.equals("")) {
            String replaceVal = genericToPlatform(key, key, platform, true);
            path = StringUtils.replaceFirst(path, key, replaceVal);
        }
        path = StringUtils.replaceFirst(path, GENERIC_USER_HOME, PLATFORM_USER_HOME);
        path = path.replace('/', getPlatformSeparatorChar(platform));
        return path;
    }
    
    /**
     * Returns the path unchanged when no replacement value is found.
     */
    protected String genericToPlatform(String key, String path, String platform,
            boolean createDefaultDirs) {
        // have a mapping key - translate to platform-specific directory
        Hashtable table = getGenericToPlatformMapping(platform);
        String value = (String) table.get(key);
        if (log.isDebugEnabled()) {
            log.debug("genericToPlatform: " + "key=" + key + ", path=" + path + ", platform="
                    + platform + ", createDefaultDirs=" + createDefaultDirs);
        }
        String replacementVal = getReplacementValue(key, value, key, path, table,
                false, createDefaultDirs);
        if (replacementVal != null) {
            path = StringUtils.replaceFirst(path, key, replacementVal);
        }
        return path;
    }
    
    /**
     * 
     * @param valueIsDefaultForKey indicates that the value passed in is the same as the location
     *                             of the default set for the specified key
     * @param createDefaultDirs if the initial key's replacement value doesn't exist, then the default key's value
     *                          will be used at the specified location and the directory structure will be created if 
     *                          createDefaultDirs is true
     * @return the replacement value for the key, or null if none was found
     */
    protected String getReplacementValue(String key, String value, String origKey, String path, Hashtable table,
    		boolean valueIsDefaultForKey, boolean createDefaultDirs) {
        if (log.isDebugEnabled()) {
            log.debug("entering getReplacementValue with key=" + key + ", value=" + value + ", origKey=" + origKey + ", path=" + path +
            		", table=" + table + ", valueIsDefaultforKey=" + valueIsDefaultForKey + ", createDefaultDirs=" + createDefaultDirs);
        }
        String ret = null;
        if (value == null) {
            // value will be set to default if there is one
        	if (!valueIsDefaultForKey) {
        		String defaultKey = (String) xmlToDefault.get(key);
        		if (defaultKey != null && !defaultKey.equals("")) {
        			// try the default
                    value = (String) table.get(defaultKey);
                    ret = getReplacementValue(defaultKey, value, origKey, path, table, true, createDefaultDirs);
        		}
        	}
        } else {
        	String testPath = StringUtils.replaceFirst(path, origKey, value);
            testPath = StringUtils.replaceFirst(testPath, GENERIC_USER_HOME, PLATFORM_USER_HOME);
            // An empty value that yields an empty path is accepted without an existence check.
            if (testPath.equals("")) {
                return "";
            }
            // does the directory structure exist?
            File testFile = getFile(testPath);
            if (testFile.exists()) {
        		ret = value;
            } else {
                // Only a default location may be created, and only for write requests. Plain reads
                // fall through to the next default or to null.
                if (valueIsDefaultForKey && createDefaultDirs) {
                    testFile.mkdirs();
                    ret = value;
                } else {
                    // try the default
                    String defaultKey = (String) xmlToDefault.get(key);
                    if (defaultKey != null) {
                        value = (String) table.get(defaultKey);
                        ret = getReplacementValue(defaultKey, value, origKey, path, table, true, createDefaultDirs);
                    }
                }
            }
        } 
        return ret;
    }
    
    /**
     * Platform-specific path to generic representation.
     * <P>
     * Converts a path value of this platform to the generic convention.
     * @param path the path to be converted to generic convention
     * @return the generic representation
     */
    public synchronized String platformToGeneric(String path) {
        String platform = getCurrentPlatform();
        return platformToGeneric(path, platform);
    }
    
    /**
     * USERHOME is substituted before backslashes become '/'. A Windows home path still holds
     * backslashes at that point and would no longer match afterwards.
     */
    protected String platformToGeneric(String path, String platform) {
        Hashtable table = getPlatformToGenericMapping(platform);
        
        path = StringUtils.replaceFirst(path, PLATFORM_USER_HOME, GENERIC_USER_HOME);
        boolean mappedToHome = path.indexOf(GENERIC_USER_HOME) > -1;
        
        path = path.replace('\\', '/'); // convert to use generic

        String key = "";
        Set entries = table.entrySet();
        Iterator entryIter = entries.iterator();
        while (entryIter.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIter.next();
            String candidate = (String) entry.getKey();
            // the candidate may occur anywhere in the path, not only at its start
            if (path.indexOf(candidate) > -1) {
                if (candidate.length() > key.length()) {
                    key = candidate;
                }
            }
        }
        
        if (key.equals("")) {
            if (!mappedToHome) {
                log.debug("using an external drive " + path + " on platform=" + platform);
                // using an external drive - the path is prefixed
                // with the generic identifier ROOT
                path = GENERIC_ROOT + path;
            }
        } else {
            String val = (String) table.get(key);
            path = StringUtils.replaceFirst(path, key, val);
        }
        path = path.replace('\\', '/');
        return path;
    }
    
    /**
     * Loads the mapping information from the XML Document
     *
     * @throws IOException
     * @throws JDOMException
     */
    private void load(Document doc) throws IOException, JDOMException {
        // A null document leaves the tables as they are.
        if (doc == null) {
            return;
        }
        Element root = doc.getRootElement();
        if (!root.getName().equals(ROOT_EL)) {
            log.error("Not a valid mapping file");
            return;
        }
        List entries = root.getChildren(MAPPING_EL);
        if (entries != null) {
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                Element entryEl = (Element) iter.next();
                if (entryEl != null) {
                    // Each platform attribute is named after its platform constant ("mac",
                    // "windows", "pad", "linux"). When two entries share a platform value, the
                    // later entry wins in the reverse table.
                    String common = entryEl.getAttributeValue(COMMON_ATTR);
                    if (common == null) {
                        log.error("mapping entry has no common attribute");
                        continue;
                    }
                    allKeys.add(common);
                    String defaultVal = entryEl.getAttributeValue(DEFAULT_ATTR);
                    if (defaultVal != null) {
                        xmlToDefault.put(common, defaultVal);
                    }
                    String mac = entryEl.getAttributeValue(MAC_OS);
                    if (mac != null) {
                        macToXML.put(mac, common);
                        xmlToMac.put(common, mac);
                    }
                    String win = entryEl.getAttributeValue(WIN_OS);
                    if (win != null) {
                        winToXML.put(win, common);
                        xmlToWin.put(common, win);
                    }
                    String pad = entryEl.getAttributeValue(PAD_OS);
                    if (pad != null) {
                        padToXML.put(pad, common);
                        xmlToPad.put(common, pad);
                    }
                    String linux = entryEl.getAttributeValue(LINUX_OS);
                    if (linux != null) {
                        linuxToXML.put(linux, common);
                        xmlToLinux.put(common, linux);
                    }
                } else {
                    log.error("read null entry from mapping file");
                }
            }
        }
    }
    
    /**
     * The first matching check wins. "Unknown" selects empty tables, so no key is ever mapped.
     */
    private String getCurrentPlatform() {
        String platform = null;
        if (Env.isMacOS()) {
            platform = MAC_OS;
        } else if (Env.isWindows()) {
            platform = WIN_OS;
        } else if (Env.isPadOS()) {
            platform = PAD_OS;
        } else if (Env.isLinuxOS()) {
            platform = LINUX_OS;
        } else {
            platform = "Unknown";
        }
        return platform;
    }
    
    private Hashtable getGenericToPlatformMapping(String platform) {
        Hashtable table = null;
        if (platform.equals(MAC_OS)) {
            table = xmlToMac;
        } else if (platform.equals(WIN_OS)) {
            table = xmlToWin;
        } else if (platform.equals(PAD_OS)) {
            table = xmlToPad;
        } else if (platform.equals(LINUX_OS)) {
            table = xmlToLinux;
        } else if (platform.equals(DEFAULT_ATTR)) {
            table = xmlToDefault;
        } else {
            table = new Hashtable();
        }
        return table;
    }
    
    private Hashtable getPlatformToGenericMapping(String platform) {
        Hashtable table = null;
        if (platform.equals(MAC_OS)) {
            table = macToXML;
        } else if (platform.equals(WIN_OS)) {
            table = winToXML;
        } else if (platform.equals(PAD_OS)) {
            table = padToXML;
        } else if (platform.equals(LINUX_OS)) {
            table = linuxToXML;
        } else {
            table = new Hashtable();
        }
        return table;
    }
    
    /**
     * Only Windows uses a backslash.
     */
    private char getPlatformSeparatorChar(String platform) {
        if (platform.equals(MAC_OS)) {
            return '/';
        } else if (platform.equals(WIN_OS)) {
            return '\\';
        } else if (platform.equals(PAD_OS)) {
            return '/';
        } else if (platform.equals(LINUX_OS)) {
            return '/';
        } else {
            return '/';
        }
    }
    
    /**
     * Always overwrites dest with the bundled resource. Edits made to the copy on disk are
     * replaced each time the mapper is constructed. Returns null after any I/O or parse error.
     */
    private Document extractMappingFile(String src, File dest) {
        if (dest == null) {
            throw new IllegalArgumentException("Dest must not be null");
        }
        try {
            if (!dest.exists()) {
                File parent = dest.getParentFile();
                parent.mkdirs();                
                dest.createNewFile();
            }
            URL url = null;
            // With a test provider, the resource is read through this class's own class loader.
            if (testClass != null) {
                url = this.getClass().getClassLoader().getResource(src);
            } else {
                url = AbstractPepperProgram.getCommonResource(this.getClass().getClassLoader(), src);
            }
            Document doc = JDOMUtils.parse(url);
            JDOMUtils.saveDocument(doc, dest);
            return doc;
        } catch (IOException e) {
            log.error("Error loading file (src: " + src + ", dest: " + dest + ")", e);
            return null;
        } catch (JDOMException e) {
            log.error("Error loading file (src: " + src + ", dest: " + dest + ")", e);
            return null;
        }
    }
    
    /**
     * Covers D to Z, 23 letters; A to C are skipped. For example, E_DRIVE maps to "E:" and back,
     * and falls back to ROOT.
     */
    private void addWindowsDriveMappings() {
        String common = null;
        String driveSpec = null;
        for (char c='D'; c<='Z'; c++) {
            common = c + "_DRIVE";
            driveSpec = c + ":";
            allKeys.add(common);
            xmlToDefault.put(common, GENERIC_ROOT);
            winToXML.put(driveSpec, common);
            xmlToWin.put(common, driveSpec);
        }
    }
    
    // use only for tests
    void setPlatformUserHome(String userHome) {
        // Changes the static home path for every caller from now on.
        PLATFORM_USER_HOME = userHome;
    }
    
    /**
     * Lets tests replace the file-system existence checks.
     */
    File getFile(String pathname) {
        if (testClass != null) {
            return testClass.getFile(pathname);
        } else {
            return new File(pathname);
        }     
    }
}
