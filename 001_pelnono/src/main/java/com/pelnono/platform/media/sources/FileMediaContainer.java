/*
 * Tree node for one directory of a FileSystemSource. computeChildren builds one child node per
 * visible subdirectory, and each child shares this node's selection listener. containerSelected
 * collects every matching media file beneath the directory into fileList, rebuilding the children
 * first if the directory changed since they were listed. It then reports the count in the status
 * bar and notifies the listener.
 */
package com.pelnono.platform.media.sources;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import modelobjects.framework.threads.CancellableThread;

public class FileMediaContainer extends MediaContainer
{
	/**
	 * Directory timestamp taken when the children were last computed. It starts at 0, so a node
	 * selected before it was ever expanded refreshes whenever its directory reports any timestamp
	 * above 0.
	 */
	private long dirLastModified = 0L;
	protected String path = null;
	protected File dir;
	public List fileList; // list of Files found by the last search
	public boolean needsRefresh = false;
	/**
	 * Loaded by the first node constructed, then shared by every later node as its leaf, open and
	 * closed icon.
	 */
	private static ImageIcon folderIcon = null;
	
	
	public FileMediaContainer(FileSystemSource source)
	{
		this(source.getRootDir(), source);
	}
	
	public FileMediaContainer(FileSystemSource source, String name)
	{
		this(source.getRootDir(), source);
		this.name = name;
	}
	
	public FileMediaContainer(File dir, FileSystemSource source)
	{
		super(dir, source);
		this.name = dir.getName();
		this.path = dir.getPath();
		this.dir  = dir;
		if (folderIcon == null)
		{
			folderIcon = new ImageIcon(ClientManager.getInstance()
				.getGuiServicesProvider().getVisibleProgram().
				getCommonResource("resources/icons/folder-blue-rght.png"));
		}
		this.setLeafIcon(folderIcon);
		this.setOpenIcon(folderIcon);
		this.setClosedIcon(folderIcon);
	}
	
	/**
	 * Reads fileList, which containerSelected fills, so the result reflects the last selection;
	 * each call makes new FileMediaItem wrappers.
	 */
	public List getMediaItemList()
	{
		List list = new ArrayList();
		Iterator itr = fileList.iterator();
		while (itr.hasNext())
		{
			list.add(new FileMediaItem((File) itr.next()));
		}
		return list;
	}
	
	protected List computeChildren()
	{
		ArrayList childrenNodes = new ArrayList();
		// Taken before the listing, so a change made while listing still compares as newer at the
		// next selection.
		dirLastModified = dir.lastModified();
		File[] dirs = ((FileSystemSource) source).getSubDirectories(dir);
		if (dirs == null) return childrenNodes;
		FileMediaContainer child = null;
				
		// Cancellation ends the loop early and returns the subdirectories built so far.
		for (int i = 0; (i < dirs.length) && !CancellableThread.isThreadCancelled(); i++)
		{
			child = new FileMediaContainer(dirs[i], (FileSystemSource) source);
			child.setContainerSelectedListener(this.selectionListener);
			childrenNodes.add(child);
		}
		this.needsRefresh = false;
		return childrenNodes;
	}
	
	protected boolean containerSelected()
	{
		if (path == null) return false;
			
		if (dir.lastModified() > dirLastModified)
		{
			// directory has changed - re-build it before searching
			JTree tree = ((MediaContainer) this.getRoot()).getTree();
			refresh(tree, (DefaultTreeModel) tree.getModel());
		}
		fileList = ((FileSystemSource) source).search(dir);
		GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
		gsp.writeStatus("Found "+fileList.size()+" items.", true);
		if (CancellableThread.isThreadCancelled()) return false;
		
		// Notifies the listener here and returns false, so MediaContainer.fireContainerSelected
		// does not notify a second time. A cancelled search returns earlier with no notification.
		if (selectionListener != null) selectionListener.containerSelected(this);
		return false; // listener already notified here
	}
	
}
