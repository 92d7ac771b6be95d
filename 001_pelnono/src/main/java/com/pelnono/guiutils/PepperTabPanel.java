package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ButtonUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A strip of {@link TabButton}s in one row, used for the section tabs of a program and for the
 * Binder's flags. Each tab has an id, a title and a data object, held in a {@link TabInfo} that
 * its {@link TabButtonModel} carries; the buttons are kept in a {@link TabButtonGroup}, so at
 * most one tab is selected.
 * <p>
 * A click on a tab (also on the one already selected) fires a {@link ChangeEvent} whose source is
 * the clicked {@link TabButton}. Selecting a tab from code fires nothing unless
 * {@link #setSelectedIndex(int, boolean)} asks for it. The row sits in a viewport, so tabs that
 * don't fit are cut off; {@link #scrollToSelected()} brings the selected one into view.
 *
 * @see TabButton
 * @see TabButtonGroup
 */
public class PepperTabPanel extends JPanel {
	static Log log = LogFactory.getLog("com.pelnono.guiutils");

	/**
	 * The rotation handed to each new {@link TabButton}.
	 */
	private int rotation;

	/**
	 * The UI shared by every tab, or null for a new {@link PepperButtonUI} per tab.
	 */
	private ButtonUI buttonUI;

	private TabButtonGroup group = new TabButtonGroup();
	private JPanel strip;
	private JViewport viewport;
	private TabClickListener tabClickListener = new TabClickListener();

	private Color gradientTop;
	private Color gradientBottom;
	private Image backgroundImage;

	/**
	 * Creates an empty tab strip whose tabs paint with their own {@link PepperButtonUI}.
	 *
	 * @param rotation the rotation of the tab buttons, one of the TabButton ROTATE_ values
	 */
	public PepperTabPanel(int rotation) {
		this(rotation, null);
	}

	/**
	 * Creates an empty tab strip whose tabs all paint with the given UI.
	 *
	 * @param rotation the rotation of the tab buttons, one of the TabButton ROTATE_ values
	 * @param buttonUI the UI of every tab, or null for a {@link PepperButtonUI} per tab
	 */
	public PepperTabPanel(int rotation, ButtonUI buttonUI) {
		super(new BorderLayout());
		this.rotation = rotation;
		this.buttonUI = buttonUI;
		strip = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		strip.setOpaque(false);
		viewport = new JViewport();
		viewport.setOpaque(false);
		viewport.setView(strip);
		super.add(viewport, BorderLayout.CENTER);
	}

	/**
	 * Paints a vertical gradient from top to bottom behind the tabs; it takes the place of the
	 * background image.
	 */
	public void setBackgroundGradient(Color top, Color bottom) {
		gradientTop = top;
		gradientBottom = bottom;
		backgroundImage = null;
		repaint();
	}

	/**
	 * Tiles the image from left to right behind the tabs; it takes the place of the gradient.
	 */
	public void setBackgroundImage(Image image) {
		backgroundImage = image;
		gradientTop = null;
		gradientBottom = null;
		repaint();
	}

	/**
	 * Paints the plain background if the panel is opaque, then the background image or gradient
	 * when one is set (also when the panel is not opaque).
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = getWidth();
		int h = getHeight();
		if (backgroundImage != null) {
			int iw = backgroundImage.getWidth(this);
			for (int x = 0; iw > 0 && x < w; x += iw) {
				g.drawImage(backgroundImage, x, 0, this);
			}
		} else if (gradientTop != null && gradientBottom != null) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setPaint(new GradientPaint(0, 0, gradientTop, 0, h, gradientBottom));
			g2.fillRect(0, 0, w, h);
		}
	}

	/**
	 * Returns the number of tabs.
	 */
	public int getTabCount() {
		return group.getButtonCount();
	}

	/**
	 * Returns the button of the tab at index.
	 */
	public TabButton getTabButton(int index) {
		return group.elementAt(index);
	}

	/**
	 * Returns the index of the first tab with this id, or -1.
	 */
	public int indexOfTabById(String id) {
		return group.indexOfTabById(id);
	}

	/**
	 * Returns the index of this tab button, or -1.
	 */
	public int indexOfTab(TabButton button) {
		int count = getTabCount();
		for (int i = 0; i < count; i++) {
			if (getTabButton(i) == button) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds a tab at the end.
	 *
	 * @param id the tab id
	 * @param title the text on the tab
	 * @param data the object the tab stands for
	 * @param tabConfig how the tab is drawn; null leaves the button unconfigured
	 * @param select true to select the new tab (no event is fired)
	 * @param duringInit true while a batch of tabs is added; {@link #display()} lays them out
	 * @return the new tab's button
	 */
	public TabButton addTab(String id, String title, Object data, TabConfig tabConfig,
			boolean select, boolean duringInit) {
		TabButton button = makeTab(id, title, data, getTabCount(), tabConfig, select);
		if (!duringInit) {
			display();
		}
		return button;
	}

	/**
	 * Inserts a tab at index; an index past the end appends it.
	 *
	 * @param id the tab id
	 * @param title the text on the tab
	 * @param data the object the tab stands for
	 * @param index where the tab goes
	 * @param tabConfig how the tab is drawn; null leaves the button unconfigured
	 * @param select true to select the new tab (no event is fired)
	 * @return the new tab's button
	 */
	public TabButton insertTab(String id, String title, Object data, int index,
			TabConfig tabConfig, boolean select) {
		TabButton button = makeTab(id, title, data, index, tabConfig, select);
		display();
		return button;
	}

	private TabButton makeTab(String id, String title, Object data, int index,
			TabConfig tabConfig, boolean select) {
		TabInfo info = new TabInfo(id, title, data);
		TabButton button = (buttonUI == null) ? new TabButton(title, rotation)
				: new TabButton(title, rotation, 3, buttonUI);
		button.setModel(new TabButtonModel(info));
		info.button = button;
		if (tabConfig != null) {
			button.setTabConfig(tabConfig);
		}
		button.addActionListener(tabClickListener);
		if (index > getTabCount()) {
			index = getTabCount();
		}
		group.add(button, index);
		strip.add(button, index);
		if (select) {
			button.setSelected(true);
		}
		return button;
	}

	/**
	 * Removes the tab at index. A removed selected tab leaves no tab selected.
	 */
	public void removeTabAt(int index) {
		TabButton button = getTabButton(index);
		button.removeActionListener(tabClickListener);
		button.startTimer(false);
		group.remove(button);
		strip.remove(button);
		display();
	}

	/**
	 * Removes the tab at index (the panel's components are its tabs).
	 */
	public void remove(int index) {
		removeTabAt(index);
	}

	/**
	 * Gives the tab with this id a new title and drawing configuration.
	 *
	 * @return false when no tab has this id
	 */
	public boolean renameTab(String id, String newTitle, TabConfig tabConfig) {
		TabInfo info = getTabInfo(id);
		if (info == null) {
			return false;
		}
		info.title = newTitle;
		info.button.setText(newTitle);
		if (tabConfig != null) {
			info.button.setTabConfig(tabConfig);
		}
		display();
		return true;
	}

	/**
	 * Returns the index of the selected tab, or -1.
	 */
	public int getSelectedIndex() {
		return group.getSelectedIndex();
	}

	/**
	 * Selects the tab at index without firing an event; -1 clears the selection.
	 */
	public void setSelectedIndex(int index) {
		setSelectedIndex(index, false);
	}

	/**
	 * Selects the tab at index; -1 clears the selection.
	 *
	 * @param notify true to tell the change listeners, with this panel as the source
	 */
	public void setSelectedIndex(int index, boolean notify) {
		if (index == -1) {
			clearSelected();
		} else {
			getTabButton(index).setSelected(true);
		}
		if (notify) {
			fireStateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * Leaves no tab selected.
	 */
	public void clearSelected() {
		group.clearSelection();
	}

	/**
	 * Scrolls the row so the selected tab is in view.
	 */
	public void scrollToSelected() {
		int index = getSelectedIndex();
		if (index != -1) {
			TabButton button = getTabButton(index);
			strip.scrollRectToVisible(button.getBounds());
		}
	}

	/**
	 * Returns the data of the tab with this id, or null.
	 */
	public Object getData(String id) {
		TabInfo info = getTabInfo(id);
		return (info == null) ? null : info.getData();
	}

	/**
	 * Returns the data of the tab at index, or null when there is no such tab.
	 */
	public Object getDataAt(int index) {
		if (index < 0 || index >= getTabCount()) {
			return null;
		}
		return getTabInfo(index).getData();
	}

	/**
	 * Returns the information of the tab at index.
	 */
	public TabInfo getTabInfo(int index) {
		return group.modelAt(index).getTabInfo();
	}

	/**
	 * Returns the information of the tab with this id, or null.
	 */
	public TabInfo getTabInfo(String id) {
		int index = indexOfTabById(id);
		return (index == -1) ? null : getTabInfo(index);
	}

	/**
	 * Adds a listener told of tab clicks and notifying selections.
	 */
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged(ChangeEvent event) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				((ChangeListener) listeners[i + 1]).stateChanged(event);
			}
		}
	}

	/**
	 * Lays out and repaints the tabs, e.g. once a batch of tabs has been added.
	 */
	public void display() {
		strip.revalidate();
		revalidate();
		repaint();
	}

	/**
	 * Removes every tab and stops the tabs' blinking.
	 */
	public void destroy() {
		int count = getTabCount();
		for (int i = 0; i < count; i++) {
			TabButton button = getTabButton(i);
			button.removeActionListener(tabClickListener);
			button.startTimer(false);
		}
		group.removeAll();
		strip.removeAll();
	}

	/**
	 * Turns a click on a tab into a ChangeEvent from that tab.
	 */
	class TabClickListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			fireStateChanged(new ChangeEvent(e.getSource()));
		}
	}

	/**
	 * The id, title and data of one tab, and its button.
	 */
	public static class TabInfo {
		private String id;
		private String title;
		private Object data;
		private TabButton button;

		/**
		 * Creates the information of a tab that has no button yet.
		 */
		public TabInfo(String id, String title, Object data) {
			this.id = id;
			this.title = title;
			this.data = data;
		}

		/**
		 * Returns the tab id.
		 */
		public String getId() {
			return id;
		}

		/**
		 * Returns the text on the tab.
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Returns the object the tab stands for.
		 */
		public Object getData() {
			return data;
		}

		/**
		 * Returns the tab's button.
		 */
		public TabButton getTabButton() {
			return button;
		}
	}
}
