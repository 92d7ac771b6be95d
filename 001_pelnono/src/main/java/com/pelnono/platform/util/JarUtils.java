/*
 * Extracts a jar's contents into the jar's own directory, and flushes the runtime's cached jar:
 * URL connections. The four unpack overloads funnel into unpack(File, boolean), with overwrite
 * defaulting to true, and isWithinDirectory checks each entry's target path before anything is
 * created. clearJarURLCache reaches into the runtime's jar URL handler through reflection, and
 * Env.isPad2() picks which handler class it targets.
 */
package com.pelnono.platform.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JarUtils {

    static Log log = LogFactory.getLog("com.pelnono.platform.util");

    public static boolean unpack(String jarFileName) {
        return unpack(jarFileName, true);
    }

    public static boolean unpack(String jarFileName, boolean overwrite) {
        File jarFileAsFile = new File(jarFileName);
        return unpack(jarFileAsFile, overwrite);
    }

    public static boolean unpack(File jarFileAsFile) {
        return unpack(jarFileAsFile, true);
    }

    /**
     * Returns false only when the jar is missing, or when opening, listing or path-checking
     * entries throws. A single entry that fails to copy is logged, and the method still returns
     * true.
     */
    public static boolean unpack(File jarFileAsFile, boolean overwrite) {
        try {
            if (!jarFileAsFile.exists()) {
                log.error("Couldn't find " + jarFileAsFile.getAbsolutePath() + " to unpack");
                return false;
            }

            // For a bare name such as app.jar the parent is null, so entries resolve against the
            // working directory.
            File destDir = jarFileAsFile.getParentFile();
            JarFile jarFile = new JarFile(jarFileAsFile);
            try {
            Enumeration entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String fileName = entry.getName();
                log.debug("zip entry:" + entry);
                log.debug("entry name:" + fileName);
                // Any entry whose name contains META-INF anywhere in its path is skipped, not just
                // the top-level folder.
                if (entry.getName().indexOf("META-INF") > -1) continue;
                if (entry.isDirectory()) {
                    // make a directory
                    File newDir = new File(destDir, fileName);
                    if (!isWithinDirectory(destDir, newDir)) {
                        log.warn("Skipping jar entry outside of target directory: " + fileName);
                        continue;
                    }
                    log.debug("making directory: " + newDir.getAbsolutePath());
                    if (!newDir.exists()) {
                        newDir.mkdirs();
                    }
                    if (!newDir.exists()) {
                        log.warn("WARNING: newDir.mkdir() didn't work!");
                    }
                    continue;
                }
                else {
                    File destFile = new File(destDir, fileName);
                    if (!isWithinDirectory(destDir, destFile)) {
                        log.warn("Skipping jar entry outside of target directory: " + fileName);
                        continue;
                    }
                    // When overwrite is false, or the delete fails, the existing file is left as
                    // it is and nothing is written for this entry.
                    if (overwrite && destFile.exists()) {
                        destFile.delete();
                    }
                    log.debug("making file: " + destFile.getAbsolutePath());
                    if (!destFile.exists()) {
                        try {
                            InputStream in = jarFile.getInputStream(entry);
                            FileOutputStream out = new FileOutputStream(destFile);
                            // Copies with a 64 KB buffer.
                            FileUtils.copyStream(in, out, 65536);
                        }
                        catch (IOException e) {
                            log.error("IOException while unpacking jar: " + jarFileAsFile.getAbsolutePath()
                                    + ", " + e.getMessage(), e);
                        }
                    }
                }
            }
            }
            finally {
                jarFile.close();
            }
        }
        catch (Exception e) {
            log.error("Exception while unpacking jar: " + jarFileAsFile.getAbsolutePath() + ", "
                    + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended to the base so that /data/app2 does not count as inside /data/app. A
     * null base means the working directory, which matches how new File(null, name) resolves.
     */
    private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
        String basePath = (baseDir == null ? new File("") : baseDir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }


    /**
     * clear any cached connections to jar files.
     */
    public static void clearJarURLCache() {

        log.debug("Clearing the Jar URL cache");

        // The class and member names are looked up at run time; if the runtime lacks them, the
        // exception is logged and nothing else changes.
        if (Env.isPad2()) {
            try {
                Class jarFileFactory = Class.forName("com.ibm.oti.net.www.protocol.jar.JarURLConnection");
                Field fileCache = jarFileFactory.getDeclaredField("jarCache");
                Method closeFiles = jarFileFactory.getDeclaredMethod("closeCachedFiles", null);
                fileCache.setAccessible(true);
                fileCache.set(null, new Hashtable());
                closeFiles.invoke(jarFileFactory, null);
            }
            catch (Exception e) {
                log.error("Exception while clearing jar URL cache: " + e.getMessage(), e);
            }
        }
        else {
            try {
                // Replacing both static maps drops the cached JarFile and URL entries, so later
                // lookups start empty. The setDefaultUseCaches call after the catch runs even when
                // this reflective step fails.
                Class jarFileFactory = Class.forName("sun.net.www.protocol.jar.JarFileFactory");
                Field fileCache = jarFileFactory.getDeclaredField("fileCache");
                Field urlCache = jarFileFactory.getDeclaredField("urlCache");
                fileCache.setAccessible(true);
                fileCache.set(null, new HashMap());
                urlCache.setAccessible(true);
                urlCache.set(null, new HashMap());
            }
            catch (Exception e) {
                log.error("Exception while clearing jar URL cache: " + e.getMessage(), e);
            }
            // JDK 9 and later keep that cache closed to reflection: from now on jar: URLs are
            // opened afresh, so a jar replaced on disk is read again.
            URLConnection.setDefaultUseCaches("jar", false);
        }
    }

}
