package com.pelnono.platform.program;

import java.util.HashMap;

/**
 * This class contains information about the section or page
 * that made the clip.
 */
public class ClipInfo extends HashMap
{

	/**
	 * Keys under which the constructor stores each argument.
	 */
	public static final String SECTION_KEY="SectionKey";
	public static final String TITLE_KEY="TitleKey";
	public static final String HTML_KEY="HtmlKey";
	public static final String URL_KEY="URLKey";
	
	/**
	 * Constructor for creating a new ClipInfo.
	 */
	public ClipInfo(Section section,
	 String title,
	 String htmlFile,
	 String url)
	{
		// Null arguments are not stored, so their getters return null. The getters cast, so a
		// value of another type put under these keys throws ClassCastException.
		if(section != null)
		{
			put(SECTION_KEY, section);
		}
		
		if(title != null)
		{
		  	put(TITLE_KEY, title);
		}

		if(htmlFile != null)
		{
			put(HTML_KEY, htmlFile);
		}
		
		if(url != null)
		{
			put(URL_KEY, url);
		}
	}
	
	/**
	* Returns the URL the clip points to.
	*/
	public String getURL()
	{
		return (String)get(URL_KEY);
	}
	
	/**
	* Returns the section the clip was made on.
	*/
	public Section getSection()
	{
		return (Section)get(SECTION_KEY);
	}
	
	/**
	* Returns the title of the clip.
	*/
	public String getTitle()
	{
		return (String)get(TITLE_KEY);
	}
	
	/**
	* Returns the html file associated with the clip.
	*/
	public String getHtmlFilePath()
	{
		return (String)get(HTML_KEY);
	}
	
}
