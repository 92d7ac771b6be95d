package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains the current collection of image objects available in the system tray.
 * Each newly added object is placed in front of the objects already in the tray
 * (i.e.: the last one added shows up at the left edge of the tray).  Implements a
 * common background
 *
 * @see SystemTrayObject
 * @see SystemTrayAction
 * @see JToolBar
 * @see PepperMenuBar
 *
 */
public class SystemTray extends GradientPanel {
	// method name constants
	private static final String ADD_METHOD = "add";
	private static final String REMOVE_METHOD = "remove";
	// ------------------

	public static final String TIME_ID = "PepperTimeLabel";
	// Private Members
	static Log log = LogFactory.getLog("com.pelnono.guiutils");
	private JToolBar	toolBar;
	private JToolBar	timeToolBar;
	/**
	 * componentMap holds the component shown for each id, and trayObjectMap holds the object
	 * itself. add, addComponent and remove keep both maps keyed by the same id.
	 */
	private HashMap		componentMap;
	private HashMap 	trayObjectMap;
	private boolean		popupsEnabled = true;

	private JPanel timePanel = null;

	public SystemTray() {
		// UIManager.getColor returns null for an undefined key, so both gradient colors must be
		// installed in the look-and-feel defaults before construction.
		super(UIManager.getColor("PepperFlagPanel.background"), UIManager.getColor("PepperFlagPanel.background2"));
		initGUI();
	}

	private void initGUI() {
		componentMap = new HashMap();
		trayObjectMap = new HashMap();

		setLayout(new BorderLayout(0, 0));
		setBorder(new EmptyBorder(0, 4, 0, 4));
		JPanel timePanel = new JPanel();
		
		
		// toolBarPanel uses a right-aligned flow so that sys tray items are justified flush right
		JPanel toolBarPanel = new JPanel();
		toolBarPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		toolBarPanel.setOpaque(false);

		// add objects to me panel.
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setOpaque(false);
		toolBar.setBorder(new EmptyBorder(2, 0, 2, 0));

		toolBarPanel.add(toolBar);
		add(toolBarPanel, BorderLayout.SOUTH);
		this.setPreferredSize(new Dimension(194, 28));
	}

	/**
	 * Adds a new system tray item to the tray.
	 *
	 * @param info
	 */
	public void add(SystemTrayObject info) {
		JButton b = info.getButton();
		// Index 0 puts the newest item at the left edge, ahead of the existing ones.
		toolBar.add(b,0);
		// These settings strip the button chrome so that only the icon or text shows over the
		// gradient.
		b.setBorder(new EmptyBorder(0,1,0,1));
		b.setOpaque(false);
		b.setFocusPainted(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		// A repeated id replaces both map entries, but the earlier component stays in the toolbar,
		// where remove(id) can no longer reach it.
		componentMap.put(info.getId(), b);
		trayObjectMap.put(info.getId(), info);
		// Listeners get property "add" with the id as the new value. The object's parent is set
		// only after this event.
		firePropertyChange(ADD_METHOD, null, info.getId()); 
		info.setParent(this);

	}
	/**
	 * Adds a component to the tray.
	 *
	 * @param info
	 */
	public void addComponent(SystemTrayObject info) {
		// Unlike add, the component keeps its own styling. setIcon and setText leave it alone
		// unless it is a JButton.
		JComponent c = info.getUIComponent();
		toolBar.add(c,0);
		componentMap.put(info.getId(), c);
		trayObjectMap.put(info.getId(), info);
		firePropertyChange(ADD_METHOD, null, info.getId()); 
		info.setParent(this);
	}
	
	/**
	 * Removes a system tray item from the tray.
	 *
	 * @param objectId
	 */
	public void remove(String objectId) {
		JComponent c = (JComponent) componentMap.get(objectId);
		// An unknown id is ignored and fires no "remove" event.
		if (c == null) return;
		toolBar.remove(c);
		toolBar.revalidate();
		toolBar.repaint();
		componentMap.remove(objectId);
		trayObjectMap.remove(objectId);
		// Fired with the id as the old value and null as the new value.
		firePropertyChange(REMOVE_METHOD, objectId, null); 
	}
	
	/**
	 * Returns a UI component from the tray.
	 *
	 * @param objectId
	 * @return
	 */
	public JComponent getComponent(String objectId) {
		return (JComponent) componentMap.get(objectId);
	}

	/**
	 * Sets the icon for the specified system tray object.
	 *
	 * @param objectId
	 * @param icon
	 */
	public void setIcon(String objectId, Icon icon) {
		JComponent c = getComponent(objectId);
		if (c != null) {
			if ( c instanceof JButton ) {
				JButton b = (JButton) c;
				b.setIcon(icon);
				b.setBackground(Color.white);
			}
		}
	}

	/**
	 * Sets the text for the specified system tray object.
	 *
	 * @param objectId
	 * @param text
	 */
	public void setText(String objectId, String text) {
		JComponent c = getComponent(objectId);
		if (c != null) {
			if ( c instanceof JButton ) {
				JButton b = (JButton) c;
				b.setText(text);
			}
		}
	}

	/**
	 * Sets the tooltip text for the specified system tray object.
	 *
	 * @param objectId
	 * @param text
	 */
	public void setToolTipText(String objectId, String text) {
		JComponent c = getComponent(objectId);
		if (c != null) {
			c.setToolTipText(text);
		}
	}	

	/**
	 * Returns the SystemTrayObject with the specified id.
	 *
	 * @param objectId
	 * @return
	 */
	public SystemTrayObject getSystemTrayObject(String objectId) {
		return (SystemTrayObject) trayObjectMap.get(objectId);
	}
	
	/**
	 * Checked before every popup and click action of the tray's objects; false suppresses both.
	 */
	public void enablePopups(boolean state) {
		popupsEnabled = state;
	}
	
	public boolean popupsEnabled() {
		return popupsEnabled;
	}
}
