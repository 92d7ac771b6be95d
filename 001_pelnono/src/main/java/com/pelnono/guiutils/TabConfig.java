package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * This class is used to store configuration information for rendering tabs:
 * bounds, margins, images, fonts and colors.
 *
 * This class is strictly just a placeholder for various configuration information
 * and does not have any real code associated with it.
 *
 * @see         PepperTabUI
 * @see			TabButton
 * @see			TabButtonManager
 */
public class TabConfig {

	/**
	 * The bounds to render the left edge of the tab.
	 */
	private Rectangle leftBounds;

	/**
	 * The bounds to render the center of the tab.
	 */
	private Rectangle centerBounds;

	/**
	 * The bounds to render the right edge of the tab.
	 */
	private Rectangle rightBounds;

	/**
	 * The selected bounds to render the left edge of the tab.
	 */
	private Rectangle leftSelectedBounds;

	/**
	 * The selected bounds to render the center of the tab.
	 */
	private Rectangle centerSelectedBounds;

	/**
	 * The selected bounds to render the right edge of the tab.
	 */
	private Rectangle rightSelectedBounds;

	/**
	 * The minimum tab width.
	 */
	private int tabWidth = 0;

	private int fontBaseline = 0;

	private int fontRightMargin = 0;

	/**
	 * TabButton.calcSize overwrites this to center text shorter than tabWidth. A config shared by
	 * several buttons keeps the margin of the last one sized.
	 */
	private int fontLeftMargin = 0;

	/**
	 * The image that renders the left over portion under the tabs.
	 */
	private Image image;

	/**
	 * The image that renders the outline text.
	 */
	private Image imageOutline;

	/**
	 * Image used for the separator images which gives the outline for the tab.
	 */
	private Image tabImage;

	/**
	 * Image used for the separator images which gives the outline for the (selected) tab.
	 */
	private Image selectedImage;
	
	/**
	 * The font associated with this tab settings.
	 */
	private Font font;

	/**
	 * Normal text color for the font.
	 */
	private Color fontColor;

	/**
	 * Color of the font for the selected text.
	 */
	private Color selectedFontColor;
	
	/**
	 * Null means the tab has no close area. TabButton.isCloseEvent tests it inclusively, in the
	 * button's coordinates.
	 */
	private Rectangle closeAreaBounds;
	
	/**
	 * A plain flag; nothing in this class reads or sets it apart from these accessors.
	 */
	private boolean closeAreaUpdated = false;

	public boolean getCloseAreaUpdated() {
		return closeAreaUpdated;
	}
	
	public void setCloseAreaUpdated(boolean state) {
		closeAreaUpdated = state;
	}
	
	public Rectangle getCloseAreaBounds() {
		return closeAreaBounds;
	}
	
	public void setCloseAreaBounds(Rectangle r) {
		closeAreaBounds = r;
	}
	
	/**
	 * The minimum tab length. TabButton pads shorter text up to it along the text direction.
	 */
	public void setTabWidth(int w) {
		tabWidth = w;
	}

	public int getTabWidth() {
		return tabWidth;
	}

	/**
	 * TabButton uses the height of these bounds as the tab's thickness, so they must be set before
	 * this config is given to a button.
	 */
	public Rectangle getLeftBounds() {
		return leftBounds;
	}

	public void setLeftBounds(Rectangle r) {
		leftBounds = r;
	}

	public Rectangle getCenterBounds() {
		return centerBounds;
	}

	public void setCenterBounds(Rectangle r) {
		centerBounds = r;
	}

	public Rectangle getRightBounds() {
		return rightBounds;
	}

	public void setRightBounds(Rectangle r) {
		rightBounds = r;
	}

	/**
	 * The selected accessors put Selected first in their names, while the fields put it second.
	 * Each pair maps to one field.
	 */
	public Rectangle getSelectedLeftBounds() {
		return leftSelectedBounds;
	}

	public void setSelectedLeftBounds(Rectangle r) {
		leftSelectedBounds = r;
	}

	public Rectangle getSelectedCenterBounds() {
		return centerSelectedBounds;
	}

	public void setSelectedCenterBounds(Rectangle r) {
		centerSelectedBounds = r;
	}

	public Rectangle getSelectedRightBounds() {
		return rightSelectedBounds;
	}

	public void setSelectedRightBounds(Rectangle r) {
		rightSelectedBounds = r;
	}

	public void setFont(Font aFont) {
		font = aFont;
	}

	public Font getFont() {
		return font;
	}

	public int getFontBaseline() {
		return fontBaseline;
	}

	public void setFontBaseline(int f) {
		fontBaseline = f;
	}

	public int getFontRightMargin() {
		return fontRightMargin;
	}

	public void setFontRightMargin(int f) {
		fontRightMargin = f;
	}

	public int getFontLeftMargin() {
		return fontLeftMargin;
	}

	public void setFontLeftMargin(int f) {
		fontLeftMargin = f;
	}

	public void setFontColor(Color newColor) {
		this.fontColor = newColor;
	}

	public Color getFontColor() {
		return fontColor;
	}
	
	public void setSelectedFontColor(Color newColor) {
		this.selectedFontColor = newColor;
	}

	public Color getSelectedFontColor() {
		return selectedFontColor;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Image getTabImage() {
		return tabImage;
	}

	public void setTabImage(Image image) {
		this.tabImage = image;
	}

	public Image getImageOutline() {
		return imageOutline;
	}

	public void setImageOutline(Image image) {
		this.imageOutline = image;
	}

	public Image getSelectedTabImage() {
		return selectedImage;
	}

	public void setSelectedTabImage(Image image) {
		this.selectedImage = image;
	}

}
