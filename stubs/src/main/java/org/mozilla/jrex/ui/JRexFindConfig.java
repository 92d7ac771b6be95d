// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.ui;

/**
 * What to find in a page, and how.
 */
public class JRexFindConfig {

    private String searchString;
    private boolean findBackwards;
    private boolean wrapFind;
    private boolean entireWord;
    private boolean matchCase;
    private boolean searchFrames;

    /**
     * Creates a find configuration.
     *
     * @param searchString the text to find
     * @param findBackwards search towards the start
     * @param wrapFind go on from the other end when an end is reached
     * @param entireWord match whole words only
     * @param matchCase match upper and lower case exactly
     * @param searchFrames search frames too (the stand-in has one frame)
     */
    public JRexFindConfig(String searchString, boolean findBackwards, boolean wrapFind,
            boolean entireWord, boolean matchCase, boolean searchFrames) {
        this.searchString = searchString;
        this.findBackwards = findBackwards;
        this.wrapFind = wrapFind;
        this.entireWord = entireWord;
        this.matchCase = matchCase;
        this.searchFrames = searchFrames;
    }

    /**
     * @return the text to find
     */
    public String getSearchString() {
        return searchString;
    }

    /**
     * @return true to search towards the start
     */
    public boolean isFindBackwards() {
        return findBackwards;
    }

    /**
     * @return true to go on from the other end
     */
    public boolean isWrapFind() {
        return wrapFind;
    }

    /**
     * @return true to match whole words only
     */
    public boolean isEntireWord() {
        return entireWord;
    }

    /**
     * @return true to match case exactly
     */
    public boolean isMatchCase() {
        return matchCase;
    }

    /**
     * @return true to search frames too
     */
    public boolean isSearchFrames() {
        return searchFrames;
    }
}
