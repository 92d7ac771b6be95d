package com.pelnono.platform.program;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class can be used to collect all of the Skin information available.
 * 
 */
public class SkinInfo {
    // //////////////////////////////////////////////////////////////////////
    // //
    // Static Data Members //
    // //////////////////////////////////////////////////////////////////////

    static Log log = LogFactory.getLog("com.pelnono.platform.program");


    // //////////////////////////////////////////////////////////////////////
    // //
    // Instance Data Members //
    // //////////////////////////////////////////////////////////////////////

    private String name         = null;
    /**
     * Non-design mode sets this to the "jar:file:" URL of the jar that held the skin. Design mode
     * always sets the program's package root URL.
     */
    private URL    jarFileURL   = null;
    private String jarFileName  = null;

    /**
     * The slashes on both ends matter because jar entry names are matched by substring. A jar
     * entry named "skins/a/" at the jar root does not contain "/skins/", so skins must sit under a
     * parent folder, as in "design/skins/a/".
     */
    public static final String SKINS_FOLDER = "/skins/";
    

    // //////////////////////////////////////////////////////////////////////
    // //
    // Constructor(s) //
    // //////////////////////////////////////////////////////////////////////

    /**
     * Constructs a new <code>SkinInfo</code>.
     */
    public SkinInfo(String name, String jarFileName, URL jarFileURL) {
        this.name = name;
        this.jarFileName = jarFileName;
        this.jarFileURL = jarFileURL;
    }


    // //////////////////////////////////////////////////////////////////////
    // //
    // Instance Methods //
    // //////////////////////////////////////////////////////////////////////

    /**
     * Returns value of name.
     * 
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns value of jarFileURL.
     * 
     * @return the jarFileURL.
     */
    public URL getJarFileURL() {
        return jarFileURL;
    }

    /**
     * Return the jar file name, relative to the base dir.
     * 
     * @return the jarFileName.
     */
    public String getJarFileName() {
        return jarFileName;
    }

    /**
     * Returns the skin name.
     * 
     * @return the skin name
     */
    public String toString() {
        return getName();
    }

    /**
     * Looks up the skin name in the installed skin packages, either in their
     * main jar file or as individual skin pack jar files, and returns the URL
     * of the jar file that holds it.
     * 
     * @param program
     *            The PepperJam program requesting the URL of a skin (or design)
     *            file. This is needed so we can get paths
     * @param pSkin
     *            the skin name to get the URL for
     * 
     * @return Return the URL for the jar file that contains the skin/design for
     *         the given skin name
     */
    public static URL getJarURL(AbstractPepperProgram program, String pSkin) {
        // This rescans the disk on every call. An unknown skin name makes findSkinInfo return
        // null, and this method then returns null.
        Vector skinInfoList = SkinInfo.readSkinInfo(program);
        SkinInfo skinInfo = findSkinInfo(skinInfoList, pSkin);
        if (skinInfo == null) {
            return null;
        }
        return skinInfo.getJarFileURL();
    }

    /**
     * Find the entry in the skinInfoList for the given skin
     * 
     * @param skinInfoList
     *            the SkinInfo objects to search
     * @param pSkin
     *            the skin name to look for
     * @return the matching SkinInfo, or null if none was found
     */
    public static SkinInfo findSkinInfo(Vector skinInfoList, String pSkin) {
        // The search is linear and case-sensitive, and the first match wins. readSkinInfo adds
        // design.zip skins before skinpack skins, so a name found in both resolves to design.zip.
        int size = skinInfoList.size();
        SkinInfo skinInfo = null;
        for (int i = 0; i < size; i++) {
            skinInfo = (SkinInfo) skinInfoList.get(i);
            if (skinInfo.getName().equals(pSkin)) {
                return skinInfo;
            }
        }
        log.warn(new StringBuffer().append(
                "Couldn't find skinInfo for skin:").append(pSkin).toString());
        return null;
    }

    /**
     * Returns a Vector of SkinInfo objects found for this design.zip file.
     * 
     * @param program
     *            the application which provides the design directory and the design.zip file.
     * @return info about all available skins.
     */
    public static Vector readSkinInfo(AbstractPepperProgram program) {
        // This uses the default "/skins/" directory.
        return readSkinInfo(program, SKINS_FOLDER);
    }
    
