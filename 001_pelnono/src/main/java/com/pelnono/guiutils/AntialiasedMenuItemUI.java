package com.pelnono.guiutils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * The menu item UI that Boot installs by name: the basic one, with its text drawn antialiased.
 */
public class AntialiasedMenuItemUI extends BasicMenuItemUI {

	/**
	 * Creates a UI for one menu item.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new AntialiasedMenuItemUI();
	}

	/**
	 * Turns text antialiasing on, then paints as the basic UI does.
	 */
	public void paint(Graphics g, JComponent c) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paint(g, c);
	}
}
