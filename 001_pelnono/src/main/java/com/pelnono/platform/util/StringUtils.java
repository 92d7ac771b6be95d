/*
 * Static helpers for replacing literal substrings, removing spaces and tabs, stripping a prefix
 * and testing for blankness. Each method except isBlank dereferences its string arguments, so
 * passing null to them throws.
 */
package com.pelnono.platform.util;

public class StringUtils {
	/**
	 * Replaces every non-overlapping match from left to right without rescanning inserted text.
	 * Example: replace("aaa", "aa", "b") matches at 0, appends "b", resumes at index 2, finds
	 * nothing and appends "a", giving "ba".
	 */
	public static String replace( final String string, final String searchFor, final String replaceWith )
	{
		int length = searchFor.length();
		// an empty search string would never advance the loop
		if ( length == 0 )
			return string;
		int index = string.indexOf( searchFor );
		int oldIndex = 0;
		StringBuffer buf = new StringBuffer();
		while ( index > -1 )
		{
			buf.append( string.substring( oldIndex, index ) );
			buf.append( replaceWith );
			oldIndex = index + length;
			index = string.indexOf( searchFor, oldIndex );
		}
		buf.append( string.substring( oldIndex ) );
		return buf.toString();
	}
	
	/**
	 * Removes only ' ' and '\t', both inside and at the ends; newlines and other whitespace are
	 * kept.
	 */
	public static String trimAllWhiteSpace(final String string) {
		StringBuffer result = new StringBuffer();
		for (int i=0;i<string.length();i++) {			
			char tmpChar = string.charAt(i);
			if (tmpChar!=' '
				&& tmpChar!='\t'
			)
				result.append(tmpChar);
		}
		
		return result.toString();
	}
	
	/** Replace first occurrence of searchFor */
	public static String replaceFirst( final String string, final String searchFor, final String replaceWith )
	{
		// An empty searchFor is found at index 0, so replaceWith is inserted at the front, e.g.
		// ("ab", "", "x") gives "xab".
		int index = string.indexOf( searchFor );
		if (index==-1)
			return string;
		int length = searchFor.length();		
		StringBuffer buf = new StringBuffer();
		buf.append( string.substring( 0, index ) );
		buf.append( replaceWith );
		buf.append( string.substring( index + length ) );
		return buf.toString();
	}
    


    /** if string starts with prefix then strip it, else return string */
    public static String stripPrefix(String str, String prefix) {
	if (str.startsWith(prefix)) {
	    return str.substring(prefix.length());
	}
	return str;
    }

    /**
     * return true if string is null or contains only whitespace
     */
    public static boolean isBlank(String theString) {       
        // trim strips every character up to and including ' ', so a string of control characters
        // also counts as blank.
        if (theString == null || theString.trim().equals(""))
            return true;
        return false;
    }

    

}
