package com.pelnono.platform.sharing;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.StringUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** ChangeDetectorCallback class that forms the new Snapshot and
    constructs the newly modified PepperFile.  
**/

public class SyncOnSendCallback implements ChangeDetectorCallback{
    static final String PREFS_FILE   = "Prefs.xml";
    static final String STUPID_APPLE_FILE = ".DS_Store";
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");
    
    private Snapshot     snap;
    private PepperFile   pepperFile;
    private boolean      optimize;
    
    /**
     * @param snap New snapshot that release is put on.
     * @param pepperFile release that is being built.
     * @param optimize Whether or not to prevent unchanged files
     * from being added to the new PepperFile
     */
    public SyncOnSendCallback(Snapshot snap,
            PepperFile pepperFile,
            boolean optimize)
    {
        this.snap        = snap;
        this.pepperFile  = pepperFile;
        this.optimize    = optimize;
    }
    
    /**
     * Exclude certain files from release.
     * @param srcfiles Set of files in working copy of project.
     * @param srcindex Index of currently considered file
     * @return True if file should be excluded.
     */
    protected boolean excludeFile(NameValue[] srcfiles, int srcindex) {
        // The name checks run before the existence check, so excluded names are skipped without a
        // warning.
        String fileName = srcfiles[srcindex].getName();
        if (fileName.equals("PepperSharingSnapshots")) {
            return true;
        } else if (fileName.endsWith(".pepper")) {
            return true;
        } else if (fileName.endsWith(PREFS_FILE)) {
            return true;
        } else if (fileName.endsWith(STUPID_APPLE_FILE)) {
            return true;
        } else if (fileName.endsWith(".bak")) {
            return true;
        } else if (fileName.endsWith(".err")) {
            return true;
        }
        // A file that has gone missing since it was listed is skipped rather than packed.
        if (!((File)srcfiles[srcindex].getValue()).exists()) {
            log.warn("File " + fileName + " not found, skipping it");
            return true;
        }
        return false;
    }
    
    /**
     * File should be added to pepper file.
     * @param srcFilePair Name/value pair used in pepper file.
     */
    protected void keepFile(NameValue srcFilePair) {
        String filename = srcFilePair.getName();
        /**
         * If the filename is the original name of the file with a
         * SharingTemp addition, keep it under the original name
         * (with its extension).
         */
        int hackIndex = filename.indexOf(".SharingTemp-");
        // Example: "photo.SharingTemp-7.jpg" gives hackIndex 5 and the last dot at ".jpg", so the
        // file is kept as "photo.jpg".
        int lastDot = filename.lastIndexOf('.');
        
        if ((hackIndex > -1) && (lastDot > -1)) {
            StringBuffer temp = new StringBuffer(filename.substring(0, hackIndex));
            temp.append(filename.substring(lastDot));
            filename = temp.toString();
            srcFilePair.setName(filename);
        }
        
        // Names are rewritten before the pepper file and the snapshot get them, so both record the
        // same final name.
        if (Env.isPadOS())
        {
            /* Fix photo directory to not have full path if on Pad */
            String photoDir = Env.getDefaultUserDirectory(1);
            if (filename.startsWith(photoDir)) {
                filename = StringUtils.replace(filename, photoDir, "data/photos");
                srcFilePair.setName(filename);
            }
        }
        
        pepperFile.addFilePair(srcFilePair);
        File srcFile = (File)srcFilePair.getValue();
        // The snapshot stores the working file's modification time; sameObject compares against it
        // on the next send.
        snap.addFile(filename, srcFile.lastModified());
    }

    /**
     * Whether to exclude given source file from pepper file.
     */
    public boolean excludeSourceElement(Object[] srcArr, int srcIndex) {
        NameValue[] srcfiles = (NameValue[])srcArr;
        return excludeFile(srcfiles, srcIndex);
    }

    /**
     * Do something with source/destination existing in both data sets
     */       
    public void sameObject(Object[] srcArr, int srcIndex, Object[] destArr, int destIndex) {
        NameValue srcFilePair = (NameValue) srcArr[srcIndex];
        File srcFile = (File)srcFilePair.getValue();

        // Destination entries are snapshot entries whose value is the stored modification time as
        // a Long.
        Map.Entry destFilePair = (Map.Entry)destArr[destIndex];
        long snapModTime = ((Long)destFilePair.getValue()).longValue();
        
        // With optimize on, a file is skipped only when its time matches the snapshot exactly.
        // With optimize off, every common file is kept.
        if ((srcFile.lastModified() != snapModTime) || (! optimize)) { 
            keepFile(srcFilePair);  // only put file in new version if it has changed or optimize==false
        }
    }
    

    /**
     * Do something with source element that doesn't exist on the destination side.
     */        
    public void newSource(Object[] srcArr, int srcIndex) {
        NameValue srcFilePair = (NameValue) srcArr[srcIndex];
        keepFile(srcFilePair);
    }

    /**
     * Do something with destination element that doesn't exist on the source side.
     */        
    public void newDest(Object[] destArr, int destIndex)
    {
    }
    
    /** This is called at the end of iteration.
     */
    public void finish() 
    {
    }
}
