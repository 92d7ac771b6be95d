package com.pelnono.platform.sharing;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.ProgressListener;
import com.pelnono.platform.util.TigerPipedInputStream;
import com.pelnono.platform.util.TigerPipedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.ZipException;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a pepper file.  The pepper file is
 * a JAR file that holds the contents of the files being
 * shared, along with metadata about the sharing operation.
 * The "lastmodified" time of each file is stored
 * as an attribute in the Manifest of the .pepper file.
 *
 * You can tell if a file is a .pepper or a full, normal JAR
 * by looking for 2 attribute fields in its Manifest attributes:
 * Pepper-PackageID and Pepper-SequenceNumber.
 * A .pepper file will have these set, a full
 * JAR will not.
 */
public class PepperFile
{
    /**
     * Returns the package ID.
     */
    public String getPackageID ()
    {
        return packageID;
    }

    /**
     * Set the ID of this package.
     *
     * @param pkgID
     */
    public void setPackageID (String pkgID)
    {
        // A null ID is refused, so getPackageID never returns null.
        if (pkgID == null) {
            throw new IllegalArgumentException
                ("Cannot add null packageID to snapshot");
        }

        packageID = pkgID;
    }

    /**
     * Returns the sequence number of this package
     * in its set. Returns zero if full package.
     */
    public int getSequenceNum ()
    {
        return sequenceNum;
    }

    /**
     * Set the sequence number. This should be zero if
     * this is a full package.
     */
    public void setSequenceNum (int sn)
    {
        // Zero is allowed.
        if (sn < 0) {
            throw new IllegalArgumentException
                ("sequence number cannot be < 0");
        }

        sequenceNum = sn;
    }

    /**
     * Adds a NameValue containing the (String name, File) pair to
     * the list of data files being managed by this .pepper
     */
    public void addFilePair (NameValue nv)
    {
        if (nv == null) {
            throw new IllegalArgumentException
                ("Cannot add null filePair to .pepper");
        }

        // An equal pair is logged and dropped, not added twice.
        synchronized (filePairs) {
            if (filePairs.contains(nv)) {
                log.warn ("filePairs already contains " + nv.getName());
            } else {
                filePairs.add (nv);
            }
        }
    }

    /**
     * Returns a vector of NameValue where the name
     * contains the relative filename, and value contains
     * the File handle.
     */
    public Vector getFilePairs ()
    {
        // This is the live Vector, not a copy. Callers that iterate it should synchronize on it
        // the way the methods here do.
        return filePairs;
    }

    /**
     * Returns true if this is a full package.  False if this is
     * a delta package.
     */
    public boolean isFullPackage ()
    {
        return fullPackage;
    }

    /**
     * Sets whether or not this is a full package or a delta package.
     */
    public void setFullPackage (boolean fullPkg)
    {
        fullPackage = fullPkg;
    }

    /**
     * Get the name of the sender of this pepper file.
     */
    public String getSenderName ()
    {
        return senderName;
    }

    /**
     * Set the name of the sender of this pepper file.
     */
    public void setSenderName (String name)
    {
        senderName = name;
    }

    /**
     * Get the version of the Pepper File format for this file.
     */
    String getPepperFileVersion ()
    {
        return pepperFileVersion;
    }

    /**
     * Set the version of the Pepper File format for this file.
     */
    void setPepperFileVersion (String version)
    {
        pepperFileVersion = version;
    }

    /**
     * Flag for whether or not the person who sent this file is the owner of the folder
     */
    boolean getSenderIsOwner ()
    {
        return senderIsOwner;
    }

    void setSenderIsOwner (boolean val)
    {
        senderIsOwner = val;
    }

    /**
     * Get the name of this package that should be shows to users
     */
    public String getPackageName ()
    {
        return this.packageName;
    }

    /**
     * Set the name of this package that should be shows to users
     */
    public void setPackageName (String packageName)
    {
        this.packageName = packageName;
    }

