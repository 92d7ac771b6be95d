package com.pelnono.guiutils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Look and feel for flag tab buttons: the flag is composited once into buffers stored on the
 * TabConfig, then scaled onto the button on every paint.
 */
public class FlagUI extends PepperButtonUI {
	/**
	 * Paints the flag image, building and caching the unselected and selected versions on first use.
	 */
	protected void paintIconImpl(Graphics g, JComponent c, Rectangle iconRect, boolean isSelected) {
		TabButton     tabButton = (TabButton)c;
		int           blinkMode = tabButton.getBlinkMode();
		// Only set during the one pass that builds the buffers; the finally block disposes them
		// whether or not painting failed.
		Graphics      buffG1 = null;
		Graphics      buffG2 = null;

		Dimension     d      = tabButton.getPreferredSize();
		int           width  = (int)d.width;
		int           height = (int)d.height;

		TabConfig     tabConfig = tabButton.getTabConfig();
		Image         image     = tabConfig.getImage();

		// With no source image nothing is cached, so nothing is painted and this check runs again
		// on every paint.
		if (image == null) {
			log.error("no image for flag " + tabButton.getText());
			return;
		}

		try {
			// Generate the images for this button.  We only need to do this once..
			if (tabConfig.getTabImage() == null) {
				// Draw the flag image centered into a buffer.  Create a selected and unselected
				// version of the image.
	
				log.debug("!!! generating image for : " + tabButton.getText());
	
				Image buff1 = null;
				Image buff2 = null;
	
				tabButton.getFont();
	
				// Create the buffer for the tab...
				buff1 = new BufferedImage(width, height,
										  BufferedImage.TYPE_INT_ARGB);
	
				buffG1 = ( (BufferedImage) buff1).createGraphics();
	
				int fontBaseline   = tabConfig.getFontBaseline();
				int fontLeftMargin = tabConfig.getFontLeftMargin();
	
				// Centres the flag horizontally and drops it 2 pixels. For example, a 40-wide
				// button and a 30-wide flag give offsetX 5.
				int offsetX = (width - image.getWidth(null))/2;
				int offsetY = 2;
				if (image != null) {
					buffG1.drawImage(image, offsetX, offsetY, null);
				}
				
				// Create the selected version if there is an outline.		
				if (tabConfig.getImageOutline() != null) {
					// create the buffer for the selected tab.
					buff2 = new BufferedImage(width, height,
											  BufferedImage.TYPE_INT_ARGB);
		
					buffG2 = ( (BufferedImage) buff2).createGraphics();
		
					// Draw the outline background first.
					Image mylogo = tabConfig.getImageOutline();
					// The outline is centred the same way but sits at the top. The plain buffer is
					// drawn over it afterwards, so the flag stays above the outline.
					offsetX = (width - mylogo.getWidth(null))/2;
					offsetY = 0;
					buffG2.drawImage(mylogo, offsetX, offsetY, null);
					
					// Copy the old image over.
					buffG2.drawImage(buff1, 0,0, null);			
	
					// Without an outline, no selected image is stored here.
					tabConfig.setSelectedTabImage(buff2);
				}
				
				// Set the unselectedImage on the config.
				tabConfig.setTabImage(buff1);
			}
				
			
			// Blink mode 0 follows the selection state. Mode 1 forces the selected image, and any
			// other value forces the plain one. Both are stretched to the current preferred size.
			if (blinkMode == 0) {
				g.drawImage(isSelected ? tabConfig.getSelectedTabImage() : tabConfig.getTabImage(), 
							0, 0, d.width, d.height, null);
			} else {				
				g.drawImage(blinkMode == 1 ? 
							tabConfig.getSelectedTabImage() : tabConfig.getTabImage(), 
							0, 0, d.width, d.height, null);
			}
		} catch (Exception e) {
			log.error("Caught exception in paintIconImpl blinkMode=" + blinkMode + 
					  " tabConfig=" + tabConfig + 
					  " selectedTabImage=" + tabConfig.getSelectedTabImage() +
					  " tabImage=" + tabConfig.getTabImage() , e);
			
			if (tabButton != null) {
				tabButton.startTimer(false);
			}
		} finally {		
			// Clean up..
			if (buffG1 != null) {
				buffG1.dispose();
			}
			
			if (buffG2 != null) {
				buffG2.dispose();
			}
		}
	}
}
