/*
 * Wraps one File as a media item whose date is its last-modified time and whose only resource is
 * the file itself.
 */
package com.pelnono.platform.media.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileMediaItem
{
	private File file = null;
	
	public FileMediaItem(File file)
	{
		this.file = file;
	}
	
	public Date getCreationDate()
	{
		return new Date(file.lastModified());
	}
	
	public List getResourceList()
	{
		ArrayList list = new ArrayList();
		list.add(file);
		return list;
	}
}
