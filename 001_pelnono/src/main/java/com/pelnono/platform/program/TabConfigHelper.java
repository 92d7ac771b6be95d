/*
 * Reads a tab-strip design from an XML resource and turns it into the geometry and styling of
 * individual tabs. loadConfig looks the file up through the program as a design resource when its
 * path starts with "design/" and as a common resource otherwise. It then fills the instance fields
 * from the root element, its "image" and "tab" children, and the optional "webtab" and
 * "webtabNoClose" children, using defaults for most numeric attributes that are missing or
 * unparseable. getTabConfigAt cuts one tab's selected and unselected left, center and right
 * rectangles out of the shared sprite image. getWebTabConfig lays a web-tab variant over an
 * existing TabConfig, so loadConfig has to run before either of them is used.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.TabConfig;
import com.pelnono.platform.util.ColorUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import org.jdom.Document;
import org.jdom.Element;

public class TabConfigHelper
{
	
	/**
	 * Path prefix that decides, in both loadConfig and getImageFromPath, whether a path is looked
	 * up with getDesignResource or getCommonResource.
	 */
	public static final String DESIGN_PATH = "design/";
	public static final String RESOURCE_PATH = "resources/";
	
	public static final String IMAGE_EL = "image";
	public static final String TAB_EL = "tab";
	
	public static final String ATTR_BACKGROUND_COLOR = "backgroundColor";
	public static final String ATTR_BACKGROUND_IMAGE = "backgroundImage";
	public static final String ATTR_IMAGE_PATH = "path";
	public static final String ATTR_OUTLINE_PATH = "outline";
	public static final String ATTR_TAB_COUNT = "tabs";
	public static final String ATTR_WIDTH = "width";
	public static final String ATTR_HEIGHT = "height";
	public static final String ATTR_LEFT_WIDTH = "leftWidth";
	public static final String ATTR_CENTER_WIDTH = "centerWidth";
	public static final String ATTR_RIGHT_WIDTH = "rightWidth";
	
	public static final String ATTR_CLOSE_AREA = "closeAreaCoords";
	
	public static final String ATTR_FONT_FAMILY = "fontFamily";
	public static final String ATTR_FONT_SIZE = "fontSize";
	public static final String ATTR_FONT_COLOR = "fontColor";
	public static final String ATTR_SELECTED_FONT_COLOR = "selectedFontColor";
	public static final String ATTR_FONT_BASELINE = "fontBaseline";
	public static final String ATTR_FONT_RIGHT_MARGIN = "fontRightMargin";
	public static final String ATTR_FONT_LEFT_MARGIN = "fontLeftMargin";

	public static final String WEB_TAB_EL = "webtab";
	public static final String WEB_TAB_NOCLOSE_EL = "webtabNoClose";

	/**
	 * These XML paths go through the same prefix check, so the two starting with "resources/" load
	 * as common resources and IMFlags.xml loads as a design resource.
	 */
	public static final String PACKAGE_TABS_XML = "resources/PackageTabs.xml";
	public static final String IM_FLAGS_XML = "design/IMFlags.xml";
	public static final String PACKAGE_FLAGS_XML = "resources/PackageFlags.xml";
	
	private String imagePath;
	private Image image;
	/**
	 * Stays 1 when the "tabs" attribute is absent, so getTabConfigAt then clamps every index above
	 * 1 down to the first tab.
	 */
	private int tabCount = 1;
	private Image outline;
	
	private int tabWidth = 0;
	private int tabHeight = 0; 
	private int leftWidth = 0;
	private int centerWidth = 0;
	private int rightWidth = 0;
	
	/**
	 * -1 marks the close area as unset. getTabConfigAt adds close bounds only when none of the
	 * four values is -1, so a value that is really -1 also counts as unset.
	 */
	private int closeAreaX = -1;
	private int closeAreaY = -1;
	private int closeAreaWidth = -1;
	private int closeAreaHeight = -1;
	
	private Font font;
	private Color fontColor;
	private Color selectedFontColor;
	private int fontBaseline;
	private int fontRightMargin;
	private int fontLeftMargin;
	
	private Color backgroundColor;
	private Image backgroundImage;
	
	/**
	 * Slot 0 holds the "webtab" variant for deleteable tabs and slot 1 holds the "webtabNoClose"
	 * variant; a null slot means getWebTabConfig leaves the tab unchanged.
	 */
	private WebTabConfig[] webTabConfig = new WebTabConfig[]{
			null, // deleteable
			null // not deleteable
	};
	
	/**
	 * Requires the root to have both an "image" and a "tab" child: a missing one causes a
	 * NullPointerException outside the try blocks, and it propagates to the caller. A failed parse
	 * of one optional attribute leaves that field at its previous value instead.
	 */
	public void loadConfig(AbstractPepperProgram program, String xmlFile) throws Exception
	{
		URL url = null;
		boolean isDesign = false;

		if (xmlFile.startsWith(DESIGN_PATH))
		{
			url = program.getDesignResource(xmlFile);
			isDesign = true;
		}
		else
		{
			url = program.getCommonResource(xmlFile);
		}
		
		Document doc = JDOMUtils.parse(url);
		Element rootEl = doc.getRootElement();
		Element imageEl = rootEl.getChild(TabConfigHelper.IMAGE_EL);
		Element tabEl = rootEl.getChild(TabConfigHelper.TAB_EL);
		
		this.setImagePath(imageEl.getAttributeValue(TabConfigHelper.ATTR_IMAGE_PATH));
		
		Element webTabEl = rootEl.getChild(TabConfigHelper.WEB_TAB_EL);
		if (webTabEl != null)
		{
			this.webTabConfig[0] = new WebTabConfig(program, webTabEl, isDesign);
		}
		webTabEl = rootEl.getChild(TabConfigHelper.WEB_TAB_NOCLOSE_EL);
		if (webTabEl != null)
		{
			this.webTabConfig[1] = new WebTabConfig(program, webTabEl, isDesign);
		}
			
		// The image is stored only when a URL was found, so a failed lookup keeps whatever image
		// was already set.
		Image image = this.getImageFromPath(program, this.getImagePath());
		if (image != null)
		{
			this.setImage(image);
		}
		
		try
		{
			String outlinePath = imageEl.getAttributeValue(TabConfigHelper.ATTR_OUTLINE_PATH);
			if (outlinePath != null)
			{
				this.outline = this.getImageFromPath(program, outlinePath);
			}
		}
		catch (Exception e) {}
		
		try
		{
			// Integer.parseInt throws on a null or non-numeric value; the empty catch then keeps
			// the default count of 1. The width attributes below follow the same pattern and keep
			// 0.
			this.setTabCount(Integer.parseInt(imageEl.getAttributeValue(TabConfigHelper.ATTR_TAB_COUNT)));
		} 
		catch (Exception e) {}
		
		try
		{
			this.setTabWidth(Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_WIDTH)));
		} 
		catch (Exception e) {}
		try
		{
			this.setTabHeight(Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_HEIGHT)));
		} 
		catch (Exception e) {}
		try
		{
			this.setLeftWidth(Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_LEFT_WIDTH)));
		} 
		catch (Exception e) {}
		try
		{
			this.setCenterWidth(Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_CENTER_WIDTH)));
		} 
		catch (Exception e) {}
		try
		{
			this.setRightWidth(Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_RIGHT_WIDTH)));
		} 
		catch (Exception e) {}
		// The attribute holds two corners as "x1,y1,x2,y2" and is stored as an origin plus a size.
		// For example, "30,4,42,16" gives x 30, y 4, width 12 and height 12. A fifth token
		// overflows the array before any setter runs, so nothing is stored.
		try
		{
			String coords = tabEl.getAttributeValue(TabConfigHelper.ATTR_CLOSE_AREA);
			if (coords != null && coords.trim().length() > 0)
			{
				int i = 0;
				String token = "";
				int[] coordInts = new int[4];
				
				StringTokenizer tokenizer = new StringTokenizer(coords, ",");
				while(tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken();
					token = token.trim();
					coordInts[i] = Integer.parseInt(token);
					i++;
				}
				
				this.setCloseAreaX(coordInts[0]);
				this.setCloseAreaY(coordInts[1]);
				this.setCloseAreaWidth( coordInts[2] - coordInts[0] );
				this.setCloseAreaHeight( coordInts[3] - coordInts[1] );
			}
		} 
		catch (Exception e) {}
		
		String fontFamily = tabEl.getAttributeValue(TabConfigHelper.ATTR_FONT_FAMILY);
		// Defaults to 12 points when fontSize is absent or not a number; the font is always plain.
		int fontSize = 12;
		try
		{
			fontSize = Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_FONT_SIZE));
		}
		catch(Exception e) {}
		this.setFont(new Font(fontFamily, Font.PLAIN, fontSize));

		String colorValue = tabEl.getAttributeValue(TabConfigHelper.ATTR_FONT_COLOR);
		// Both font colours are converted whether or not the attribute is present. The background
		// colour below, by contrast, is left untouched when its attribute is absent.
		this.setFontColor(ColorUtils.convertToColor(colorValue));

		colorValue = tabEl.getAttributeValue(TabConfigHelper.ATTR_SELECTED_FONT_COLOR);
		this.setSelectedFontColor(ColorUtils.convertToColor(colorValue));

		colorValue = rootEl.getAttributeValue(TabConfigHelper.ATTR_BACKGROUND_COLOR);
		if (colorValue != null)
		{
			this.setBackgroundColor(ColorUtils.convertToColor(colorValue));
		}
		
		String backgroundImagePath = rootEl.getAttributeValue(TabConfigHelper.ATTR_BACKGROUND_IMAGE);
		if (backgroundImagePath != null)
		{
			this.backgroundImage = this.getImageFromPath(program, backgroundImagePath);
		}
		
		// The default baseline depends on tabHeight, so the height has to be parsed earlier in
		// this method; for example, a height of 20 gives a baseline of 17.
		int yPos = this.getTabHeight() - 3;
		try
		{
			yPos = Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_FONT_BASELINE));
		} catch (Exception e) {}
		this.setFontBaseline(yPos);
		
		// Both text margins default to 3 pixels and are reset to 3 before each attribute is
		// parsed.
		int margin = 3;
		try
		{
			margin = Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_FONT_RIGHT_MARGIN));
		} catch (Exception e) {}
		this.setFontRightMargin(margin);
		
		margin = 3;
		try
		{
			margin = Integer.parseInt(tabEl.getAttributeValue(TabConfigHelper.ATTR_FONT_LEFT_MARGIN));
		} catch (Exception e) {}
		this.setFontLeftMargin(margin);
	}
	
	public int getTabCount()
	{
		return this.tabCount;
	}
	
	public void setTabCount(int tabs)
	{
		this.tabCount = tabs;
	}
	
	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public String getImagePath()
	{
		return this.imagePath;
	}
	
	public void setImage(Image image)
	{
		this.image = image;
	}

	public Image getImage()
	{
		return this.image;
	}

	public Image getOutline()
	{
		return this.outline;
	}
	public void setFont(Font font)
	{
		this.font = font;
	}
	
	public Font getFont()
	{
		return this.font;
	}
	
	public void setFontColor(Color fontColor)
	{
		this.fontColor = fontColor;
	}
	
	public Color getFontColor()
	{
		return this.fontColor;
	}
	
	public void setSelectedFontColor(Color selectedFontColor)
	{
		this.selectedFontColor = selectedFontColor;
	}
	
	public Color getSelectedFontColor()
	{
		return this.selectedFontColor;
	}
	
	public void setFontBaseline(int baseline)
	{
		this.fontBaseline = baseline;
	}
	
	public int getFontBaseline()
	{
		return this.fontBaseline;
	}
	
	public int getFontRightMargin()
	{
		return fontRightMargin;
	}

	public void setFontRightMargin(int margin)
	{
		fontRightMargin = margin;
	}
	
	public int getFontLeftMargin()
	{
		return fontLeftMargin;
	}

	public void setFontLeftMargin(int margin)
	{
		fontLeftMargin = margin;
	}
	
	public void setTabWidth(int width)
	{
		this.tabWidth = width;
	}
	
	public int getTabWidth()
	{
		return this.tabWidth;
	}
	
	public void setTabHeight(int height)
	{
		this.tabHeight = height;
	}
	
	public int getTabHeight()
	{
		return this.tabHeight;
	}
	
	public void setLeftWidth(int width)
	{
		this.leftWidth = width;
	}
	
	public int getLeftWidth()
	{
		return this.leftWidth;
	}
	
	public void setCenterWidth(int width)
	{
		this.centerWidth = width;
	}
	
	public int getCenterWidth()
	{
		return this.centerWidth;
	}
	
	public void setRightWidth(int width)
	{
		this.rightWidth = width;
	}
	
	public int getRightWidth()
	{
		return this.rightWidth;
	}
	
	public void setCloseAreaX(int x)
	{
		this.closeAreaX = x;
	}
	
	public int getCloseAreaX()
	{
		return this.closeAreaX;
	}
	
	public void setCloseAreaY(int y)
	{
		this.closeAreaY = y;
	}
	
	public int getCloseAreaY()
	{
		return this.closeAreaY;
	}
	
	public void setCloseAreaWidth(int width)
	{
		this.closeAreaWidth = width;
	}
	
	public int getCloseAreaWidth()
	{
		return this.closeAreaWidth;
	}
	
	public void setCloseAreaHeight(int height)
	{
		this.closeAreaHeight = height;
	}
	
	public int getCloseAreaHeight()
	{
		return this.closeAreaHeight;
	}
	
	public void setBackgroundColor(Color backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}
	
	public Color getBackgroundColor()
	{
		return this.backgroundColor;
	}
	
	public void setBackgroundImage(Image backgroundImage)
	{
		this.backgroundImage = backgroundImage;
	}

	public Image getBackgroundImage()
	{
		return this.backgroundImage;
	}

	/**
	 * Index is 1-based, and values above tabCount are clamped to the last tab. The tab's slot
	 * starts at tabWidth * (index - 1). The selected row sits at y 0 and the unselected row
	 * directly below it, at y tabHeight. For example, with tabWidth 100, widths 10/80/10, height
	 * 20 and index 3, the selected left, center and right pieces are (200,0,10,20), (210,0,80,20)
	 * and (290,0,10,20), and the unselected pieces are the same at y 20.
	 */
	public TabConfig getTabConfigAt(int index)
	{
		int xPos = 0;
		int yPos = 0;
		
		if (index > this.getTabCount())
		{
			index = this.getTabCount();
		}
		// For index 1 the offset would compute to 0 anyway, so xPos keeps its initial value of 0.
		if (index != 1)
		{
			xPos = this.getTabWidth() * (index - 1);
		}
		
		TabConfig tabConfig = new TabConfig();
		tabConfig.setSelectedLeftBounds(new Rectangle(xPos, yPos , this.getLeftWidth(), this.getTabHeight()));
		tabConfig.setLeftBounds(new Rectangle(xPos, this.getTabHeight() + yPos , this.getLeftWidth(), this.getTabHeight()));

		tabConfig.setSelectedCenterBounds(new Rectangle(xPos + this.getLeftWidth(), yPos, this.getCenterWidth(), this.getTabHeight()));
		tabConfig.setCenterBounds(new Rectangle(xPos + this.getLeftWidth(), this.getTabHeight() + yPos, this.getCenterWidth(), this.getTabHeight()));
		
		tabConfig.setSelectedRightBounds(new Rectangle(xPos + this.getLeftWidth() + this.getCenterWidth(), yPos, this.getRightWidth(), this.getTabHeight()));
		tabConfig.setRightBounds(new Rectangle(xPos + this.getLeftWidth() + this.getCenterWidth(), this.getTabHeight() + yPos, this.getRightWidth(), this.getTabHeight()));
		
		// The close area is not shifted by xPos, so every tab receives the same rectangle.
		if (this.getCloseAreaX() != -1 && this.getCloseAreaY() != -1 && this.getCloseAreaWidth() != -1 && this.getCloseAreaHeight() != -1)
		{
			tabConfig.setCloseAreaBounds(new Rectangle(this.getCloseAreaX(), this.getCloseAreaY(), this.getCloseAreaWidth(), this.getCloseAreaHeight()));
		}
		tabConfig.setFont(this.getFont());
		tabConfig.setFontBaseline(this.getFontBaseline());
		tabConfig.setFontRightMargin(this.getFontRightMargin());
		tabConfig.setFontLeftMargin(this.getFontLeftMargin());
		tabConfig.setFontColor(this.getFontColor());
		tabConfig.setSelectedFontColor(this.getSelectedFontColor());
		// Every TabConfig produced here gets the same sprite and outline Image references, not
		// per-tab slices.
		tabConfig.setImage(this.getImage());
		tabConfig.setImageOutline(this.getOutline());
		tabConfig.setTabWidth(this.getTabWidth());
		
		return tabConfig;
	}

	/**
	 * This method is used to retrieve an image either from a design or common resource. 
	 */
	public Image getImageFromPath(AbstractPepperProgram program, String path)
	{
		// The path must not be null, because startsWith is called on it. The method returns null
		// when the program yields no URL for the path.
		Image ret = null;
		URL imageURL = null;
		
		if (path.startsWith(DESIGN_PATH))
		{
			imageURL = program.getDesignResource(path);
		}
		else
		{
			imageURL = program.getCommonResource(path);
		}

		if (imageURL != null)
		{
			ret = new ImageIcon(imageURL).getImage();
		}
		
		return ret;
	}
	
	/**
	 * @param deleteable is this a tab which can be removed from the "stack",
	 *  this is not whether you just wanted to remove it, but a design 
	 *  determination whether it should not be deleted.
	 */
	public TabConfig getWebTabConfig(TabConfig tabConfig, boolean deleteable)
	{
		// Picks the "webtab" variant for deleteable tabs and the "webtabNoClose" variant
		// otherwise.
		int i = deleteable ? 0 : 1;
		if (webTabConfig[i] != null)
		{
			// Overwrites the close bounds from getTabConfigAt. The result is null when the web
			// variant had no usable closeAreaCoords.
			tabConfig.setCloseAreaBounds(webTabConfig[i].getBounds());
			tabConfig.setImage(webTabConfig[i].getImage());
			tabConfig.setFontRightMargin(webTabConfig[i].getFontRightMargin());
			tabConfig.setFontLeftMargin(webTabConfig[i].getFontLeftMargin());
			tabConfig.setCloseAreaUpdated(false);
		}
		
		// The same TabConfig that was passed in is changed and returned; it is not copied.
		return tabConfig;
	}
	
	/**
	 * An inner, non-static class, so its constructor can load images through the enclosing
	 * helper's getImageFromPath. It can only be created from a TabConfigHelper instance.
	 */
	class WebTabConfig
	{
		private Image image = null;
		private Rectangle bounds;
		private int fontLeftMargin;
		private int fontRightMargin;
		
		/**
		 * Constructor which takes in an XML element containing the image, 
		 * font margins and close area of a web tab.
		 */
		public WebTabConfig(AbstractPepperProgram program, Element webTabEl, boolean isDesign)
		{
			// The image stays null when the element has no path attribute.
			String webImagePath = webTabEl.getAttributeValue(TabConfigHelper.ATTR_IMAGE_PATH);
			if (webImagePath != null)
			{
				image = TabConfigHelper.this.getImageFromPath(program, webImagePath);
			}

			// Unlike the outer tab's margins, these default to 0 when the attributes are missing
			// or invalid.
			try
			{
				fontRightMargin = Integer.parseInt(webTabEl.getAttributeValue(TabConfigHelper.ATTR_FONT_RIGHT_MARGIN));
			}
			catch(Exception ex){}
			
			try
			{
				fontLeftMargin = Integer.parseInt(webTabEl.getAttributeValue(TabConfigHelper.ATTR_FONT_LEFT_MARGIN));
			}
			catch(Exception ex){}
			
			// Uses the same "x1,y1,x2,y2" corner format as the outer close area. Any parse or
			// overflow failure leaves bounds null, and getBounds then returns null.
			try
			{
				String coords = webTabEl.getAttributeValue(TabConfigHelper.ATTR_CLOSE_AREA);
				if (coords != null && coords.trim().length() > 0)
				{
					String token = "";
					int i = 0;
					int[] coordInts = new int[4];
					
					StringTokenizer tokenizer = new StringTokenizer(coords, ",");
					while(tokenizer.hasMoreTokens()) {
						token = tokenizer.nextToken();
						token = token.trim();
						coordInts[i] = Integer.parseInt(token);
						i++;
					}
					
					bounds = new Rectangle(
						coordInts[0],
						coordInts[1],
						coordInts[2] - coordInts[0],
						coordInts[3] - coordInts[1]
					);
				}
			} 
			catch (Exception e) {}
		}
		
		Rectangle getBounds()
		{
			// Returns a copy so callers cannot change the stored bounds, or null when no close area was set.
			return bounds == null ? null : new Rectangle(bounds);
		}
		
		Image getImage()
		{
			return image;
		}
		
		int getFontRightMargin()
		{
			return fontRightMargin;
		}
		
		int getFontLeftMargin()
		{
			return fontLeftMargin;
		}
		
	}
}
