package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 *
 * The specific object to be placed in the tray.  The object can appear as a button
 * (optionally with a popup menu) or as an arbitrary UI component.
 *
 * @see SystemTray
 * @see SystemTrayAction
 *
 */
public class SystemTrayObject {
	// Private Members
	private String id = null;
	private String displayName = null;
	private ImageIcon defaultIcon = null;
	private ImageIcon disabledIcon = null;
	private List menuItemList = null;
	private String tooltipText = null;
	private JComponent uiComponent;
	
	private javax.swing.JButton	button = null;
	
	private MenuShower shower = null;
	/**
	 * Set only by SystemTray.add and addComponent. The popup code dereferences it, so menus work
	 * only after the object is in a tray.
	 */
	private SystemTray parent = null;	
	
	/**
	 * The button shows displayName as text; a later setDisplayName does not change it.
	 */
	public SystemTrayObject(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
		button = new JButton(displayName);
	}

	/**
	 * The button shows only the icon. displayName is still kept as the tooltip fallback.
	 */
	public SystemTrayObject(String id, String displayName, ImageIcon defaultIcon) {
		this.id = id;
		this.displayName = displayName;
		this.defaultIcon = defaultIcon;
		button = new JButton(defaultIcon);
	}
	
	/**
	 * Leaves button null, so setMenu, showMenu and setMenuWithAction do nothing. This object suits
	 * SystemTray.addComponent, not add.
	 */
	public SystemTrayObject(String id, String displayName, JComponent component) {
		this.id = id;
		this.displayName = displayName;
		uiComponent = component;
	}
	
	public JButton getButton() {
		return button;
	}
	
	public JComponent getUIComponent() {
		return uiComponent;
	}	

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}
	
	public ImageIcon getDefaultIcon() {
		return defaultIcon;
	}

	public ImageIcon getDisabledIcon() {
		return disabledIcon;
	}
	public void setDisabledIcon(ImageIcon disabledIcon) {
		this.disabledIcon = disabledIcon;
	}	
	
	public JPopupMenu getMenu() {
		if (shower != null)	{
			return shower.getPopupMenu();
		} else return null;
	}
	
	public Action getAction() {
		if (shower != null) {
			return shower.getAction();
		} else return null;
	}

	/**
	 * The mouse listener is registered once. Later calls only swap the menu, so repeated calls do
	 * not stack listeners.
	 */
	public void setMenu(JPopupMenu theMenu) {
		if (button != null) {
			if (shower == null) {
				shower = new MenuShower(theMenu);
				button.addMouseListener(shower);
			} else shower.setPopupMenu(theMenu);
		}
	}
	
	public void showMenu() {
		if (button != null && shower != null) {
			shower.showPopup(button);
		}
	}

	/**
	 * Displays a menu regardless of whether or not the system tray button has been
	 * clicked.  The display time is currently not used.
	 *
	 * @param theMenu
	 * @param secondsToShow
	 */
	public void showMenu(JPopupMenu theMenu, int secondsToShow) {
		if (button != null) {
			// A throwaway shower, so the menu set through setMenu stays in place. It still reads
			// parent, so the object must already be in a tray.
			MenuShower shower = new MenuShower(theMenu);
			shower.showPopup(button);
		}
	}

	/**
	 * Displays a menu and automatically performs an action when the system tray button 
	 * is clicked.
	 *
	 * @param theMenu
	 * @param theAction
	 */
	public void setMenuWithAction(JPopupMenu theMenu, Action theAction) {
		if (button != null) {
			if (shower == null) {
				shower = new MenuShower(theMenu, theAction);
				button.addMouseListener(shower);
			} else {
				shower.setPopupMenu(theMenu);
				shower.setAction(theAction);
			}
		}
	}

	public void setTooltipText(String text) {
		tooltipText = text;
	}

	public String getTooltipText() {
		// Falls back to displayName when no tooltip was set.
		if (tooltipText == null) return displayName;
		else return tooltipText;
	}

	public void setParent(SystemTray tray) {
		parent = tray;
	}

	class MenuShower extends MouseAdapter {
		private JPopupMenu popup = null;
		private Action action = null;

		public MenuShower(JPopupMenu thePopup) {
			this.popup = thePopup;
		}

		public MenuShower(JPopupMenu thePopup, Action theAction) {
			this.popup = thePopup;
			this.action = theAction;
		}

		/**
		 * Menus open on release, not on press.
		 */
		public void mousePressed(MouseEvent me) {}

		public void mouseReleased(MouseEvent me) {
			showPopUp(me);
		}

		void showPopUp(MouseEvent me) {
			if (!parent.popupsEnabled()) return;
			// The action runs before the popup, even when the popup is empty. Its source is this
			// SystemTrayObject, not the button.
			if (action != null) action.actionPerformed(new ActionEvent(SystemTrayObject.this, 0, "mouseReleased"));
			// A visible popup is not reopened, and a menu with no items is never shown.
			if (popup != null && (!popup.isVisible() && popup.getComponentCount() > 0)) {
				Point newloc = calculateXY(me);
				popup.show(me.getComponent(), newloc.x, newloc.y);
			}
		}

		private Point calculateXY(MouseEvent me) {
			return doCalc(me.getComponent());
		}
		
		private Point calculateXY(Component comp) {
			return doCalc(comp);			
		}

		/**
		 * Puts the popup's bottom-right corner 5 pixels right of the component's top-left, so it
		 * opens above and to the left. A 120 by 80 popup gets (-115, -80) in component
		 * coordinates.
		 */
		private Point doCalc(Component comp) {
			Dimension psz = popup.getPreferredSize();
			Point loc = new Point(5, 0);
			SwingUtilities.convertPointToScreen(loc, comp);
			loc.y -= psz.height; // pop-up height
			loc.x -= psz.width; // pop-up width
			SwingUtilities.convertPointFromScreen(loc, comp);
			return loc;
		}

		/**
		 * Displays the popup menu for this object.
		 *
		 * @param comp
		 */
		void showPopup(Component comp) {
			if (!parent.popupsEnabled()) return;
			if (popup != null && !popup.isVisible() && popup.getComponentCount() > 0) {
				Point newloc = calculateXY(comp);
				popup.show(comp, newloc.x, newloc.y);
			}
		}

		/**
		 * Sets the popup menu associated with the system tray object.
		 *
		 * @param thePopup
		 */
		public void setPopupMenu(JPopupMenu thePopup) {
			popup = thePopup;
		}

		/**
		 * Sets the action to perform when the system tray object is clicked.
		 *
		 * @param theAction
		 */
		public void setAction(Action theAction) {
			action = theAction;
		}

		/**
		 * Returns the action if any that is to run when the popup menu is displayed.
		 *
		 * @return
		 */
		public Action getAction() {
			return action;
		}

		/**
		 * Returns the associated popup menu.
		 *
		 * @return
		 */
		public JPopupMenu getPopupMenu() {
			return popup;
		}
	}
}
