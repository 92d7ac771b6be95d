package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that is a rectangle filled with one color and outlined in black, e.g. a color swatch
 * in a list.
 */
public class ColoredBox implements Icon {
	private Color color;
	private int width;
	private int height;

	/**
	 * Creates a box of the given color and size.
	 */
	public ColoredBox(Color color, int width, int height) {
		this.color = color;
		this.width = width;
		this.height = height;
	}

	/**
	 * Paints the filled box with its outline.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
		g.setColor(Color.black);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}
}
