package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * <p>A JPanel with a vertical gradient bars background</p>
 *
 */

public class GradientPanel extends JPanel {
	private Color color1;
	private Color color2;
	private Image sourceImage;
	private BufferedImage image;
	private int gradientHeight;

	public GradientPanel( Color top, Color bottom ) {
		color1 = top;
		color2 = bottom;
	}

	public GradientPanel( URL imageFile ) throws Exception {
		sourceImage = new ImageIcon(imageFile).getImage();
	}

	/**
	 * The background image is built on the first opaque paint and then kept. It is either the
	 * loaded source image or a BG_WIDTH-wide gradient at the panel height of that paint.
	 */
	public void paintComponent( Graphics g ) {
		// only paint the background if the hint tells us too, otherwise just return
		if ( !isOpaque() ) {
			return;
		}

		int h = getHeight();
		if ( image == null ) {
			if ( sourceImage != null ) {
				image = getGraphicsConfiguration().createCompatibleImage( sourceImage.getWidth(null), sourceImage.getHeight(null) );
				image.getGraphics().drawImage( sourceImage, 0, 0, null );
			} else {
				GradientPaint gradient = new GradientPaint( 0,0,color1,0,h,color2,false );
				image = getGraphicsConfiguration().createCompatibleImage( BG_WIDTH,h );
				Graphics2D gi = image.createGraphics();
				gi.setPaint( gradient );
				gi.fillRect( 0,0,BG_WIDTH,h );
			}
		}

		// now tile the bg image by drawing repeatedly from the image until we've covered the entire panel,
		// but only paint the clipped area to save time
		Rectangle clip = g.getClipBounds();
		// The first tile goes at the clip's left edge and is copied rightwards. For example, clip
		// width 200 and tile width 64 give copies at 64, 128 and 192, covering 256 pixels.
		int iw = image.getWidth(null);
		g.drawImage( image, clip.x, 0, iw, h, null );
		for ( int dx = iw; dx<clip.width; dx += iw ) {
			g.copyArea( clip.x, 0, iw, h, dx, 0 );
		}
	}

	// keep bg tiles small and wide for efficiency; tiling is horizontal only
	static private final int BG_WIDTH = 64;
}
