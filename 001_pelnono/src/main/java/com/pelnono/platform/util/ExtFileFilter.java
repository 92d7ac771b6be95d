package com.pelnono.platform.util;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * File filter accepting files of the given types. If the list is null then
 * all types are accepted.
 * 
 */
public class ExtFileFilter implements FileFilter
{
    private List fileTypes = null;

    /**
     * valid file types
     * 
     * @param fileTypes the fileTypes to set
     */
    ExtFileFilter(List fileTypes)
    {
        this.fileTypes = fileTypes;
    }

    /**
     * Tests whether the type of the given file is one of the accepted types.
     *   
     * @param file File to test for acceptance into this filter
     * @return true if the file is one that is accepted by this filter; false if not
     */
    public boolean accept(File file)
    {
        // A null list accepts every file, while an empty list rejects every file.
        if(null == fileTypes)
            return true;
        
        String fileType = FileUtils.getFileType(file);

        for (int t = 0; t < fileTypes.size(); t++)
        {
            // Elements are compared with equals against FileUtils.getFileType(), so the list must
            // hold values of that exact type and form.
            if (fileType.equals(fileTypes.get(t)))
                return true;
        }
        return false;
    }

}
