package com.pelnono.platform.util;

import java.io.File;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts files of the type specified in extensions parameter.
 * @see FileUtils#getFileType(File)
 *
 */
public class GenericFileFilter extends FileFilter {

    private String description = "";
    private List filterList;
    private int filterSize = 0;
    private int i = 0;
    
    /**
     * Creates a file filter with the given description which accepts
     * files based on the given extensions.
     * @param fdesc - String. Describes filter for user via GUI.
     * @param extensions - List. Collection of filterable suffixes, i.e. "jar", "zip".
     */
    public GenericFileFilter(String fdesc, List extensions) {
        // The list is kept by reference, but its size is read only here, so entries added later
        // are never checked.
        filterList = extensions;
        if (filterList != null)
            filterSize = filterList.size();
        else 
            filterSize = 0;
        this.description = fdesc;
    }
    
    /**
     * Accepts file if <ul><li>is not hidden</li>
     * 	<li> and
     * 		<ul><li>is directory</li>
     * 			<li>or</li>
     * 			<li>there are no extension filters specified</li>
     * 			<li>or</li>
     * 			<li>if the file ends with one of the filterOptions (case-ingorant)</li></ul>
     * </li></ul>
     */
    public boolean accept(File file) {
        
        if(file == null || file.isHidden()) {
            return false;
        }

        // Directories always pass whatever their extension. A null or empty extension list accepts
        // every file that is not hidden.
        if(!file.isDirectory() && filterSize != 0) {
            String ext = FileUtils.getFileType(file);
            
            for (i = 0; i < filterSize; i++) {
                // Every entry must be a String. Matching ignores case, so "JAR" matches "jar".
                if (ext.equalsIgnoreCase((String) filterList.get(i))) {
                    return true;
                }
            }

            return false;
        }
        
        return true;
    }
    
    /**
     * Returns human-readable description of filter.
     * @return String - description
     */
    public String getDescription() {
        return description;
    }  
    
}