    /**
     * Writes this .pepper file to an OutputStream.
     * Closes the OutputStream after writing the file.
     * To write out to a File, use the File method of this call below.
     *
     * @param out The output stream to write the packaged data to
     * @param listener listener updated on progress--can be null
     *
     * @throws IOException Exception when problems writing out the pepper file.
     */
    public void write (OutputStream out, ProgressListener listener)
        throws IOException
    {
        if (out == null) {
            throw new IllegalArgumentException ("output stream must not be null");
        }

        JarOutputStream jos = null;
        BufferedInputStream bis = null;

        try {
            // First, create a JarOutputStream to write to the file.
            jos = new JarOutputStream (out, makeManifest(this));

            // The lock is held for the whole archive, so addFilePair on another thread waits until
            // writing is done.
            synchronized (filePairs) {
                final int NUM_FILES = filePairs.size();
                if (listener != null) {
                    listener.setMax(NUM_FILES);
                }
                for (int fileIndex = 0; fileIndex < NUM_FILES; fileIndex++) {
                    if (listener != null) {
                        // Progress is 1-based and is reported before each file is written. Skipped
                        // directories still count toward it.
                        listener.setProgress(fileIndex + 1);
                    }
                    NameValue nextPair = (NameValue) filePairs.get(fileIndex);
                    File nextFile = (File) nextPair.getValue();
                    if (nextFile.isDirectory()) {
                        // Directories get no entry in the archive, but makeManifest still gave
                        // them a manifest section.
                        continue;
                    }
                    String entryName = nextPair.getName();

                    // Create a new entry with the simple filename
                    JarEntry newEntry = new JarEntry (entryName);

                    // Since we aren't compressing, pass the uncompressed size
                    newEntry.setMethod(JarEntry.STORED);
                    // STORED entries need their size and CRC set before putNextEntry, and the
                    // stream checks both when the entry is closed. Each file is therefore read
                    // twice, once for the CRC and once for the data. If the file changes between
                    // the two reads, closeEntry throws a ZipException.
                    newEntry.setSize(nextFile.length());

                    // Compute and set the checksum
                    long crc32 = getCRC32ForFile(nextFile);
                    newEntry.setCrc (crc32);

                    jos.putNextEntry (newEntry);
                    bis = new BufferedInputStream(new FileInputStream (nextFile));

                    // Now, write the contents of the file to the jar file.
                    final byte buffer[] = new byte[65536]; // 64k
                    int bytesRead = 0;
                    // read returns -1 only at end of file, so a zero-length file writes an empty
                    // entry.
                    while ((bytesRead = bis.read(buffer)) >= 0) {
                        jos.write(buffer, 0, bytesRead);
                    }

                    bis.close();
                    jos.closeEntry();
                }
            }
        } finally {
            // Closing jos also closes out, which meets this method's contract. Only ZipException
            // is dropped here; any other IOException from close propagates.
            if (jos != null) {
                try {
                    jos.close();
                } catch (ZipException ze) {
                    // swallow it
                }
            }

            if (bis != null) {
                bis.close();
            }
        }
    } // end write

    /**
     * Writes this .pepper file to a file on the local
     * filesystem.
     */
    public void write (File file, ProgressListener listener)
        throws SharingException, IOException
    {
        // An existing file is not refused, because FileOutputStream truncates it. The exception
        // fires only when the file appears between the exists check and createNewFile.
        if (!file.exists()) {
            if (! file.createNewFile()) {
                throw new SharingException
                    ("Pepper file already exists: " + file);
            }
        }

        BufferedOutputStream buffOut = null;
        try {
            buffOut = new BufferedOutputStream(new FileOutputStream(file));
            // write closes buffOut itself. The close in finally covers failures that happen before
            // that point.
            write(buffOut, listener);
        } finally {
            if (buffOut != null) {
                buffOut.close();
            }
        }
    }

