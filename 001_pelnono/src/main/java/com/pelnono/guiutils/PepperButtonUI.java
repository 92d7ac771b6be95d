package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Paints a TabButton from two cached images kept in its TabConfig, one per selection state. Each
 * image is cut from one strip image as a left slice, a tiled center slice and a right slice, with
 * the label drawn on top. Press highlight, focus and text painting from BasicButtonUI are
 * suppressed.
 */
public class PepperButtonUI extends BasicButtonUI {
	static Log log = LogFactory.getLog("com.pelnono.guiutils");
	private int layout = 0;

	public void setLayout(int layout){
		this.layout = layout;
	}
	
	public int getLayout(){
		return layout;
	}
	
	// Each component gets its own UI instance.
	public static ComponentUI createUI(JComponent c) {
		return new PepperButtonUI();
	}

	// We don't want to paint the highlight on a button.
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
	}

	// we don't want to paint the focus rect for the button.
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
			Rectangle textRect, Rectangle iconRect) {
	}

	/**
	 * Replaces basic painting entirely; only the cached image for the model's selection state is
	 * drawn.
	 */
	public void paint(Graphics g, JComponent c) {
		paintIconImpl(g, c, null, ((AbstractButton) c).getModel().isSelected());
	}

	/**
	 * Lets the caller pick the selected or unselected image regardless of the button model.
	 */
	public void paintSelected(Graphics g, JComponent c,boolean selected) {
		paintIconImpl(g, c, null,selected );
	}
	
	protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) {
		paintIconImpl(g, c, iconRect, ((AbstractButton) c).getModel()
				.isSelected());
	}

	/**
	 * Can be called at any time when the state of the tab changes. This method
	 * rebuilds the tab image so that it's looking good and ready to reuse
	 * later.
	 * 
	 * @param tabButton
	 * @param tabConfig
	 * @param isSelected whether the selected variant of the image is built
	 */
	void createImage(TabButton tabButton,TabConfig tabConfig,boolean isSelected) {
		// Builds one variant and stores it in tabConfig. On any exception the variant is never
		// stored, so paintIconImpl tries again on the next paint.
		Graphics buffG=null;
		try {
			log.debug("$$$$$$$$$$$$$$$$$$$$$$$$$$ generating image for : "
					+ tabButton.getText());

			Dimension d = tabButton.getPreferredSize();
			
			Rectangle leftBounds = tabConfig.getLeftBounds();
			Rectangle centerBounds = tabConfig.getCenterBounds();
			Rectangle rightBounds = tabConfig.getRightBounds();
			
			if(isSelected){
				leftBounds = tabConfig.getSelectedLeftBounds();
				centerBounds = tabConfig.getSelectedCenterBounds();
				rightBounds = tabConfig.getSelectedRightBounds();
			}
	
			
			// total pixels available to draw on
			int buttonWidth = d.width;
			int buttonHeight = d.height;
			
			// rotated tabs are drawn horizontally and turned afterwards
			if (tabButton.getButtonRotation() == 4) {
				// Width and height are swapped so the strip runs along the long side; rotateImage
				// swaps them back.
				buttonWidth = d.height;
				buttonHeight = d.width;
				
			}

			Image tabImage = tabConfig.getImage();

			Image image=null;
			
			image = new BufferedImage(buttonWidth,buttonHeight,BufferedImage.TYPE_INT_ARGB);
			buffG = ((BufferedImage)image).createGraphics();
			
			// Space left for the center, e.g. preferred width 100, left slice 10, right slice 12
			// gives 78.
			int centerWidth = buttonWidth - leftBounds.width - rightBounds.width;
			// The white background is filled only when debug logging is on; otherwise unpainted
			// pixels stay transparent.
			if(log.isDebugEnabled()){
				log.debug("############# buttonWidth: " + buttonWidth);
				log.debug("############# buttonHeight: " + buttonHeight);
				log.debug(">>>>>>>>>>>>>> sie: " + d);
				log.debug(">>>>>>>>>>>>>> center width: " + centerWidth);
				log.debug(">>>>>>>>>>>>>> left bounds: " + leftBounds);
				log.debug(">>>>>>>>>>>>>> center bounds: " + centerBounds);
				log.debug(">>>>>>>>>>>>>> right bounds: " + rightBounds);
				buffG.setColor(Color.white);
				buffG.fillRect(0, 0, buttonWidth, buttonHeight);
			}
			
			int startX = 0;
			// The close area is moved from strip coordinates to button coordinates in place, only
			// once per TabConfig. Inside the left slice x is kept, since startX is 0. Past the
			// left slice it is pinned to the right edge, e.g. slices 10+20+12=42 and x=35 put it 7
			// px from the end, so a 100 px button gives closeX 93.
			Rectangle closeAreaBounds = tabConfig.getCloseAreaBounds();
			if(closeAreaBounds != null && !tabConfig.getCloseAreaUpdated() && 
				closeAreaBounds.x+closeAreaBounds.width <= leftBounds.width ){
				closeAreaBounds.setLocation(startX + closeAreaBounds.x,closeAreaBounds.y);
				// The flag stops a second shift when the other variant is built.
				tabConfig.setCloseAreaUpdated(true);
			}else if(closeAreaBounds != null && !tabConfig.getCloseAreaUpdated() && 
				closeAreaBounds.x+closeAreaBounds.width > leftBounds.width ){
				
				// part of the close area may be in the center of the tab when the 
				// tab is large enough for multiple center areas.
				// if isn't past the end of the left and in the center then it will
				// be past the right edge.
				int imageWidth = leftBounds.width + rightBounds.width + centerBounds.width;
				int closeX = buttonWidth - (imageWidth - closeAreaBounds.x);
				closeAreaBounds.setLocation(closeX,closeAreaBounds.y);
				tabConfig.setCloseAreaUpdated(true);
				
			}
			
			// left side is fixed as long as there's enough width
			// to accomodate it.
			buffG.drawImage(tabImage, startX,0, leftBounds.width, leftBounds.height, 
					leftBounds.x,leftBounds.y,
					leftBounds.x+leftBounds.width, leftBounds.y+leftBounds.height
					, null);
			
			
			startX= leftBounds.width;
			
			
			// center is sort of variable, but it is of static size.
			// so if there's room, but only part of the center repeated part
			// will fit, 
			while (centerWidth >= centerBounds.width) {
				buffG.drawImage(tabImage, startX,0, startX
						+ centerBounds.width, centerBounds.height, centerBounds.x, centerBounds.y,
					centerBounds.x+centerBounds.width, centerBounds.y+centerBounds.height, null);
				centerWidth -= centerBounds.width;
				startX += centerBounds.width;

			}

			// draw the remaining partial piece of the center
			if (centerWidth != 0) {
				// The remainder copies only the leading centerWidth pixels of the center slice,
				// without scaling.
				buffG.drawImage(tabImage, startX,0, startX + centerWidth, centerBounds.height, centerBounds.x, centerBounds.y,
					centerBounds.x+centerWidth, centerBounds.y+centerBounds.height, null);
				startX += centerWidth;
			}
			
			buffG.drawImage(tabImage, startX,0, startX
					+ rightBounds.width, rightBounds.height, rightBounds.x,rightBounds.y,
				rightBounds.x+rightBounds.width, rightBounds.y+rightBounds.height, null);

			Font font = tabButton.getFont();
			FontMetrics fm = tabButton.getFontMetrics(font);
			fm.stringWidth(tabButton.getText());
			// Text sits at a fixed baseline and left margin from tabConfig; it is not centered.
			int yPos = tabConfig.getFontBaseline();
			
			int xPos = tabConfig.getFontLeftMargin();
			buffG.setFont(font);
			if (buffG instanceof Graphics2D)
				((Graphics2D) buffG).setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
			if(isSelected){
				buffG.setColor(tabConfig.getSelectedFontColor());				
			}else{
				buffG.setColor(tabConfig.getFontColor());
			}
			
			
			buffG.drawString(tabButton.getText(), xPos, yPos);
			
			// Rotation comes after the text is drawn so the label turns with the tab.
			if(tabButton.getButtonRotation() == 4){
				image = rotateImage((BufferedImage) image,tabButton);
			}
			if(isSelected){
				
				tabConfig.setSelectedTabImage(image);
			}else{
				tabConfig.setTabImage(image);
			}
						
		} catch (Exception e) {
			log.error(e);
			
		}finally{
			// The graphics context is released even when building fails.
			if(buffG != null){
				buffG.dispose();
			}
		}
		
	}
	
	/**
	 * Builds any missing variant, then draws it scaled to the preferred size. A non-zero blinkMode
	 * overrides selection: 1 shows the selected image, any other non-zero value the unselected
	 * one.
	 */
	protected void paintIconImpl(Graphics g, JComponent c, Rectangle iconRect,boolean isSelected) {
		TabButton tabButton = (TabButton) c;
		int blinkMode = tabButton.getBlinkMode();
		Dimension d = tabButton.getPreferredSize();
		TabConfig tabConfig = tabButton.getTabConfig();
		try {
			

			if (tabConfig.getTabImage() == null) {
				createImage(tabButton,tabConfig,false);
				
			}

			if (tabConfig.getSelectedTabImage() == null) {
				createImage(tabButton,tabConfig,true);
			}
	
			if (blinkMode == 0) {
				g.drawImage(
						(isSelected) ? tabConfig.getSelectedTabImage() : tabConfig.getTabImage(), 0, 
						0, d.width, d.height, null);
			}else{
				g.drawImage((blinkMode == 1) ? tabConfig.getSelectedTabImage(): tabConfig.getTabImage(), 0,
					 0, d.width, d.height,null);
			
			}				
			
		} catch (Exception e) {
			log.error("Caught exception in paintIconImpl blinkMode=" + blinkMode +
					" tabConfig="+tabConfig + " selectedTabImage=" + tabConfig.getSelectedTabImage() + 
					" tabImage=" + tabConfig.getTabImage() , e);
			if(tabButton != null){
				// Stops the button's timer after a failed paint.
				tabButton.startTimer(false); // this image is toast...
			}
			
		}

	}
	
	/**
	 * Returns an h-by-w image turned a quarter clockwise. The output pixel at column y, row x
	 * takes the source pixel at column x, row h-1-y. Errors while grabbing pixels are ignored.
	 */
	public Image rotateImage(BufferedImage img,TabButton tabButton){
		int h = img.getHeight(null);
		int w = img.getWidth(null);
		int buffer [] = new int [w*h];
		int [] rotate= new int [h*w];
		PixelGrabber grabber;
		try {
			grabber = new PixelGrabber(img, 0, 0, w, h, buffer, 0, w);
			grabber.grabPixels();	
		} catch (Exception e) {
		
		}
		for(int y=0; y<h; y++) 
			for(int x=0; x<w; x++) 
				rotate[x*h+y] = buffer[(h-y-1)*w+x];
		// Create new ImageProducer. 
	
		return tabButton.createImage(
				new MemoryImageSource(h, w, 
						img.getColorModel(), rotate, 0, h));
	}
	
	/**
	 * Text is already drawn into the cached image, so basic text painting is suppressed.
	 */
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect,
			String text) {
		
		
	}

	protected void paintText(Graphics g, JComponent c, Rectangle textRect,
			String text) {
		
		
	}

}
