/*
 * Shows a single-selection Swing tree of media containers under a hidden root: local drives
 * (internal, removable and root filesystem) and UPnP servers found by a control point. Drives are
 * inserted at once, at the index held in numTopLevelSources. UPnP sources arrive on background
 * threads, and their nodes are added or removed on the event dispatch thread, which also updates
 * that shared index. Selecting a node cancels any running search, asks for absent removable media
 * and refreshes drive containers when flagged. It then either runs the container's selection
 * inside a progress-bar thread or expands the node and fires selection directly. The content
 * listener and filter reach only containers created after they are set.
 */
package com.pelnono.platform.media.sources;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.upnp.UPnPControlPoint;
import com.pelnono.platform.upnp.UPnPMediaContainer;
import com.pelnono.platform.upnp.UPnPMediaSource;
import com.pelnono.platform.util.Env;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import modelobjects.framework.threads.CancellableThread;
import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MediaSourcePane extends JPanel implements MediaSourceListener, TreeSelectionListener, TreeExpansionListener{

	protected static final Color BACKGROUND_COLOR = new Color(0xeeeefe);
	static Log log = LogFactory.getLog("com.pelnono.platform.media.sources.MediaSourcePane");

	private UPnPControlPoint upnpControlPoint = null;
	private AbstractPepperProgram pepperProgram;
	GuiServicesProvider gsp;
	JTree tree;
	private MediaContainer root;
	private ContainerSelectedListener contentListener;
	private String[] fileTypes = null;
	private boolean removableDrivesAdded = false; 
	/**
	 * Count of top-level children and the index where the next source is inserted; it rises on
	 * every add and falls on every UPnP removal, so it must stay between zero and the root's child
	 * count.
	 */
	private int numTopLevelSources = 0;
	private static ImageIcon folderIcon = null;

	/**
	 * Passed to each UPnP source and container when it is created; changing it later leaves
	 * existing UPnP nodes as they are.
	 */
	private int contentFilter = 0;

	/**
	 * Progress-bar thread of the latest selection that needed one; a new selection terminates it
	 * if it is still alive.
	 */
	CancellableThread containerSearchThread = null;


	public MediaSourcePane() {
		super();
		setLayout(new PartitionLayout(true, "r", 1));

		gsp = ClientManager.getInstance().getGuiServicesProvider();

		root = new MediaContainer("Root");

		tree = new JTree(root);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		// Each source is a direct child of the hidden root, so top-level rows show only through
		// the root handles.
		tree.setRootVisible(false);
		tree.setCellRenderer(new MediaTreeCellRenderer());
		tree.setRowHeight(21);
		tree.setBackground(BACKGROUND_COLOR);
		tree.addTreeSelectionListener(this);
		tree.addTreeExpansionListener(this);

		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		add(scrollPane);

		root.setTree(tree);
	}


	public MediaSourcePane(MediaContainer topLevelContainer) {
		this();
		// Called before any other source is added, so this container goes in at index zero and is
		// expanded at once.
		addNodeToTree(root, topLevelContainer, numTopLevelSources++);

		tree.expandPath(new TreePath(topLevelContainer.getPath()));
	}


	public void setContentFilter(int type) {
		contentFilter = type;
	}


	public void setContentSelectionListener(ContainerSelectedListener contentListener) {
		this.contentListener = contentListener;
	}


	public void addInternalDrive(String name, String dirPath, String[] fileTypes) {
		this.fileTypes = fileTypes;

		// Overwrites the shared file types, so the most recently added drive decides the value
		// held in fileTypes.
		MediaContainer c = addDrive(name, dirPath, fileTypes);
		ImageIcon hdIcon = new ImageIcon(gsp.getVisibleProgram().getCommonResource("resources/icons/hard_drive.png"));
		c.setLeafIcon(hdIcon);
		c.setOpenIcon(hdIcon);
		c.setClosedIcon(hdIcon);
	}


	public void addRemovableDrives(String[] fileTypes) {
		this.fileTypes = fileTypes;

		MediaContainer usbContainer = addDrive("USB Device", "/media/usbhd", fileTypes);
		ImageIcon usbIcon = new ImageIcon(gsp.getVisibleProgram().getCommonResource("resources/icons/usb_thumb_drive.png"));
		usbContainer.setLeafIcon(usbIcon);
		usbContainer.setOpenIcon(usbIcon);
		usbContainer.setClosedIcon(usbIcon);
		
		if (Env.isPad2()) {
			MediaContainer sdContainer =  addDrive("SD Card", "/media/card", fileTypes);
			ImageIcon sdIcon = new ImageIcon(gsp.getVisibleProgram().getCommonResource("resources/icons/sd_card.png"));
			sdContainer.setLeafIcon(sdIcon);
			sdContainer.setOpenIcon(sdIcon);
			sdContainer.setClosedIcon(sdIcon);
		}
		
		removableDrivesAdded = true;
	}


	public void addRootDrive(String[] fileTypes) {
		this.fileTypes = fileTypes;

		MediaContainer rootDriveContainer;
		
		if (Env.isWindows()) {
			rootDriveContainer = addDrive("C:\\", "C:\\", fileTypes);
		} else {
			rootDriveContainer = addDrive("/", "/", fileTypes);
		}
		ImageIcon hdIcon = new ImageIcon(gsp.getVisibleProgram().getCommonResource("resources/icons/hard_drive.png"));
		rootDriveContainer.setLeafIcon(hdIcon);
		rootDriveContainer.setOpenIcon(hdIcon);
		rootDriveContainer.setClosedIcon(hdIcon);
	}


	/**
	 * Links source and container both ways and hands the container whichever selection listener is
	 * current at this moment.
	 */
	private FileMediaContainer addDrive(String name, String path, String[] fileTypes) {

		FileSystemSource source = new FileSystemSource(name, path, fileTypes);

		FileMediaContainer container = new FileMediaContainer(source, name);

		addNodeToTree(root, container, numTopLevelSources++);
		container.setContainerSelectedListener(contentListener); 
		source.setContainer(container);

		return container;
	}


	/**
	 * Starts the control point on its own thread so that discovery and the initial source listing
	 * do not block the caller; the title is not used.
	 */
	public void addSharedSources(final String title) {
		Thread t = new Thread("enableupnp") {
			public void run() {
				enableUPnP(true);
			}
		};
		t.start();
	}


	public void rescan() {
		// Does nothing until UPnP has been started.
		if (upnpControlPoint != null) upnpControlPoint.search();
	}


	public void shutdownUPnP() {
		enableUPnP(false);
	}


	/**
	 * Enabling always builds a new control point; an existing one is detached, stopped and its
	 * nodes queued for removal first, so calling it twice leaves no stale UPnP nodes.
	 */
	private void enableUPnP(boolean enable) {

		if (enable) {

			log.info("UPnP Started");

			if (upnpControlPoint != null) {
				upnpControlPoint.removeMediaSourceListener(this);
				upnpControlPoint.stop();
				// Removal is only queued on the event thread, so it can run after new sources have
				// already been queued for adding.
				removeAllUPnPSourceNodes();
			}

			upnpControlPoint = new UPnPControlPoint();
			upnpControlPoint.start();

			// The listener is registered before the sources already known at start are added.
			upnpControlPoint.addMediaSourceListener(this);
			List sources = upnpControlPoint.getMediaSources();
			Iterator itr = sources.iterator();
			while (itr.hasNext()) {
				UPnPMediaSource source = (UPnPMediaSource)itr.next();
				addUPnPSource(source);
			}

		} else {

			log.info("UPnP Stopped");

			if (upnpControlPoint != null) {
				upnpControlPoint.removeMediaSourceListener(this);
				upnpControlPoint.stop();
			}
		}
	}


	public void enableRendezvous() {
	}
	
	
	/**
	 * Each event gets its own thread because adding queries the source's containers first; sources
	 * that are not UPnP are ignored.
	 */
	public void mediaSourceAdded(final MediaSource source) {
		Thread t = new Thread("mediasource add") {
			public void run() {
				if (source instanceof UPnPMediaSource) {
					addUPnPSource((UPnPMediaSource) source);
				}
			}
		};
		t.start();
	}


	public void mediaSourceRemoved(final MediaSource source) {
		Thread t = new Thread("mediasource remove") {
			public void run() {
				if (source instanceof UPnPMediaSource) { 
					removeUPnPSourceNode((UPnPMediaSource) source);
				}
			}
		};
		t.start();
	}


	/**
	 * Synchronization covers only queuing; the search and removal themselves run later on the
	 * event thread.
	 */
	private synchronized void removeUPnPSourceNode(final UPnPMediaSource upnpSource) {

		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				for (int i=0; i<root.getChildCount(); i++) {
					MediaContainer c = (MediaContainer) root.getChildAt(i);
					if (c instanceof UPnPMediaContainer && c.getSource() == upnpSource) {
						root.remove(c);
						// keep the insert position of later top-level sources within the child count
						numTopLevelSources--;
						((DefaultTreeModel)tree.getModel()).nodeStructureChanged(root);
						log.debug("Remove Node from Media Source Tree");;
						// Removing shifts later siblings down by one, so the same index is checked
						// again.
						i--;
					}
				}
			}
		});
	}


	/**
	 * Matches by identity of the source object, not by equality.
	 */
	private boolean hasUPnPSourceNode(UPnPMediaSource upnpSource) {
		for (int i=0; i<root.getChildCount(); i++) {
			MediaContainer c = (MediaContainer) root.getChildAt(i);
			if (c instanceof UPnPMediaContainer && c.getSource() == upnpSource) return true;
		}
		return false;
	}


	private void removeAllUPnPSourceNodes() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// Walking backwards means each removal shifts only children that have already been
				// checked.
				for (int i=root.getChildCount()-1; i>=0; i--) {
					if (root.getChildAt(i) instanceof UPnPMediaContainer) {
						root.remove(i);
						numTopLevelSources--;
					}
				}
				((DefaultTreeModel)tree.getModel()).nodeStructureChanged(root);
			}
		});
	}


	public void addUPnPSource(final UPnPMediaSource source) {

		// A source with no containers for the current filter is never shown.
		List containerList = source.getContainerList(contentFilter);
		if (containerList.size() > 0) {

			// The structure change on the root can drop the selection, so the path taken here is
			// set again afterwards.
			final TreePath selectedPath = tree.getSelectionPath();
			
			final UPnPMediaContainer sourceContainer = new UPnPMediaContainer(source, contentFilter);
			sourceContainer.setContainerSelectedListener(contentListener); 

			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					// The check runs on the event thread, so two add threads for the same source
					// still insert a single node.
					if (hasUPnPSourceNode(source)) return;
					addNodeToTree(root, sourceContainer, numTopLevelSources++);
					((DefaultTreeModel)tree.getModel()).nodeStructureChanged(root);
					tree.setSelectionPath(selectedPath);
				}
			});
		}
	}


	/**
	 * Selecting the expanded path fires valueChanged, so expanding a node also loads its contents.
	 */
	public void treeExpanded(TreeExpansionEvent event) {
		TreePath selection = event.getPath();
		log.debug("in treeExpanded");
		tree.setSelectionPath(selection);
	}


	public void treeCollapsed(TreeExpansionEvent event) {
	}


	/**
	 * insertNodeInto fires the model's insert event; pos must lie from zero to the parent's child
	 * count.
	 */
	public void addNodeToTree(MutableTreeNode parentNode, MutableTreeNode childNode, int pos) {
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		treeModel.insertNodeInto(childNode, parentNode, pos);
	}


	/**
	 * The work is deferred and re-reads the current selection, so it acts on the tree's state when
	 * it runs rather than on the event's path.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		log.debug("in valueChanged");

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final TreePath selection = tree.getSelectionPath();

				if (selection != null) {
					final MediaContainer c = (MediaContainer) selection.getLastPathComponent();

					if (containerSearchThread != null && containerSearchThread.isAlive()) { 
						gsp.writeStatus("Canceling previous search...", true);
						log.debug("cancelling previous search..");
						containerSearchThread.terminate(5000);
					}

					c.fireContainerSelectionStart();

					if (c instanceof FileMediaContainer) {
						// sourceContainer is the drive's top-level container, which may differ
						// from c when a subfolder is selected.
						FileSystemSource source = (FileSystemSource) c.getSource();
						FileMediaContainer sourceContainer = source.getContainer();
						// Prompts again until the device is available or the user cancels; after
						// each OK the selected node is refreshed and collapsed before the check
						// repeats.
						while (!source.isAvailable()) {
							String deviceName = c.getSource().getName();
							String dialogText = "Please insert a " + deviceName + ".";
							// Example: "SD Card" starts with S, giving "Please insert an SD Card."
							// while "USB Device" keeps "a".
							if (deviceName.startsWith("S")) dialogText = "Please insert an "+deviceName+"."; 
							// On cancel the drive's children are dropped, the drive is marked for
							// refresh, and selection completes with nothing loaded.
							if (JOptionPane.CANCEL_OPTION == JOptionPane.showOptionDialog(gsp.getMainFrame(), dialogText, "Insert Device", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null)) {

								if (sourceContainer != null) {
									sourceContainer.releaseChildren((DefaultTreeModel) tree.getModel());
									((DefaultTreeModel)tree.getModel()).nodeChanged(sourceContainer);
									sourceContainer.needsRefresh = true;
								}	
								c.fireContainerSelected();
								return;
							}

							((FileMediaContainer)c).refresh(tree, (DefaultTreeModel) tree.getModel());
							((DefaultTreeModel) tree.getModel()).nodeChanged(c);
							tree.collapsePath(selection);
						}	
						// Completes a refresh left pending when an earlier prompt was cancelled.
						if (sourceContainer != null && sourceContainer.needsRefresh) {
							sourceContainer.refresh(tree, (DefaultTreeModel) tree.getModel());
						}
					}

					// In this branch fireContainerSelected runs in the progress-bar thread, while
					// the expansion is posted back to the event thread.
					if (c.needsCancellableThread()) {
						containerSearchThread = gsp.showProgressBar(new Runnable() {
							public void run() {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										tree.expandPath(selection);
									}
								});
								c.fireContainerSelected();
							}
						}, "Searching...", true);		

					} else {
						tree.expandPath(selection);
						c.fireContainerSelected();
					}
				}
			}
		});
	}


	/**
	 * Expands the ancestors, optionally selects the node, and scrolls only when the node's row
	 * falls outside the visible extent.
	 */
	public  void makeNodeVisible(DefaultMutableTreeNode node,boolean selectNode) {
		TreePath nodePath = new TreePath(node.getPath());
		getTree().makeVisible(nodePath);
		if(selectNode)
			getTree().setSelectionPath(nodePath);

		Rectangle nodeBounds = getTree().getPathBounds(nodePath);

		// Finds the enclosing viewport; the class is looked up once and cached, and a tree outside
		// a scroll pane is left unscrolled.
		JViewport viewport = (JViewport)SwingUtilities.getAncestorOfClass(jViewportClass == null  ? (jViewportClass = loadClass("javax.swing.JViewport")) : jViewportClass, getTree()); 
		if(viewport == null)
			return;

		int parentHeight = viewport.getExtentSize().height;
		// The tree's y location turns negative as the viewport scrolls down, so adding it converts
		// node bounds to viewport coordinates.
		int treeOffset = getTree().getLocation().y;
		int nodeTop = nodeBounds.y + treeOffset;
		int nodeBot = nodeBounds.y + nodeBounds.height + treeOffset;

		// Example: extent height 200, tree y offset -50, node y 30 → top -20 < 0, so it scrolls.
		// The parent is scrolled to first so its row tends to stay in view above the node.
		if(nodeTop < 0 || nodeBot > parentHeight) {
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
			if(parentNode != null) {
				TreePath parentPath = new TreePath(parentNode.getPath());
				scrollPathToVisible(parentPath, false);
				repaint();
			}
			scrollPathToVisible(nodePath, false);
			repaint();
		}
	}


	public void scrollPathToVisible(TreePath nodePath) {
		scrollPathToVisible(nodePath, false);
	}


	/**
	 * When horizontalToo is false the rectangle is widened to start at x zero; for bounds x 40 and
	 * width 100 it becomes x 0 and width 140, keeping the left edge in view.
	 */
	public void scrollPathToVisible(TreePath nodePath, boolean horizontalToo) {
		Rectangle nodeBounds = getTree().getPathBounds(nodePath);
		if(!horizontalToo) {
			int x = nodeBounds.x;
			nodeBounds.x = 0;
			nodeBounds.width += x;
		}
		getTree().scrollRectToVisible(nodeBounds);
	}


	public JTree getTree() {
		return tree;
	}


	/**
	 * Takes text, icon and font from each MediaContainer, so every node decides how it looks in
	 * each state.
	 */
	class MediaTreeCellRenderer extends DefaultTreeCellRenderer {

		public MediaTreeCellRenderer() {
		}


		public Component getTreeCellRendererComponent(JTree tree, 	Object value, boolean selected, boolean expanded, boolean isLeaf, 	int rowNum, boolean hasFocus) {

			Component comp = super.getTreeCellRendererComponent(tree, value, selected, expanded, isLeaf, 	rowNum, hasFocus);

			if (value instanceof MediaContainer) {

				MediaContainer node = (MediaContainer) value;

				if (comp instanceof JLabel) {
					((JLabel) comp).setText(node.getNodeString(expanded, selected, isLeaf, hasFocus));
					((JLabel) comp).setIcon(node.getNodeIcon(expanded, selected, isLeaf, hasFocus));
					((JLabel) comp).setFont(node.getNodeFont(expanded, selected, isLeaf, hasFocus));
				}
			}

			// Set on every call so that rows which are not selected match the tree's background
			// colour.
			setBackgroundNonSelectionColor(BACKGROUND_COLOR);

			return comp;

		}


		public Dimension getPreferredSize() {

			//Add some space for file label
			Dimension retDimension = super.getPreferredSize();

			if (retDimension != null) {
				// Example: a preferred width of 120 becomes 128, and the height is unchanged.
				retDimension = new Dimension(retDimension.width + 8, retDimension.height);
			}
			return retDimension;
		}
	}


	/**
	 * Wraps a missing class in NoClassDefFoundError, keeping the original exception as its cause.
	 */
	static Class loadClass(String s) {
		try{
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	/**
	 * Filled on the first makeNodeVisible call and reused after that.
	 */
	static Class jViewportClass;


}