    /**
     * Loads a .pepper from a file, which may be either:
     * - a directory whose contents are the values of a .pepper,
     *   and whose /META-INF/MANIFEST.MF contains metadata of the .pepper
     * - a .pepper file whose format is the same as a JAR
     * @param file A directory or whole .pepper file.
     */
    public void load (File file)
        throws IOException, UnsupportedFormatException
    {
        if (!file.exists()) {
            throw new IllegalArgumentException (
                "file does not exist (file: " + file + ")");
        }

        Manifest mf = null;
        if (file.isDirectory()) {
            mf = loadManifestFromDirectory(file);
        } else {
            mf = loadManifestFromFile(file);
        }

        // Use the contents of the manifest to populate the metadata for this file.
        populateMetadataFromManifest(mf);

        if (file.isDirectory()) {
            populateEntriesFromDirectory(file);
        } else {
            // The File values this builds point at relative paths in the working directory, not at
            // data inside the archive. write and getSize read those paths.
            JarFile jarFile = new JarFile(file);
            try {
                populateEntriesFromFile(jarFile);
            } finally {
                jarFile.close();
            }
        }
    }

    /**
     * Loads the Manifest file for the given pepper file.
     * @return Manifest
     */
    protected Manifest loadManifestFromFile (File file)
        throws IOException
    {
        JarFile pepperFile = new JarFile(file);
        try {
            return pepperFile.getManifest();
        } finally {
            pepperFile.close();
        }
    }

    /**
     * Loads the Manifest file for the given directory,
     * which must have all the contents of a .pepper file.
     * @return Manifest
     */
    protected Manifest loadManifestFromDirectory (File dir)
        throws IOException
    {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException (
                "dir must be a directory (file: " + dir + ")");
        }

        File mfFile = new File(dir, JarFile.MANIFEST_NAME);
        if (!mfFile.exists()) {
            throw new IllegalArgumentException (
                "manifest file doesn't exist (file: " + mfFile + ")");
        }

