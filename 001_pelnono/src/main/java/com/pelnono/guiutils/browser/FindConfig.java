package com.pelnono.guiutils.browser;

/**
 * What to search for in a page and how: the text, the direction, whether the search wraps
 * around, matches whole words only, matches case and searches the frames too. Immutable.
 *
 * @see WebBrowserView#find(FindConfig)
 */
public class FindConfig {
	private String searchString;
	private boolean findBackwards;
	private boolean wrapFind;
	private boolean entireWord;
	private boolean matchCase;
	private boolean searchFrames;

	/**
	 * Create a new FindConfig described by the specified fields.
	 *
	 * @param searchString the text to find
	 * @param findBackwards true to search towards the top of the page
	 * @param wrapFind true to go on from the other end when the end is reached
	 * @param entireWord true to match whole words only
	 * @param matchCase true to match upper and lower case exactly
	 * @param searchFrames true to search the page's frames too
	 */
	public FindConfig(String searchString, boolean findBackwards, boolean wrapFind,
			boolean entireWord, boolean matchCase, boolean searchFrames) {
		this.searchString = searchString;
		this.findBackwards = findBackwards;
		this.wrapFind = wrapFind;
		this.entireWord = entireWord;
		this.matchCase = matchCase;
		this.searchFrames = searchFrames;
	}

	/**
	 * Returns the text to find.
	 */
	public String getSearchString() {
		return searchString;
	}

	/**
	 * Returns whether the search goes towards the top of the page.
	 */
	public boolean isFindBackwards() {
		return findBackwards;
	}

	/**
	 * Returns whether the search goes on from the other end.
	 */
	public boolean isWrapFind() {
		return wrapFind;
	}

	/**
	 * Returns whether only whole words match.
	 */
	public boolean isEntireWord() {
		return entireWord;
	}

	/**
	 * Returns whether case must match.
	 */
	public boolean isMatchCase() {
		return matchCase;
	}

	/**
	 * Returns whether the page's frames are searched too.
	 */
	public boolean isSearchFrames() {
		return searchFrames;
	}
}
