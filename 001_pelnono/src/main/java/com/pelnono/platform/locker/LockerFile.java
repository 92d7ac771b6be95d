package com.pelnono.platform.locker;

import com.pelnono.platform.util.URLUtils;

/**
 * Describes a file stored in a Locker. The file does not have to exist in the
 * locker yet.
 */

public class LockerFile {
    /**
     * The locker in which this file is stored, and against which all file
     * operations/queries will be executed.
     */
    private Locker locker;

    /** The file path, relative to the root of the locker */
    private String filePath;

    /* forward slash path separator */
    public static final String FORWARD_SLASH = "/";

    public LockerFile(Locker locker, String pathname) {
        this.locker = locker;
        this.filePath = URLUtils.normalize(pathname);
    }

    /**
     * Used to get the filename portion of a filePath
     * 
     * @return the filename
     */
    public String getName() {

        if ((filePath == null) || (filePath.equals(""))) {
            return "";
        }

        int start = filePath.lastIndexOf('/') + 1;
        return filePath.substring(start);
    }

    /**
     * Get the current path of this file as relative to the locker root directory.
     * 
     * @return path
     */
    public String getPath() {
        return filePath;
    }

    /**
     * Does this file exist?
     * 
     * @return true if the file exists
     */
    public boolean exists() {
        return locker.fileExists(filePath);
    }

    /**
     * Is this a directory?
     * 
     * @return boolean true if a directory
     */
    public boolean isDirectory() {
        return (exists() && locker.isDirectory(filePath));
    }

    /**
     * when was this file created?
     * 
     * @return the time as a long
     */
    public long creationTime() {
        return locker.getCreationTime(filePath);
    }

    /**
     * when was this file last modified?
     * 
     * @return the time as a long
     */
    public long lastModified() {
        return locker.getLastModifiedTime(filePath);
    }

    /**
     * How big is this file?
     * 
     * @return the length as a long
     */
    public long length() {
        return locker.getLength(filePath);
    }

    /**
     * Delete this file
     * 
     * @return boolean success
     */
    public boolean delete() {
        return locker.deleteFile(filePath);
    }

    /**
     * Create this as a directory.
     * 
     * @return boolean - true = sucess, false = failure
     */
    public boolean mkdir() {
        return locker.createDirectory(filePath);
    }
}
