/*
 * Media source rooted at one directory that filters files by a list of extensions. search walks a
 * directory depth-first: it adds the matching non-hidden files of each directory before descending
 * into its non-hidden subdirectories, all into one shared list. getSubDirectories gives
 * FileMediaContainer the next tree level. Both stop early when the current CancellableThread is
 * cancelled.
 */
package com.pelnono.platform.media.sources;

import com.pelnono.platform.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import modelobjects.framework.threads.CancellableThread;

/**
 * FileSystemSource          <br>
 * 
 * @see MediaSource
 * @see MediaContainer
 */
public class FileSystemSource implements MediaSource
{
	private String name;
	private String rootPath;
	private ContentFilter contentFilter;
	private DirectoryFilter dirFilter;
	private String[] fileTypes;
	private File rootDir;
	private FileMediaContainer container = null;
	
	public FileSystemSource(String name, String path, String[] fileTypes)
	{
		this.name = name;
		this.rootPath = path;
		this.rootDir = new File(path);
		this.fileTypes = fileTypes;
		this.contentFilter = new ContentFilter(fileTypes);
		this.dirFilter = new DirectoryFilter();
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getRootPath(){
		return rootPath;
	}
	
	public File getRootDir()
	{
		return rootDir;
	}

	/**
	 *  Returns human readable string
	 */
	public String toString()
	{
		return name;
	}
	
	public FileMediaContainer getContainer()
	{
		return container;
	}
	
	public void setContainer(FileMediaContainer c)
	{
		this.container = c;
	}
	
	
	/**
	 * Null when listFiles fails, for example when dir is not a directory or cannot be read;
	 * callers check for this.
	 */
	public File[] getSubDirectories(File dir)
	{
		File[] dirs = dir.listFiles(dirFilter);
		return dirs;
	}
	
	public List search(File dir)
	{
		ArrayList fileList = new ArrayList();
		// Availability tests the root path, not dir, so a missing root gives an empty list for any
		// dir.
		if(!isAvailable())	return fileList;
		if(!dir.isDirectory())	return fileList;
		
		return searchPath(dir, fileList);
	}
	
	/*
	 * private method to do recursive search
	 */
	private List searchPath(File dir, List fileList)
	{
	
		File[] files = dir.listFiles(contentFilter);
		if (files != null)
		{
			for (int i=0; i<files.length; i++)
			{
				fileList.add(files[i]);
			}
		}
		File[] dirs = dir.listFiles(dirFilter);
		if (dirs == null) return fileList;
		for (int i = 0; i<dirs.length; i++)
		{
			// Checked before each subdirectory. A cancel returns the files gathered so far, and
			// each outer call returns too at its next check of the same flag.
			if (CancellableThread.isThreadCancelled()) return fileList;
			searchPath(dirs[i], fileList);
		}
		return fileList;
	}
	
	
	public boolean isAvailable()
	{
		File dir = new File(rootPath);
		if(dir.exists())	return true;
		return false;
	}

	
	private class ContentFilter implements FileFilter
	{
		String[] filterTypes;
		
		public ContentFilter(String[] filterTypes)
		{
			this.filterTypes = filterTypes;
		}
		
		public boolean accept(File file)
		{
			if(file == null)	return false;
			if(file.isHidden())	return false;
			
			// Entries are compared with "." plus the FileUtils type, ignoring case, so they need a
			// leading dot: ".MP3" matches a type of "mp3". An empty type array accepts nothing.
			String ext = "."+FileUtils.getFileType(file);
			for (int i=0; i<filterTypes.length; i++)
			{
				if(ext.equalsIgnoreCase(filterTypes[i].toLowerCase()))
				{
					return true;
				}
			}
			return false;
		}
	
	}
	private class DirectoryFilter implements FileFilter
	{
		public DirectoryFilter()
		{
			
		}
		
		public boolean accept(File file)
		{
			if(file == null)		return false;
			if(file.isHidden())		return false;
			if(file.isDirectory())	return true;
			
			return false;
		
		}
	
	}

}
