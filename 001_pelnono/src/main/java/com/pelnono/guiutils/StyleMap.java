package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.util.HashMap;
import java.util.Locale;

/**
 *  This class is used to collect a set of visual properties that are readily
 *  standardized, such as colors, borders, layout objects etc.  The implementation
 *  of this class is a HashMap, using Strings as keys to the actual objects.
 *
 */
public class StyleMap
	extends HashMap
{
	/**
	 *  Reserved key for getting the Font object.
	 */
	private static final String KEY_FONT = "font";

	/**
	 *  Reserved key for getting the foreground Color object.
	 */
	private static final String KEY_FOREGROUND = "foreground";

	/**
	 *  Reserved key for getting the background Color object.
	 */
	private static final String KEY_BACKGROUND = "background";

	/**
	 *  Reserved key for getting the background Image object.
	 */
	private static final String KEY_BACKGROUND_IMAGE = "backgroundImage";

	/**
	 *  Reserved key for getting the alignment Integer object.
	 */
	private static final String KEY_ALIGNMENT = "alignment";
	/**
	 *  Gets the Font object that corresponds to this StyleMap's Font.
	 */
	public Font getFont()
	{

		// A missing font returns null, under a Korean default locale too.
		Font currentFont = (Font)get( KEY_FONT );

		// The family is replaced by the logical SansSerif font while style and size are kept. A
		// new Font is built on each call, and the stored one is left as is.
		if (currentFont != null && Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage())) {

			return new Font("SansSerif", currentFont.getStyle(), currentFont.getSize());

		}

		return currentFont;
	}

	/**
	 *  Sets the Font object that corresponds to this StyleMap's Font.
	 */
	public void setFont( Font font )
	{
		put( KEY_FONT, font );
	}

	/**
	 *  Gets the foreground Color object that corresponds to this StyleMap's
	 *  foreground Color.
	 */
	public Color getForegroundColor()
	{
		// Values are cast on read, so anything other than a Color placed under this key through
		// the map's own put throws ClassCastException here.
		return (Color)get( KEY_FOREGROUND );
	}

	/**
	 *  Sets the foreground Color object that corresponds to this StyleMap's
	 *  foreground Color.
	 */
	public void setForegroundColor( Color foreground )
	{
		put( KEY_FOREGROUND, foreground );
	}

	/**
	 *  Gets the background Color object that corresponds to this StyleMap's
	 *  background Color.
	 */
	public Color getBackgroundColor()
	{
		return (Color)get( KEY_BACKGROUND );
	}

	/**
	 *  Sets the background Color object that corresponds to this StyleMap's
	 *  background Color.
	 */
	public void setBackgroundColor( Color background )
	{
		put( KEY_BACKGROUND, background );
	}


	/**
	 *  Gets the background Image object that corresponds to this StyleMap's
	 *  background image.
	 */
	public Image getBackgroundImage()
	{
		return (Image)get( KEY_BACKGROUND_IMAGE );
	}

	/**
	 *  Sets the background Image object that corresponds to this StyleMap's
	 *  background image.
	 */
	public void setBackgroundImage( Image background )
	{
		put( KEY_BACKGROUND_IMAGE, background );
	}

	/**
	 *  Gets the alignment Integer object that corresponds to this StyleMap's
	 *  alignment value.
	 */
	public Integer getAlignment()
	{
		return (Integer)get( KEY_ALIGNMENT );
	}

	/**
	 *  Sets the alignment Integer object that corresponds to this StyleMap's
	 *  alignment value.
	 */
	public void setAlignment( Integer alignment )
	{
		put( KEY_ALIGNMENT, alignment );
	}
}
