package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A border that takes no room and paints an image at the top left of its component, under the
 * component's children, e.g. the picture behind a splash screen.
 */
public class BackgroundImageBorder implements Border {
	private Component observer;
	private Image image;

	/**
	 * Creates a border that paints the image.
	 *
	 * @param observer the component told when more of the image has loaded
	 * @param image the image to paint
	 */
	public BackgroundImageBorder(Component observer, Image image) {
		this.observer = observer;
		this.image = image;
	}

	/**
	 * Paints the image at the top left of the border's area.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.drawImage(image, x, y, observer);
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(0, 0, 0, 0);
	}

	public boolean isBorderOpaque() {
		return false;
	}
}
