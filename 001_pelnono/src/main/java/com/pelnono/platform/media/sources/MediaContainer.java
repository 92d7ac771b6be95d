package com.pelnono.platform.media.sources;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.UIManager;

import modelobjects.util.swing.DynamicTreeNode;

/**
 * MediaContainer          <br>
 * 
 * @see MediaSource
 */
public class MediaContainer extends DynamicTreeNode
{
	protected MediaSource source = null;
	protected ContainerSelectedListener selectionListener = null;
	protected String name;
	protected JTree tree;
	
	protected List mediaItemList = null;
	protected boolean needsCancellableThread = true;
	
	private Font nodeFont = null;
	
	
	/**
	 * MediaContainer Constructor
	 * @param  name  the name shown for this container
	 */
	public MediaContainer(String name)
	{
		super(name, true);
		this.name = name;
	}
	
	public MediaContainer(Object mediaObject, MediaSource source)
	{
		super(mediaObject, true); // all MediaContainers are folders
		this.source = source;
		// Subclasses may later replace this name with their own.
		this.name = source.getName();
	}
	
	public JTree getTree()
	{
		return tree;
	}
	public void setTree(JTree tree)
	{
		this.tree = tree;
	}

	
	public void setContainerSelectedListener(ContainerSelectedListener listener)
	{
		this.selectionListener = listener;
	}
	
	public void fireContainerSelected()
	{
		// Subclasses return true to have the listener notified here. They return false when they
		// have already notified it themselves.
		if (this.containerSelected()) 
		{
			if (selectionListener != null) selectionListener.containerSelected(this);
		}
	}
	
	public void fireContainerSelectionStart()
	{
		if (selectionListener != null) selectionListener.containerSelectionStart(this);
	}
	
	protected boolean containerSelected()
	{
		// set status
		GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
		// The base container only clears the status bar and lets the listener be notified.
		gsp.writeStatus(""); // clear status bar
		return true;
	}
	
	
	
	/*
	 * Called when the container is expanded; returns true if new child
	 * containers were found.
	 */
	protected boolean containerExpanded()
	{
		// By default no new children are ever found.
		return false;
	}
	
	/**
	 * Returns human readable string representation
	 */
	public String toString()
	{
		return name;
	}
	
	public String getName()
	{
		return name;
	}

	public MediaSource getSource()
	{
		return source;
	}

	/**
	 * Overrides super so all containers are enabled folders
	 */
	public boolean isLeaf()
	{
		// Always false, so even an empty container is drawn as a folder that can be expanded.
		return false;
	}

	/**
	 * Returns the existing children, or an empty list if there are none
	 */
	protected List computeChildren()
	{
		List list = getchildren();
		// Returns an empty Vector instead of null when no children exist yet.
		return (list == null ? new Vector() : list);
	}

	
	public List getMediaItemList()
	{
		// The empty list is new on each call and not stored, so anything added to it is lost.
		if (mediaItemList == null) return new ArrayList();
		return mediaItemList;
	}
	
	public void setNeedsCancellableThread(boolean needs)
	{
		this.needsCancellableThread = needs;
	}
	
	
	public boolean needsCancellableThread()
	{
		return this.needsCancellableThread;
	}
	
	
	/**
	* returns the font used by the nodes in the tree
	* 
	*/
	public Font getNodeFont(boolean isExpanded, boolean isSelected, boolean isLeaf, boolean hasFocus)
	{
		// The font is cached on the first call and the arguments are ignored. A later change to
		// "Tree.font" is not picked up.
		if(nodeFont == null)	nodeFont = UIManager.getFont("Tree.font");
		return nodeFont;
	}
	

}
