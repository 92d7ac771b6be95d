/*
 * A Section for web content that remembers the title and URL of the page it currently shows, and
 * whether a pepper page is showing. The state is only stored and returned through the accessors
 * here, and isWebSection lets callers holding a Section recognise this kind.
 */
package com.pelnono.platform.program;

/**
 * WebSection is a section that shows pages of a Web site.
 */
public class WebSection extends Section
{
	/**
	 * Both title and URL stay null until their setters are called.
	 */
	private String  currentTitle    = null;
	private String  currentURL      = null;
	/**
	 * Starts true, so a new section counts as showing a pepper page until
	 * setShowingPepperPage(false) is called.
	 */
	private boolean showingPepperPage = true;

	public WebSection(Section parentSection, PageMgr pageMgr)
	{
		super(parentSection, pageMgr);
	}

	/************************************************************************************************/
	/*                                                                                              */
	/* SETTERS/GETTERS                                                                              */
	/*                                                                                              */
	/************************************************************************************************/
	public boolean isShowingPepperPage()
	{
		return showingPepperPage;
	}

	public void setShowingPepperPage(boolean state)
	{
		this.showingPepperPage = state;
	}

	public void setCurrentTitle(String title)
	{
		this.currentTitle = title;
	}

	public String getCurrentTitle()
	{
		return currentTitle;
	}

	public void setCurrentURL(String url)
	{
		this.currentURL = url;
	}

	public String getCurrentURL()
	{
		return currentURL;
	}

	/************************************************************************************************/
	/*                                                                                              */
	/* METHOD:  isWebSection                                                                        */
	/*                                                                                              */
	/* DESCRIPTION:                                                                                 */
	/*                                                                                              */
	/*   Returns true to indicate that this section is handling web pages.                          */
	/*                                                                                              */
	/************************************************************************************************/
	public boolean isWebSection()
	{
		// Returns true unconditionally for every instance of this class.
		return true;
	}
}
