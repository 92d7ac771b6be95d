/*
 * A tool bar whose background is an image read from a file and tiled with a TexturePaint anchored
 * at the origin. paintComponent(Graphics) forwards to the two-argument overload. That overload
 * fills the whole bounds only when the component is opaque and the Graphics is a Graphics2D.
 */
package com.pelnono.guiutils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Simple ToolBar that is filled with a tiled texture image.
 */
public class GradientToolBar extends JToolBar {

	private TexturePaint gradient;


	public GradientToolBar(File imageFile) throws Exception  {

		BufferedImage image = ImageIO.read(imageFile);

		// The anchor rectangle is the image size at the origin, so the tiles repeat every image
		// width and height.
		gradient = new TexturePaint(image,
										new Rectangle(image.getWidth(), image.getHeight())
						);
	}

	public void paintComponent( Graphics g, JComponent c ) {
		if (!c.isOpaque() ) { return;}

		if (g instanceof Graphics2D) {
			Graphics2D g2 = (Graphics2D) g;
			int w = c.getWidth();
			int h = c.getHeight();
			g2.setPaint(gradient);
			g2.fillRect(0, 0, w, h);
		}
    }

	@Override
	protected void paintComponent( Graphics g ) {
		paintComponent(g, this);
	}


}