        Manifest mf = null;
        BufferedInputStream bis = null;
        try {
            FileInputStream fis = new FileInputStream (mfFile);
            bis = new BufferedInputStream (fis);
            mf = new Manifest (bis);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // swallow this
                }
            }
        }

        return mf;
    }

    /**
     * Gets the metadata from the manifest, using it to populate the
     * fields in this PepperFile.
     */
    protected void populateMetadataFromManifest (Manifest mf)
        throws UnsupportedFormatException
    {
        Attributes attrs = mf.getMainAttributes();

        // Load the version from the manifest file,
        // and throw an exception if we can't read the file version.
        String version = attrs.getValue(MANIFEST_PEPPERFILEVERSION);
        // The version is checked before any other attribute is read, so an unsupported file fails
        // without changing this instance.
        if (!isSupportedVersion(version)) {
            log.error("can't open .pepper file with version: " + version);
            throw new UnsupportedFormatException(version);
        }
        this.setPepperFileVersion(version);

        // A missing PackageID reaches setPackageID as null and fails with
        // IllegalArgumentException. A missing sequence number makes Integer.parseInt throw
        // NumberFormatException, and a negative one is refused by setSequenceNum.
        setPackageID (attrs.getValue(MANIFEST_PACKAGEID));
        setSequenceNum (Integer.parseInt (attrs.getValue(MANIFEST_SEQUENCE)));
        // Boolean(String) is true only for "true", ignoring case. A missing attribute therefore
        // reads as false.
        setFullPackage (new Boolean (attrs.getValue(MANIFEST_FULLPACKAGE)).booleanValue());
        setSenderName (attrs.getValue(MANIFEST_SENDER));
        setPepperFileVersion(attrs.getValue(MANIFEST_PEPPERFILEVERSION));
        setSenderIsOwner(new Boolean(attrs.getValue(MANIFEST_SENDERISOWNER)).booleanValue());
        setPackageName(attrs.getValue(MANIFEST_PACKAGENAME));
    }

    /**
     * Checks which entries constitute this .pepper file, and populates
     * the relevant private fields.
     * @param dir A directory whose contents are the values of a .pepper
     */
    protected void populateEntriesFromDirectory (File dir)
    {
        List files = FileUtils.getRecursiveDirListing(dir);
        Iterator iter = files.iterator();
        while (iter.hasNext()) {
            File file = (File) iter.next();
            String entryName = file.getPath();
            // Any path containing "META-INF" anywhere is skipped, not only the top-level
            // directory. The names here are the paths from the listing, not paths relative to dir.
            if (entryName.indexOf(META_INF_DIR) != -1) {
                // don't add manifest entries to the files section.
                continue;
            } else {
                // Construct the NameValue for the entry name and its file.
                NameValue pair = new NameValue(entryName, file);
                addFilePair(pair);
            }
        }
    }

    /**
     * Checks which entries constitute this .pepper file, and populates
     * the relevant private fields.
     * @param pepperFile A full JarFile of a .pepper file
     */
    protected void populateEntriesFromFile(JarFile pepperFile)
    {
        Enumeration entries = pepperFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry) entries.nextElement();
            String entryName = entry.getName();
            // As with directories, any entry whose name contains "META-INF" is skipped. Directory
            // entries are kept. Each File is a relative path, resolved against the working
            // directory rather than the archive.
            if (entryName.indexOf(META_INF_DIR) != -1) {
                // don't add manifest entries to the files section.
                continue;
            } else {
                // Construct the NameValue for the relative entry name,
                // and a File for the same relative path.
                NameValue pair = new NameValue(entryName, new File(entryName));
                addFilePair(pair);
            }
        }
    }

    /**
     * Unpacks a .pepper file into an empty destination directory.
     */
    public static void unpack (File sourceFile, File destDir, ProgressListener listener)
        throws UnsupportedFormatException, SharingException, IOException
    {
        if (!sourceFile.exists()) {
            throw new IllegalArgumentException
                ("sourceFile does not exist (file: " + sourceFile + ")");
        }

        if (! destDir.exists()) {
            if (! destDir.mkdirs()) {
                throw new SharingException
                    ("Unable to create destination directory: " + destDir);
            }
        }

        // The destination must be empty even when it already existed. Unpacking never merges into
        // existing content.
        if (destDir.list().length > 0) {
            throw new IllegalArgumentException ("destDir must be empty");
        }

        JarFile pepperFile = new JarFile (sourceFile);
        try {
            Manifest mf = pepperFile.getManifest();

            // checkVersion will throw an exception if we can't read the file version
            checkVersion(mf);

            // Now, unpack all the entries.
            Enumeration entries = pepperFile.entries();
            if (listener != null) {
                // size() counts every entry, including the manifest and directories, and entryNum
                // counts the same entries.
                listener.setMax(pepperFile.size());
            }
            int entryNum = 0;
            InputStream in = null;
            while (entries.hasMoreElements()) {
                entryNum++;
                // The cancel check runs before each entry. Entries already unpacked stay in place.
                if (CancellableThread.isThreadCancelled()) {
                  return;
                }

                if (listener != null) {
                    listener.setProgress(entryNum);
                }

                JarEntry entry = (JarEntry) entries.nextElement();

                try {
                    in = pepperFile.getInputStream (entry);
                    unpackEntry (in, entry, destDir);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioe) {
                            // Swallow this.
                        }
                    }
                }
            }
        } finally {
            pepperFile.close();
        }
    }

    /**
     * Unpacks a .pepper from an InputStream to an empty directory,
     * and writes its manifest there as well.
     *
     * We must do this from an InputStream when
     * we're unpacking a dynamic stream like
     * a socket.
     *
     * @param source The input stream to read the pepper from
     * @param destDir The directory to create files in
     */
     public static void unpack (InputStream source, File destDir)
         throws UnsupportedFormatException, SharingException, IOException
     {
         if (! destDir.exists()) {
             if (! destDir.mkdirs()) {
                 throw new SharingException
                     ("Unable to create destination directory: " + destDir);
             }
         }

         if (destDir.list().length > 0) {
            throw new IllegalArgumentException ("destDir must be empty");
         }

         // Wrap up the inputstream with a jar stream to read from the input stream
         JarInputStream jarIn = null;

         try {
             // JarInputStream consumes the manifest entries itself. The loop below never sees
             // MANIFEST.MF, so the manifest is written out separately afterwards.
             jarIn = new JarInputStream(source);
             Manifest mf = jarIn.getManifest();

             // checkVersion will throw an exception if we can't read the file version
             checkVersion(mf);
             JarEntry entry = jarIn.getNextJarEntry();

             while (entry != null) {
                 if (CancellableThread.isThreadCancelled()) {
                   return;
                 }

                 // Unpack each entry.
                 unpackEntry (jarIn, entry, destDir);
                 if (CancellableThread.isThreadCancelled()) {
                   return;
                 }
                 // closeEntry skips any unread data, so getNextJarEntry starts at the next entry's
                 // header.
                 jarIn.closeEntry();
                 entry = jarIn.getNextJarEntry();
             }

             // Write out the manifest, too.
             File mfFile = new File (destDir, JarFile.MANIFEST_NAME);

             // The manifest is written last and only when every entry was unpacked. A cancelled
             // unpack leaves no manifest behind, and loadManifestFromDirectory refuses a directory
             // without one.
             writeManifest(mf, mfFile);

         } finally {
             if (jarIn != null) {
                 try {
                     jarIn.close();
                 } catch (IOException ioe) {
                     // Swallow this.
                 }
             }
         }
     }

     /**
      * Unpacks just a single entry from a given Jarfile.
      */
     public static void unpackFile (File sourceFile, File destDir, String entryName)
         throws SharingException, IOException
     {
         if (!sourceFile.exists()) {
             throw new IllegalArgumentException
                 ("sourceFile does not exist (file: " + sourceFile + ")");
         }

         if (! destDir.exists()) {
             if (! destDir.mkdirs()) {
                 throw new SharingException
                     ("Unable to create destination directory: " + destDir);
             }
         }

         JarFile pepperFile = new JarFile (sourceFile);
         try {
             Manifest mf = pepperFile.getManifest();

             // checkVersion will throw an exception if we can't read the file version
             checkVersion(mf);

             JarEntry entry = pepperFile.getJarEntry(entryName);

             InputStream in = null;
             try {
                 in = pepperFile.getInputStream (entry);
                 unpackEntry (in, entry, destDir);
             } finally {
                 if (in != null) {
                     try {
                         in.close();
                     } catch (IOException ioe) {
                         // Swallow this.
                     }
                 }
             }
         } finally {
             pepperFile.close();
         }
     }

    /**
     * Unpacks a single file entry into the directory.
     *
     * @param instr An InputStream to read the data from
     * @param entry The JarEntry as declared in the .pepper
     * @param destDir The directory to put the data into
     */
    protected static void unpackEntry (InputStream instr, JarEntry entry, File destDir)
        throws SharingException, IOException
    {
        String entryFileName = entry.getName();

        // translate path chars into the correct path chars for the system
        entryFileName = entryFileName.replace('/', File.separatorChar);

        // Refuse entries that would land outside of the destination directory
        String destPath = destDir.getCanonicalPath() + File.separator;
        // The separator appended to destPath keeps a sibling directory such as "dest2" from
        // passing the prefix test for "dest". Both sides are canonical, so ".." segments and links
        // are resolved first. An entry like "../x" is refused before any file or directory is
        // created.
        if (!new File(destDir, entryFileName).getCanonicalPath().startsWith(destPath)) {
            throw new SharingException
                ("Entry is outside of the destination directory: " + entry.getName());
        }

        if (entry.isDirectory()) {
            File newDir = new File (destDir, entryFileName);
            if (! newDir.exists()) {
                newDir.mkdirs();
            } else {
                if (! newDir.isDirectory()) {
                    throw new SharingException(
                        "Cannot unpack directory " +
                        " on top of a file (dest dir: " + destDir + ")");
                }
            }
        } else {
            File outFile = new File (destDir, entryFileName);
            if (!outFile.exists()) {
                File parent = outFile.getParentFile();

                parent.mkdirs();

                if (!outFile.createNewFile()) {
                    throw new SharingException("Unable to create file: " + outFile);
                }
            } else {
                // The existing file is truncated and rewritten. This is logged at error level but
                // does not stop the unpack.
                log.error("warning: overwriting file: " + outFile);
            }

            BufferedOutputStream buffOut = null;
            try {
                FileOutputStream fileOut = new FileOutputStream(outFile);
                buffOut = new BufferedOutputStream(fileOut);

                // Smaller buffer and less frequent cancel checks on Pad2
                byte[] tmpBuffer;
                boolean isPad2 = Env.isPad2();
                if(isPad2) {
                   tmpBuffer = new byte[512];
                } else {
                   tmpBuffer = new byte[65536];
                }
                int b = instr.read(tmpBuffer);
                int iter = 0;
                while (b != -1) {
                    if(isPad2) {
                      // On Pad2 each read is at most 512 bytes, so checking every 128th read
                      // checks about every 512 * 128 = 65536 bytes. This matches the one check per
                      // 64K read on other platforms.
                      if (((iter++) % 128) == 0) {
                          if (CancellableThread.isThreadCancelled()) {
                            // A cancel returns with the file partly written and without its
                            // lastmodified time set. The finally block still closes the stream.
                            return;
                          }
                      }
                    } else {
                        if (CancellableThread.isThreadCancelled()) {
                          return;
                        }
                    }
                    buffOut.write(tmpBuffer, 0, b);
                    b = instr.read(tmpBuffer);
                } // writing the new file from the InputStream

            } finally {
                if (buffOut != null) {
                    try {
                        buffOut.close();
                    } catch (IOException e) {
                        // swallow it
                    }
                }
            }

            // Set the lastmodified to the entry's attribute, from the manifest.
            Attributes entryAttrs = entry.getAttributes();
            // makeManifest gives every file pair a section, so archives made by write have
            // attributes for every file entry.
            if (entryAttrs == null) {
                // Only the manifest entry itself may lack attributes.
                if (!entryFileName.endsWith("MANIFEST.MF")) {
                    throw new SharingException
                       ("entry attributes not found for file " + entryFileName);
                }
            } else {
                String lastmodAttr = entryAttrs.getValue (MANIFEST_LASTMOD);
                if (lastmodAttr == null) {
                    throw new SharingException
                        ("No lastmodified time in .pepper for file: " + outFile);
                }
                // The timestamp is set only after buffOut is closed, because the last buffered
                // write would move it again. The value is the millisecond count that makeManifest
                // took from File.lastModified. A non-numeric value makes Long.parseLong throw
                // NumberFormatException.
                if (outFile.setLastModified (Long.parseLong(lastmodAttr)) == false) {
                    throw new SharingException
                        ("unable to set lastmodified time for file: " + outFile);
                }
            }
        } // outFile !isDirectory
    }

    /**
     * Creates a Manifest instance to correspond
     * to this Pepper file.
     */
    protected static Manifest makeManifest (PepperFile pepper)
    {
        Manifest ret = new Manifest();
        Attributes attrs = ret.getMainAttributes();
        attrs.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
        // Created-By records the writing JVM and is never read back by load.
        attrs.putValue(MANIFEST_CREATEDBY,
            System.getProperty("java.version") +
            " (" + System.getProperty("java.vendor") + ")");
        attrs.putValue(MANIFEST_PACKAGEID, pepper.getPackageID ());
        // Stored as a decimal string, which Integer.parseInt reads back on load.
        attrs.putValue(MANIFEST_SEQUENCE, pepper.getSequenceNum () + "");
        // Written as "true" or "false" so that Boolean(String) reads the same value back in
        // populateMetadataFromManifest.
        attrs.putValue(MANIFEST_FULLPACKAGE, new Boolean(pepper.isFullPackage()).toString());
        attrs.putValue(MANIFEST_SENDER, pepper.getSenderName());
        attrs.putValue(MANIFEST_PEPPERFILEVERSION, pepper.getPepperFileVersion());
        attrs.putValue(MANIFEST_SENDERISOWNER, new Boolean(pepper.getSenderIsOwner()).toString());
        attrs.putValue(MANIFEST_PACKAGENAME, pepper.getPackageName());

        Vector filePairs = pepper.getFilePairs();
        Iterator iter = filePairs.iterator();
        while (iter.hasNext()) {
            NameValue pair = (NameValue) iter.next();
            String filename = pair.getName();
            File file = (File) pair.getValue();

            // Pairs with the same name share one section, and the last file's timestamp wins.
            // addFilePair only drops pairs that are equal as a whole.
            Attributes entryAttrs = ret.getAttributes(filename);
            if (entryAttrs == null) {
                entryAttrs = new Attributes();
                ret.getEntries().put (filename, entryAttrs);
            }
            // Directories get a section too, even though write skips them. File.lastModified
            // returns 0 for a file that does not exist.
            entryAttrs.putValue (MANIFEST_LASTMOD, file.lastModified() + "");
        }

        return ret;
    }

    /**
     * Two pepper files are equal if they agree on
     * all of the following:
     * - packageID, isFullPackage, senderName, sequenceNum
     */
    public boolean equals (Object obj)
    {
        // Only these four fields are compared. The file list, format version, owner flag and
        // package name do not affect equality.
        if (obj instanceof PepperFile) {
            PepperFile temp = (PepperFile) obj;
            if (temp.getPackageID().equals(this.getPackageID()) &&
                temp.isFullPackage () == this.isFullPackage() &&
                temp.getSenderName().equals(this.getSenderName()) &&
                temp.getSequenceNum () == this.getSequenceNum()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a String representation for this .pepper.
     */
    public String toString ()
    {
        StringBuffer buff = new StringBuffer
            ("packageID:" + packageID +
             ",sequenceNum:" + sequenceNum +
             ",fullPackage:" + fullPackage +
             ",senderName:" + senderName +
             ",files:[");

        synchronized (filePairs) {
            final int LEN = filePairs.size();
            for (int i = 0; i < LEN; i++) {
                if (i > 0) {
                    buff.append (",");
                }
                buff.append (((NameValue)filePairs.get(i)).getName());
            }
        }
        buff.append ("]");

        return buff.toString();
    }

    /**
     * Get the total size of this .pepper file.
     * Add up the sizes of all the files within.
     */
    public long getSize ()
    {
        long size = 0;

        synchronized (filePairs) {
            int numFiles = filePairs.size();
            for (int fileIndex = 0; fileIndex < numFiles; fileIndex++) {
                NameValue pair = (NameValue) filePairs.get(fileIndex);
                File file = (File) pair.getValue();
                if (file.isDirectory()) {
                    continue;
                }
                size += file.length();
            }
        }

        return size;
    }

    /**
     * Compute the CRC for the given file contents.
     */
    public static long getCRC32ForFile (File file)
    {
        if (file == null) {
            throw new IllegalArgumentException
                ("file must not be null");
        }

        if (!file.exists()) {
            throw new IllegalArgumentException
                ("file " + file + " does not exist");
        }

        // -1 is returned on a read error; it can never be a real CRC32 value, which always lies in
        // 0..0xFFFFFFFF.
        long ret = -1;
        Checksum csum = new CRC32();
        CheckedInputStream cin = null;

        try {
            BufferedInputStream bin = new BufferedInputStream
                (new FileInputStream(file));
            cin = new CheckedInputStream (bin, csum);

            final byte buffer[] = new byte[65536]; //64K buffer
            // CheckedInputStream updates the checksum for every byte read, so the loop only has to
            // read to end of file.
            while (cin.read (buffer) >= 0) {
                // Intentionally blank
            }
            csum = cin.getChecksum();
            ret = csum.getValue();
       } catch (IOException ioe) {
           log.error ("Couldn't generate checksum for pepper file", ioe);
       } finally {
           if (cin != null) {
               try {
                   cin.close();
               } catch (IOException ioe) {
                   // swallow it
               }
           }
       }

       return ret;
    }

    /**
     * Write the .pepper file to a piped stream on a producer thread,
     * returning the input side that can be used on the reader side.
     */
    public InputStream getInputStream (final SharingManager manager)
    {
    TigerPipedInputStream pipeIn = new TigerPipedInputStream();
    Thread producer = null;
    try {
        final TigerPipedOutputStream pipeOut = new TigerPipedOutputStream(pipeIn);

    	producer = new Thread (new Runnable () {
            public void run ()
            {

                try {
                	// write closes pipeOut when it returns or throws, which ends the stream on the
                	// reader side.
                	write(pipeOut, null);
		    } catch (IOException e) {
            {
                // An IOException while cancelCurrentShare is already set is treated as expected
                // and only logged at debug level. Any other failure cancels the share and shows an
                // error dialog.
                boolean expectedError = manager.cancelCurrentShare;
                log.debug ("Expected an error: " + expectedError);
                if (!expectedError) {
                    log.error("Error writing pepper file", e);
                    manager.cancelCurrentShare(true);
                    String msg = manager.getMessageCatalog().getMessage(UPLOAD_ERROR, e.getMessage());
                    manager.showErrorDialog(msg, true);
                }
            }
            }
        }});

    } catch (IOException e) {
        log.error("Error creating PipedOutputStream", e);
    }

    producer.start();
    return pipeIn;
   }


    /**
     * Makes sure the manifest has a version that can be supported.
     */
    protected static void checkVersion(Manifest mf) throws UnsupportedFormatException
    {
        // Read the version from the manifest file.
        Attributes attrs = mf.getMainAttributes();
        String version = attrs.getValue(MANIFEST_PEPPERFILEVERSION);

        // Check to see if the version string is one that we understand.
        // Throw an exception if we can't.
        if (!isSupportedVersion(version)) {
            log.error("can't open .pepper file with version: " + version);
            throw new UnsupportedFormatException(version);
        }
    }

    /**
     * Checks to see whether a given pepper file version string is supported
     * by this version of the code.
     */
    static boolean isSupportedVersion(String version)
    {
        // A manifest without a version attribute is read as the current format version.
        if (version == null) {
            version = PEPPER_FILE_VERSION;
        }

        // Check the supported versions and return true if we support this version of file format.
        boolean ret = false;
        for (int i = 0; i < SUPPORTED_VERSIONS.length; i++) {
            if (version.equals(SUPPORTED_VERSIONS[i])) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Writes out a given manifest object to a file.
     * @throws IOException Fails if unable to create file, or unable to write out the manifest.
     */
    protected static void writeManifest (Manifest mf, File destFile)
        throws IOException
    {
        BufferedOutputStream bout = null;
        try {
            // For MANIFEST_NAME, the parent is the META-INF directory, which may not exist yet.
            destFile.getParentFile().mkdirs();

            FileOutputStream fout = new FileOutputStream (destFile);
            bout = new BufferedOutputStream (fout);
            mf.write (bout);
        } finally {
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                    // swallow it
                }
            }
        }
    }


    public static final String PEPPER_FILE_EXT = ".pepper";

    public static final String PEPPER_FILE_MIME_TYPE =
        "application/x-pepper-shared-package-file";

    // Current version of the .pepper file format.
    static final String PEPPER_FILE_VERSION = "1.0";

    // Versions of .pepper file format that we can support.
    static final String SUPPORTED_VERSIONS[] = { PEPPER_FILE_VERSION };

    // Attributes of the manifest file
    public static final String MANIFEST_CREATEDBY = "Created-By";
    public static final String MANIFEST_PACKAGEID = "Pepper-PackageID";
    public static final String MANIFEST_SEQUENCE = "Pepper-SequenceNumber";
    public static final String MANIFEST_LASTMOD = "Pepper-LastModifiedTime";
    public static final String MANIFEST_FULLPACKAGE = "Pepper-FullPackage";
    public static final String MANIFEST_SENDER = "Pepper-Sender";
    public static final String MANIFEST_PEPPERFILEVERSION = "Pepper-FileFormatVersion";
    public static final String MANIFEST_SENDERISOWNER = "Pepper-OwnerFlag";
    public static final String MANIFEST_PACKAGENAME = "Pepper-PackageName";

    static final String META_INF_DIR = "META-INF";

    static Log log = LogFactory.getLog(
        "com.pelnono.platform.sharing");

    // Metadata fields of a Pepper file.
    private Vector filePairs;

    private String packageID;
    private int sequenceNum;
    private boolean fullPackage;
    private String senderName;
    private String pepperFileVersion;
    private boolean senderIsOwner;
    private String packageName;

    private static final String UPLOAD_ERROR = "PepperFile.UploadError";


    /**
     * Every String field starts non-null, and a new instance is a delta package with sequence
     * number 0 in the current format version.
     */
    public PepperFile()
    {
            // Initialize fields to sane values
            packageID = "";
            sequenceNum = 0;
            filePairs = new Vector();
            fullPackage = false;
            senderName = "";
            pepperFileVersion = PEPPER_FILE_VERSION;
            senderIsOwner = false;
            packageName = "";
    }
}