    /**
     * Returns a Vector of SkinInfo objects found for this design.zip file.
     * 
     * @param program
     *            the application which provides the design directory and the design.zip file.
     * @param dirToRead
     *            the directory path to read skin info from, should be in the format "/skins/"
     * @return info about available skins in the directory provided.
     */
    public static Vector readSkinInfo(AbstractPepperProgram program, String dirToRead) {
        
        // this is the list we will return
        Vector skinInfoVector = new Vector();

        // dir/file name constants
        String jarFileName = new StringBuffer().append(program.getBaseDirPath()).append(
                "design.zip").toString();

        // if in design mode, the skins are read from the design dir
        // instead of from the jar files
        if ( AbstractPepperProgram.isDesignMode() ) {
            // For example, base dir "/app/" and "/skins/" give "/app/design//skins/".
            File skinDir = new File(new StringBuffer().append(program.getBaseDirPath()).append("design/").append(dirToRead).toString());
            if ( skinDir.exists() && skinDir.isDirectory() ) {
                File[] files = skinDir.listFiles();
                File file = null;
                String name = null;
                for (int i = 0; i < files.length; i++) {
                    file = files[i];
                    // only add directories
                    if ( file.isDirectory() ) {
                        name = file.getName();
                        log.debug(new StringBuffer().append(
                                "adding skin: ").append(name)
                                .toString());

                        // look for any skin packs installed by looking for
                        // one that
                        // starts with skinpack- and is terminated by the skin
                        // name
                        File zipFile = findZipFile(program.getBaseDirPath(), name);

                        // because we're in design mode, if there's no zip
                        // file, use the default design.zip
                        if ( zipFile == null ) {
                            skinInfoVector.add(new SkinInfo(name, "design.zip", program.makePackageRootURL()));
                        }
                        else {
                            skinInfoVector.add(new SkinInfo(name, zipFile.getName(), program.makePackageRootURL()));
                        }
                    }
                }
            }
        }
        // otherwise look through the jar(s)
        else {
            // Any exception here is logged, and the skins collected so far are returned. A failure
            // in one skinpack jar is logged and drops only that jar.
            try {

                // read skins in default design.zip
                skinInfoVector.addAll(readSkinsFromJar(new File(jarFileName), dirToRead));

                // now read skins from installed skin pack jars
                File baseDir = new File(program.getBaseDirPath());

                File[] baseDirFiles = baseDir.listFiles();
                for (int i = 0; i < baseDirFiles.length; i++) {
                    // just want the files that start with skinpack-
                    if ( (!baseDirFiles[i].isDirectory())
                            && (baseDirFiles[i].getName().startsWith("skinpack-")) ) {
                        File jarFile = baseDirFiles[i];
                        try {
                            skinInfoVector.addAll(readSkinsFromJar(jarFile, dirToRead));
                        }
                        catch (Exception e) {
                            log.error("Couldn't get skin names from " + jarFile.getName(), e);
                        }
                    }
                }
            }
            catch (Exception e) {
                log.error("Couldn't get skin names", e);
            }
        }
        return skinInfoVector;
    }

    /**
     * look through the installed packages for a zip file installed for
     * this skin
     * 
     * @param startingDir
     *            top most dir to look for packages in
     * @param skinName
     *            the name of the skin to find
     * 
     * @return the file that was found or null if there was no zip file
     */
    private static File findZipFile(String startingDir, String skinName) {

        File baseDir = new File(startingDir);
        File[] baseDirFiles = baseDir.listFiles();
        // create the file reference here so we don't have to
        // keep rebuilding in the loop
        File theFile = null;
        // Matching is by suffix on skinName + ".zip", and the first file in listing order is
        // returned.
        for (int i = 0; i < baseDirFiles.length; i++) {
            // we want only the files that start with skinpack- and
            // end with skinName.zip
            theFile = baseDirFiles[i];
            if ( ((!theFile.isDirectory()) && (theFile.getName()
                    .startsWith("skinpack-")))
                    && (theFile.getName().endsWith(new StringBuffer().append(skinName).append(".zip").toString())) ) {
                return theFile;
            }
        }
        return null;
    }

    /**
     * Reads all the available skin names from a given JAR File.
     * 
     * @param jarFile
     *            the jar file to read from
     * @param dir
     *            the dir path to read skins from, should be in the format "/skins/"
     * 
     * @return ArrayList of design names found in this jar file
     * @throws IOException
     */
    private static ArrayList readSkinsFromJar(File jarFile, String dir) throws IOException {
        log.debug(new StringBuffer().append(
                "Reading skins from jar: ").append(jarFile)
                .toString());
        // create the list for this jar
        ArrayList skinInfoList = new ArrayList();

        // make sure jar file exists
        if ( !jarFile.exists() ) {
            log.error(new StringBuffer().append(
                    "Couldn't find ").append(jarFile.getName()).append(
                    " looking for skins").toString());
            return skinInfoList;
        }

        // get the URL and name for the design jar file
        URL jarFileURL = new URL(new StringBuffer().append("jar:file:///")
                .append(jarFile.getAbsolutePath()).append("!/").toString());
        String jarFileName = jarFile.getName();

        JarFile theJar = new JarFile(jarFile);
        try {
        Enumeration enumeration = theJar.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) enumeration.nextElement();

            // we need to first find the skins designs folder
            log.debug(new StringBuffer().append("zip entry:").append(
                    entry).toString());

            // assumes this relies on folders being at the beginning of the
            // jar; if they are not, however, this may not add the skin
            if ( entry.getName().toLowerCase().indexOf(dir) > -1 ) {
                if ( entry.isDirectory() ) {
                    log.debug("found skin folder");

                    // found the top level skins folder, so keep going
                    // until we are no longer in the skins folder, keep
                    // adding all the folder names to the skins array
                    while (enumeration.hasMoreElements()) {
                        entry = (ZipEntry) enumeration.nextElement();
                        String path = entry.getName();

                        // see if still in skins folder
                        if ( path.indexOf(dir) > -1 && entry.isDirectory() ) {
                            // For example, path "design/skins/baseburnin/" with dir "/skins/"
                            // gives start 6 + 7 = 13. The substring from 13 up to the end, minus
                            // the trailing "/", is "baseburnin".
                            int start = path.indexOf(dir)
                                    + dir.length();
                            String name = path.substring(start, path.length() - 1);

                            // not interested in folders in the skin folder
                            // themselves since that should just be images
                            if ( name.indexOf("/") == -1 ) {
                                log.debug(new StringBuffer().append(
                                        "adding skin: ").append(name)
                                        .toString());

                                // create a new skinInfo with the the name,
                                // the jar file name and the URL to the jar
                                // file
                                skinInfoList.add(new SkinInfo(name,
                                        jarFileName, jarFileURL));
                            }
                        }
                        else {
                            // The first entry that is a file or lies outside dir ends the whole
                            // method. This includes a file inside a skin folder. So the jar must
                            // list every skin directory before any file beneath them.
                            return skinInfoList;
                        }
                    }
                }
            }

            // skip all entries that are not in skins directory or not a
            // directory
        }
        return skinInfoList;
        } finally {
            theJar.close();
        }
    }

}
